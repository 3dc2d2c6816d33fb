/*
 * Copies R resource IDs into static int fields of two nested holders, string and drawable, so SDK
 * code reaches them through ResourceIds instead of R. Fields named event_0 to event_6 alias the
 * scan-event strings by number, and the other fields keep names close to their resources. Private
 * constructors block instantiation of every holder.
 */
package valnotix.sdk.core;

import com.brilara.sleeptuning.R;

/** SDK 模块的资源 ID。 */
public final class ResourceIds {
  private ResourceIds() {}

  /**
   * The lowercase nested name mirrors R, so callers write ResourceIds.string.name.
   */
  public static final class string {
    private string() {}
    /**
     * The fields are not final, so each read goes through the field and code can reassign it at
     * runtime.
     */
    public static int str_connect_device_success = R.string.str_connect_device_success;
    public static int str_active = R.string.str_active;
    /**
     * The event number follows scan-event order, not the order of declaration: 0 none, 1 no
     * Bluetooth permission, 2 no location permission, 3 Bluetooth off, 4 finished, 5 busy, 6 not
     * ready.
     */
    public static int event_0 = R.string.scan_event_none;
    public static int str_calm_in = R.string.str_calm_in;
    public static int str_connect_timeout = R.string.str_connect_timeout;
    public static int event_1 = R.string.scan_event_no_bluetooth_permission;
    public static int event_3 = R.string.scan_event_bluetooth_off;
    public static int event_4 = R.string.scan_event_finished;
    public static int event_5 = R.string.scan_event_busy;
    public static int event_6 = R.string.scan_event_not_ready;
    public static int str_neural = R.string.str_neural;
    public static int str_connect_fail = R.string.str_connect_fail;
    public static int event_2 = R.string.scan_event_no_location_permission;
    public static int str_flexo_runing = R.string.str_flexo_running;
    public static int str_calm = R.string.str_calm;
  }

  /**
   * Holds the IDs for the toast background and the launcher icon.
   */
  public static final class drawable {
    private drawable() {}
    public static int custom_tosat_bg = R.drawable.custom_tosat_bg;
    public static int ic_launcher = R.drawable.ic_launcher;
  }
}
