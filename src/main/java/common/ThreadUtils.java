package common;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    // runs the runnable on the main thread
    public static void post(Runnable runnable) {
        // Callable from any thread; each call makes a new Handler.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
