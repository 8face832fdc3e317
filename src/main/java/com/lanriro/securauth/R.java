package com.lanriro.securauth;

public final class R {
  private R() { }
}
