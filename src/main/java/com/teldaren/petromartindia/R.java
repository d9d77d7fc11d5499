package com.teldaren.petromartindia;

/**
 * Provides references to the reserved resources defined by the app module.
 *
 */
public final class R {
  private R() {}

  /** Reserved color resources. */
  public static final class color {
    public static int app_color = 2131034141;

    public static int black = 2131034146;

    public static int ic_launcher_background = 2131034218;

    public static int white = 2131034866;

    private color() {}
  }

  /** Reserved drawable */
  public static final class drawable {
    public static int ic_stat_name = 2131165351;

    private drawable() {}
  }

  public static final class id {
    public static int swipeContainer = 2131231149;

    public static int webview = 2131231210;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {}
  }

  /** Reserved mipmap resources. */
  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131755036;

    public static int default_notification_channel_id = 2131755066;

    public static int default_web_client_id = 2131755067;

    public static int gcm_defaultSenderId = 2131755074;

    public static int google_api_key = 2131755075;

    public static int google_app_id = 2131755076;

    public static int google_crash_reporting_api_key = 2131755077;

    public static int google_storage_bucket = 2131755078;

    public static int project_id = 2131755186;

    private string() {}
  }

  public static final class style {
    public static int Base_Theme_PetroMart = 2131820658;

    public static int Theme_PetroMart = 2131821161;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131951616;

    public static int data_extraction_rules = 2131951617;

    private xml() {}
  }
}
