package com.cydanex.hub.data;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_shadow_baixar = 2131034203;

    private drawable() {}
  }
}
