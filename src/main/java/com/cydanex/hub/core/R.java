package com.cydanex.hub.core;

public final class R {
  private R() {}

  public static final class drawable {
    public static int fundo_shadow = 2131034194;
    public static int shadow_ll = 2131034217;

    private drawable() {}
  }

  public static final class font {
    public static int chakra_petch_bold = 2131099648;
    public static int chakra_petch_medium = 2131099649;
    public static int chakra_petch_semibold = 2131099650;
    public static int jetbrains_mono = 2131099651;
    public static int manrope = 2131099652;

    private font() {}
  }
}
