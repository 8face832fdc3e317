package com.lanriro.livekeepalive;

public final class R {
  private R() { }
}
