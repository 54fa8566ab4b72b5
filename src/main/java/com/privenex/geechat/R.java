package com.privenex.geechat;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131099702;

    public static int colorPrimaryDark = 2131099703;

    public static int iconBackground = 2131099781;

    public static int splashscreen_background = 2131100453;
  }

  public static final class drawable {
    private drawable() {}

    public static int __node_modules_exporouter_assets_arrow_down = 2131230760;

    public static int __node_modules_exporouter_assets_error = 2131230761;

    public static int __node_modules_exporouter_assets_file = 2131230762;

    public static int __node_modules_exporouter_assets_forward = 2131230763;

    public static int __node_modules_exporouter_assets_pkg = 2131230764;

    public static int __node_modules_exporouter_assets_sitemap = 2131230765;

    public static int __node_modules_exporouter_assets_unmatched = 2131230766;

    public static int __node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131230767;

    public static int __node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131230768;

    public static int __node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131230769;

    public static int __node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131230770;

    public static int __node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131230771;

    public static int ic_launcher_background = 2131230996;

    public static int ic_notification = 2131231004;

    public static int rn_edit_text_material = 2131231170;

    public static int splashscreen_logo = 2131231181;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427398;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;

    public static int ic_launcher_foreground = 2131755009;

    public static int ic_launcher_round = 2131755010;
  }

  public static final class raw {
    private raw() {}

    public static int __node_modules_tamagui_fontinter_otf_interbold = 2131886080;

    public static int __node_modules_tamagui_fontinter_otf_intermedium = 2131886081;

    public static int keep = 2131886083;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131951645;

    public static int expo_runtime_version = 2131951797;

    public static int expo_splash_screen_resize_mode = 2131951798;

    public static int expo_splash_screen_status_bar_translucent = 2131951799;

    public static int react_native_dev_server_ip = 2131951955;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2132017165;

    public static int Theme_App_SplashScreen = 2132017733;
  }
}
