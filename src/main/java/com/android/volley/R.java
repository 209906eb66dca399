package com.android.volley;

/** 自动生成的资源代码.
 */
public final class R {
  public static final class style {
    public static final int AppTheme=0x7f060001;
    public static final int AppBaseTheme=0x7f060000;
  }
  public static final class string {
    /** 资源 app_name 引用
     */
    public static final int app_name=0x7f050058;
  }
  public static final class drawable {
    /** 声明图像引用
     */
    public static final int ic_launcher=0x7f02004c;
  }
}
