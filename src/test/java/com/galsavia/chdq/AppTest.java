/*
 * Robolectric checks of app-wide behaviour. The first test checks that the font scale seen through
 * Screen.context() stays at 1.0 when the system scale is raised. The second checks that
 * GameSurfaceView scores a tap inside a target and reports each score change to its listener. It
 * also checks that the view survives reset() on one thread racing update() on another.
 */
package com.galsavia.chdq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void resourcesKeepFontScaleOneWhateverTheSystemSays() {
        // The system's font scale reaches the app through its base context's resources.
        Resources base = RuntimeEnvironment.getApplication().getBaseContext().getResources();
        // Copies the current configuration so that only fontScale differs when it is pushed back
        // into the base resources.
        Configuration large = new Configuration(base.getConfiguration());
        large.fontScale = 1.3f;
        base.updateConfiguration(large, base.getDisplayMetrics());
        // The application's resources must still report 1.0 after the base resources were set to
        // 1.3.
        assertEquals(1.0f, Screen.context().getResources().getConfiguration().fontScale, 0f);
    }

    @Test
    public void aTapInsideATargetScoresTenAndResetZeroesTheScore() throws InterruptedException {
        GameSurfaceView view = new GameSurfaceView(Screen.context());
        List<Integer> told = new ArrayList<>();
        view.setGameListener(told::add);
        // Gives the view a 600 by 600 surface before reset, so the targets are laid out inside
        // that area.
        view.surfaceChanged(view.getHolder(), 0, 600, 600);
        view.reset();
        // Discards what reset reported, so the list holds only events from the taps below.
        told.clear();

        // Targets are at least 50 px wide, so a 20 px grid lands inside one.
        for (int y = 10; y < 600 && view.getScore() == 0; y += 20) {
            for (int x = 10; x < 600 && view.getScore() == 0; x += 20) {
                view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            }
        }
        assertEquals(10, view.getScore());
        // The listener gets the new score after each change: 10 after the hit, then 0 after reset.
        assertEquals(List.of(10), told);

        view.reset();
        assertEquals(0, view.getScore());
        assertEquals(List.of(10, 0), told);

        // The game thread keeps moving the targets while reset deals new ones on this thread.
        view.setGameListener(null);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread loop = new Thread(() -> {
            try {
                // This thread calls update() for one second while the test thread keeps calling
                // reset() until this thread ends.
                long end = System.nanoTime() + 1_000_000_000L;
                while (System.nanoTime() < end) view.update();
            } catch (Throwable t) {
                // An exception thrown on this thread would not fail the test by itself, so it is
                // kept here and asserted after join().
                failure.set(t);
            }
        });
        loop.start();
        while (loop.isAlive()) view.reset();
        loop.join();
        assertNull(failure.get());
    }
}
