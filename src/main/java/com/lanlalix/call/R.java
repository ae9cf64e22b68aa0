package com.lanlalix.call;

public final class R {
  private R() {
  }

  public static final class string {
    public static int app_name = 2131623963;

    private string() {
    }
  }

  public static final class mipmap {
    public static int ba_keepalive_icon = 2131492864;

    private mipmap() {
    }
  }

  public static final class style {
    public static int DCloudActivityTheme = 2131689635;
    public static int DCloudActivityWithSPlashTheme = 2131689636;
    public static int DCloudSplashTheme = 2131689637;
    public static int DCloudTranslucentTheme = 2131689639;
    public static int onePixelActivity = 2131689845;

    private style() {
    }
  }

  public static final class drawable {
    public static int ic_launcher = 2131099835;
    public static int icon = 2131099836;
    public static int splash = 2131099873;
    public static int splash_for_android11 = 2131099874;

    private drawable() {
    }
  }

  public static final class raw {
    public static int ling = 2131558400;
    public static int novioce = 2131558401;
    public static int press = 2131558402;

    private raw() {
    }
  }
}
