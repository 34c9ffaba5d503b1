package com.cydanex.hub;

/**
 * IDs dos recursos do sourceset principal do Hub.
 */
public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 2131492865;

    private string() {}
  }

  public static final class drawable {
    public static int ic_hub_bg = 2131034201;
    public static int ic_hub_fg = 2131034202;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_hub = 2131361792;

    private mipmap() {}
  }

  public static final class color {
    public static int hub_bg = 2130903051;

    private color() {}
  }

  public static final class style {
    public static int Theme_ShadowHub = 2131558446;

    private style() {}
  }
}
