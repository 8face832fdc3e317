package pro.garrania.wallet;

public final class R {
  private R() { }

  public static final class color {
    private color() { }

    public static int colorPrimary = 0x7f060032;
    public static int iconBackground = 0x7f06007a;
    public static int splashscreen_background = 0x7f0603c5;
  }
  public static final class drawable {
    private drawable() { }

    public static int assets_groupavatar = 0x7f080077;
    public static int assets_icon = 0x7f080078;
    public static int ic_launcher_background = 0x7f080101;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080198;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080199;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f08019a;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f08019b;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f08019c;
    public static int rn_edit_text_material = 0x7f0801ae;
    public static int splashscreen_logo = 0x7f0801b6;
  }
  public static final class integer {
    private integer() { }

    public static int react_native_dev_server_port = 0x7f0b0049;
  }
  public static final class mipmap {
    private mipmap() { }

    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_background = 0x7f100001;
    public static int ic_launcher_foreground = 0x7f100002;
    public static int ic_launcher_monochrome = 0x7f100003;
    public static int ic_launcher_round = 0x7f100004;
  }
  public static final class raw {
    private raw() { }

    public static int assets_fonts_figtreemedium = 0x7f120000;
    public static int assets_fonts_figtreeregular = 0x7f120001;
    public static int assets_fonts_figtreesemibold = 0x7f120002;
    public static int assets_fonts_sorabold = 0x7f120003;
    public static int assets_fonts_soraextrabold = 0x7f120004;
    public static int assets_fonts_sorasemibold = 0x7f120005;
    public static int assets_fonts_spacemonobold = 0x7f120006;
    public static int assets_fonts_spacemonoregular = 0x7f120007;
    public static int keep = 0x7f120009;
  }
  public static final class string {
    private string() { }

    public static int app_name = 0x7f13001d;
    public static int expo_runtime_version = 0x7f1300b5;
    public static int expo_splash_screen_resize_mode = 0x7f1300b6;
    public static int react_native_dev_server_ip = 0x7f130155;
  }
  public static final class style {
    private style() { }

    public static int AppTheme = 0x7f14000d;
    public static int Theme_App_SplashScreen = 0x7f140287;
  }
}
