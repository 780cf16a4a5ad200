package utils;

import android.content.Context;
import android.os.Build;

/**
 * The device the library runs on: its model and the application context.
 */
public class DeviceInfo {

    private static final DeviceInfo instance = new DeviceInfo();
    private Context context;

    public static DeviceInfo getInstance() {
        return instance;
    }

    public void init(Context context) {
        // getContext returns null until init is called.
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public static String getModel() {
        // Build.MODEL is read on each call.
        return Build.MODEL;
    }

    // The double QR command is printer firmware: a device that reports no model has no known printer.
    public static boolean supportsDoubleQr() {
        // Build.UNKNOWN is the value reported when the model is not known.
        return !Build.UNKNOWN.equals(getModel());
    }
}
