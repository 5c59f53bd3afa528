/*
 * Shared helpers for the Robolectric tests. start() stores consent, launches SplashActivity from
 * the manifest's launcher intent, and builds MainActivity from the intent the splash started. It
 * idles the main looper between those steps so posted work runs. The other helpers read text and
 * numbers from views, read the idiom through the hint dialog, and tap characters. They also write
 * daily task progress straight into its preferences file.
 */
package com.galsavia.chdq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a player does: from the launcher, after consent, through the main screen. */
final class Screen {
    /**
     * Both arrays list the ids left to right, and the tests depend on that order.
     */
    static final int[] CHAR_BUTTONS = {R.id.char_button_1, R.id.char_button_2, R.id.char_button_3, R.id.char_button_4};
    static final int[] BOXES = {R.id.idiom_box_1, R.id.idiom_box_2, R.id.idiom_box_3, R.id.idiom_box_4};

    private Screen() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the manifest's launcher intent names. */
    static SplashActivity launch() {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    static MainActivity start() {
        // Consent is stored first, so the splash skips its privacy panel and goes on to
        // MainActivity.
        TapGameApplication.setPrivacyAgreed(context(), true);
        SplashActivity splash = launch();
        // Idling lets the splash start its next activity before that intent is read below.
        idle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static int number(android.app.Activity a, int id) {
        // Drops every non-digit, so e.g. "×12" gives 12. A text with no digits at all makes
        // parseInt throw.
        return Integer.parseInt(text(a, id).replaceAll("\\D", ""));
    }

    /** Reads the idiom from the hint dialog and closes it without using the hint. */
    static String idiom(MainActivity a) {
        a.findViewById(R.id.btn_hint).performClick();
        Dialog hint = latestDialog();
        String shown = text(hint, R.id.tv_hint_content);
        hint.dismiss();
        // Removes the full-width commas that the hint places between characters.
        return shown.replace("，", "");
    }

    /** Taps, for each character of the word, the first undimmed button that carries it. */
    static void enter(MainActivity a, String word) {
        for (char c : word.toCharArray()) {
            for (int id : CHAR_BUTTONS) {
                Button b = a.findViewById(id);
                // Only full-alpha buttons are tapped, since a dimmed one is already in a box. A
                // repeated character therefore takes the next matching button.
                if (b.getAlpha() == 1f && b.getText().toString().equals(String.valueOf(c))) {
                    b.performClick();
                    break;
                }
            }
        }
        // Idles after the last tap so the work triggered by a complete entry has run.
        idle();
    }

    static void pass(MainActivity a) {
        enter(a, idiom(a));
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void setTaskDone(String key, int done) {
        // commit() writes synchronously, so the app reads the new count at once.
        context().getSharedPreferences("daily_tasks_prefs", Context.MODE_PRIVATE).edit().putInt(key, done).commit();
    }
}
