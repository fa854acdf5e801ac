package com.dorbedex.app.omnytraq;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorbedex.stubs.cloud.CloudServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Shared test plumbing: the cloud stand-in, waiting for Volley's answers, and a fresh app process. */
final class AppTestSupport {

    /** The app's process-wide singletons, cleared so that each test starts as a new process. */
    private static final String[][] SINGLETONS = {
            {"com.dorbedex.app.omnytraq.ReportProcessor", "processor"},
            {"com.dorbedex.app.omnytraq.CloudDispatcher", "dispatcher"},
            {"com.dorbedex.app.omnytraq.DatabaseHelper", "dbHelper"},
            {"com.dorbedex.util.DatabaseUtil", "dbHelper"},
            {"com.dorbedex.app.omnytraq.rest.util.CustomVolleyRequestQueue", "mInstance"},
            {"com.google.firebase.auth.FirebaseAuth", "instance"},
            {"com.dorbedex.app.omnytraq.HealthAlertUtil", "healthAlertUtil"},
            {"com.dorbedex.app.omnytraq.SenseManager", "senseManager"},
    };

    private AppTestSupport() {
    }

    static CloudServer startCloud() throws Exception {
        resetSingletons();
        return new CloudServer(CloudServer.PORT).start();
    }

    static void resetSingletons() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Types the text into the activity's view with this id. */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Whether a visible view below the root shows exactly this text. */
    static boolean shows(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root.isShown();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper (where Volley delivers) until the condition holds, for 10 s at most. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
