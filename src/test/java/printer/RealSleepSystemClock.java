package printer;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's clock makes SystemClock.sleep return at once, which would spin the print thread's
 * loop; this shadow sleeps for real.
 */
@Implements(SystemClock.class)
public class RealSleepSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sleep has no checked exception, so the interrupt is swallowed here; restoring the
            // flag lets the calling thread still see it.
            Thread.currentThread().interrupt();
        }
    }
}
