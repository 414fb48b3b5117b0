package com.dorlalor.cinema;

public final class R {
  private R() {}

  public static final class drawable {
    public static int enigma_icon = 0x7f050001;
    public static int enigma_logo = 0x7f050002;
    private drawable() {}
  }

  public static final class font {
    public static int plus_jakarta_sans_bold = 0x7f060000;
    public static int plus_jakarta_sans_extrabold = 0x7f060001;
    public static int plus_jakarta_sans_medium = 0x7f060002;
    public static int plus_jakarta_sans_regular = 0x7f060003;
    public static int plus_jakarta_sans_semibold = 0x7f060004;
    private font() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f0e0000;
    private xml() {}
  }

  public static final class string {
    public static int app_name = 0x7f0b0001;
    private string() {}
  }

  public static final class style {
    public static int Theme_Enigma = 0x7f0c002a;
    private style() {}
  }
}
