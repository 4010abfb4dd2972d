package hu.fenririx.mobile;

public final class R {
  private R() {
  }

  public static final class color {
    public static int colorPrimary=0x7f060032;

    public static int iconBackground=0x7f060063;

    public static int splashscreen_background=0x7f0603ad;

    private color() {
    }
  }

  public static final class drawable {
    public static int assets_omnis=0x7f080077;

    public static int assets_retconsymbol=0x7f080078;

    public static int ic_launcher_background=0x7f080097;

    public static int rn_edit_text_material=0x7f0800f0;

    public static int splashscreen_logo=0x7f0800f1;

    private drawable() {
    }
  }

  public static final class integer {
    public static int react_native_dev_server_port=0x7f0a0045;

    private integer() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0e0000;

    public static int ic_launcher_foreground=0x7f0e0001;

    public static int ic_launcher_round=0x7f0e0002;

    private mipmap() {
    }
  }

  public static final class raw {
    public static int keep=0x7f100000;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather=0x7f100001;

    private raw() {
    }
  }

  public static final class string {
    public static int app_name=0x7f11001d;

    public static int expo_system_ui_user_interface_style=0x7f11005b;

    public static int react_native_dev_server_ip=0x7f1100ea;

    private string() {
    }
  }

  public static final class style {
    public static int AppTheme=0x7f12000d;

    public static int Theme_App_SplashScreen=0x7f12025a;

    private style() {
    }
  }
}
