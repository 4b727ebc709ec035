/*
 * Stand-in for the phone that hosts the app: starts the back-end stub, launches StartActivity in
 * Robolectric (SDK 35) as a home screen would, follows each activity that the app opens and prints
 * its class and the texts on its screen. It does the phone's part and no more: it taps nothing.
 */
package com.ixvirio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvirio.offloader.StartActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

public class Launcher {

    public static void main(String[] args) throws Exception {
        BackendStub.start();
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public static class Phone {
        @Test
        public void launch() throws Exception {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_LAUNCHER);
            home.setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
            Activity shown = Robolectric.buildActivity(StartActivity.class, home).setup().get();
            // Unlike a real phone, whose main looper runs all the time, posted messages run here
            // only at the one idleMainLooper call after each two-second wait, and the loop stops
            // after ten screens even if the app keeps opening activities.
            for (int screens = 0; shown != null && screens < 10; screens++) {
                print(shown);
                Thread.sleep(2000);
                ShadowLooper.idleMainLooper();
                Intent next = shadowOf(shown).getNextStartedActivity();
                if (next == null) {
                    next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
                shown = null;
                if (next != null && next.getComponent() != null) {
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    // The activity being left is never paused, stopped or finished here, whereas a
                    // phone would pause and stop it once the new activity comes on top.
                    shown = Robolectric.buildActivity(cls, next).setup().get();
                }
            }
        }

        private static void print(Activity a) {
            System.out.println("== " + a.getClass().getName());
            texts(a.getWindow().getDecorView());
        }

        private static void texts(View v) {
            if (v.getVisibility() != View.VISIBLE) {
                return;
            }
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                System.out.println("   " + ((TextView) v).getText());
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    texts(((ViewGroup) v).getChildAt(i));
                }
            }
        }
    }
}
