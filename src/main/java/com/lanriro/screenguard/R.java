package com.lanriro.screenguard;

public final class R {
  private R() { }
}
