package br.com.vellerel;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int fundo = 0x7f03000b;
  }

  public static final class drawable {
    private drawable() {}

    public static int banner = 0x7f050001;

    public static int ic_logo = 0x7f050059;
  }

  public static final class font {
    private font() {}

    public static int bricolage_400 = 0x7f060000;

    public static int bricolage_600 = 0x7f060001;

    public static int bricolage_800 = 0x7f060002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0b0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_VelleRel = 0x7f0c002d;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f0e0000;
  }
}
