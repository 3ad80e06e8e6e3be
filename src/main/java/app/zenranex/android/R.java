package app.zenranex.android;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int dim = 0x7f050034;
    public static int ink = 0x7f05003f;
    public static int paper = 0x7f05004e;
    public static int riso = 0x7f050059;
    public static int void_bg = 0x7f050066;
  }

  public static final class drawable {
    private drawable() {}

    public static int btn_ink = 0x7f070053;
    public static int btn_line = 0x7f070054;
    public static int bubble = 0x7f070059;
    public static int ic_zenranex = 0x7f07006f;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c001c;
    public static int bubble_channel = 0x7f0c001d;
    public static int live_reader_description = 0x7f0c0030;
    public static int live_reader_label = 0x7f0c0031;
    public static int share_label = 0x7f0c0033;
  }

  public static final class style {
    private style() {}

    public static int Zenranex = 0x7f0d015e;
    public static int Zenranex_Translucent = 0x7f0d015f;
  }

  public static final class xml {
    private xml() {}

    public static int live_reader = 0x7f0f0000;
  }
}
