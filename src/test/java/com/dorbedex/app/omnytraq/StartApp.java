/*
 * Each pass of the loop builds the activity named by the previous screen's started intent and
 * prints its text views depth first. The walk ends when a screen starts nothing, when the intent
 * has no component, or when a screen starts itself again.
 */
package com.dorbedex.app.omnytraq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorbedex.stubs.cloud.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way a phone's launcher does, with the cloud stand-in running, and prints each
 * screen that opens and its visible texts. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        CloudServer cloud = AppTestSupport.startCloud();
        try {
            Intent next = LaunchTest.launch();
            System.out.println("Opened SplashScreenActivity");
            // The screen class is resolved by name from each intent, so any activity the app
            // starts can be followed.
            while (next != null && next.getComponent() != null) {
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(screen, next).setup().get();
                System.out.println("Opened " + screen.getSimpleName() + ":");
                printTexts(activity.getWindow().getDecorView());
                next = shadowOf(activity).getNextStartedActivity();
                // A screen that restarts itself would otherwise be rebuilt forever.
                if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    break;
                }
            }
        } finally {
            // This runs in finally, so a screen that throws still shuts the cloud server down.
            cloud.stop();
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible hides its whole subtree, so none of its children are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets instead, so an empty field hinted Email
            // prints [Email].
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
