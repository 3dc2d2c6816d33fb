package valnotix.sdk.core;

/** SDK 模块的资源 ID。 */
public final class ResourceIds {
  private ResourceIds() {}

  /**
   * These fields are non-final, so they are not compile-time constants: code can reassign them at
   * run time and readers see the current value.
   */
  public static final class string {
    private string() {}
    public static int str_connect_device_success = 2131821872;
    public static int str_active = 2131821867;
    public static int event_0 = 2131821050;
    public static int str_calm_in = 2131821871;
    public static int str_connect_timeout = 2131821874;
    public static int event_1 = 2131821051;
    public static int event_3 = 2131821053;
    public static int event_4 = 2131821054;
    public static int event_5 = 2131821055;
    public static int event_6 = 2131821056;
    public static int str_neural = 2131821876;
    public static int str_connect_fail = 2131821873;
    public static int event_2 = 2131821052;
    public static int str_flexo_runing = 2131821875;
    public static int str_calm = 2131821870;
  }

  /**
   * Same rule as the string IDs above.
   */
  public static final class drawable {
    private drawable() {}
    public static int custom_tosat_bg = 2131230931;
    public static int ic_launcher = 2131230953;
  }
}
