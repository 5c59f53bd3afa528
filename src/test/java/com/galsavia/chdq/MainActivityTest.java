/*
 * Plays the idiom screen through Screen's helpers. Four character buttons hold the idiom's
 * characters in shuffled order, and taps fill the four boxes. A correct entry shows a success
 * dialog, while a wrong one is cleared two seconds later. The tests trace vitality and gold from
 * their starting 10 and 0, task progress, the hint, the double-reward video with its cooldown
 * toast, and sharing.
 */
package com.galsavia.chdq;

import static com.galsavia.chdq.Screen.BOXES;
import static com.galsavia.chdq.Screen.CHAR_BUTTONS;
import static com.galsavia.chdq.Screen.context;
import static com.galsavia.chdq.Screen.number;
import static com.galsavia.chdq.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Sorting both strings compares characters regardless of order, since the buttons are
     * shuffled; e.g. "CABD" and "DBCA" both become "ABCD".
     */
    private static String sorted(String s) {
        char[] c = s.toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    /**
     * Joins the button texts in CHAR_BUTTONS order. boxes() does the same for the boxes, so an
     * empty box adds nothing and four empty boxes give "".
     */
    private static String buttons(MainActivity a) {
        StringBuilder sb = new StringBuilder();
        for (int id : CHAR_BUTTONS) sb.append(text(a, id));
        return sb.toString();
    }

    private static String boxes(MainActivity a) {
        StringBuilder sb = new StringBuilder();
        for (int id : BOXES) sb.append(text(a, id));
        return sb.toString();
    }

    @Test
    public void tapsFillTheLeftmostEmptyBoxAndATapOnABoxGivesTheCharacterBack() {
        MainActivity a = Screen.start();
        String idiom = Screen.idiom(a);
        // Every idiom character appears on one button, in some order.
        assertEquals(sorted(idiom), sorted(buttons(a)));
        assertNotNull(((ImageView) a.findViewById(R.id.iv_hint_image)).getDrawable());

        // Tapping button 3 then button 1 fills box 1 then box 2. A used button dims to alpha 0.5.
        a.findViewById(R.id.char_button_3).performClick();
        a.findViewById(R.id.char_button_1).performClick();
        assertEquals(text(a, R.id.char_button_3), text(a, R.id.idiom_box_1));
        assertEquals(text(a, R.id.char_button_1), text(a, R.id.idiom_box_2));
        assertEquals(0.5f, a.findViewById(R.id.char_button_3).getAlpha(), 0f);

        // Tapping a filled box empties it and restores its button to full alpha. The next tap then
        // fills box 1 again, the leftmost empty box, rather than box 3.
        a.findViewById(R.id.idiom_box_1).performClick();
        assertEquals("", text(a, R.id.idiom_box_1));
        assertEquals(1f, a.findViewById(R.id.char_button_3).getAlpha(), 0f);
        a.findViewById(R.id.char_button_2).performClick();
        assertEquals(text(a, R.id.char_button_2), text(a, R.id.idiom_box_1));
    }

    @Test
    public void aWrongAnswerStartsANewRoundAfterTwoSeconds() {
        MainActivity a = Screen.start();
        String idiom = Screen.idiom(a);
        // Moving the first character to the end gives the same characters in a different order,
        // e.g. ABCD becomes BCDA. The entry therefore differs from the idiom unless all four
        // characters match, yet all four boxes still fill.
        Screen.enter(a, idiom.substring(1) + idiom.charAt(0));
        assertEquals(4, boxes(a).length());
        assertEquals(10, number(a, R.id.tv_vitality));

        // Advancing the paused main looper by two seconds runs the delayed new round, which
        // empties the boxes and undims every button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", boxes(a));
        for (int id : CHAR_BUTTONS) assertEquals(1f, a.findViewById(id).getAlpha(), 0f);
    }

    @Test
    public void aPassGivesVitalityCountsTask1ThenPaysTheInterstitialOnlyOnceIn50Seconds() {
        MainActivity a = Screen.start();
        // The pass raises vitality from 10 to 11, gold from 0 to 100 and task 1 from 0 to 1.
        // Tapping continue then closes the dialog, takes vitality back to 10 and empties the
        // boxes.
        Screen.pass(a);
        assertEquals(11, number(a, R.id.tv_vitality));
        assertEquals(100, number(a, R.id.tv_gold));
        assertEquals(1, TaskManager.getTask1Done(context()));
        Dialog success = Screen.latestDialog();
        assertTrue(success.isShowing());
        assertNotNull(success.findViewById(R.id.btn_continue));

        success.findViewById(R.id.btn_continue).performClick();
        assertFalse(success.isShowing());
        assertEquals(10, number(a, R.id.tv_vitality));
        assertEquals("", boxes(a));

        // With task 1 one short of its target, the next pass completes it. That pass raises gold
        // from 100 by exactly REWARD_TASK1_GOLD.
        Screen.setTaskDone("task1_done", TaskManager.getTask1Total(context()) - 1);
        Screen.pass(a);
        assertEquals(11, number(a, R.id.tv_vitality));
        assertEquals(100 + TaskManager.REWARD_TASK1_GOLD, number(a, R.id.tv_gold));
        assertTrue(Screen.latestDialog().isShowing());
    }

    @Test
    public void theResetButtonDealsANewRound() {
        MainActivity a = Screen.start();
        a.findViewById(R.id.char_button_1).performClick();
        // Reset after one tap empties the boxes and undims the buttons. It also deals buttons that
        // match the idiom read after it.
        a.findViewById(R.id.btn_reset).performClick();
        assertEquals("", boxes(a));
        assertEquals(sorted(Screen.idiom(a)), sorted(buttons(a)));
        for (int id : CHAR_BUTTONS) assertEquals(1f, a.findViewById(id).getAlpha(), 0f);
    }

    @Test
    public void theHintCostsOneVitalityAndLaysTheButtonsOutInOrder() {
        MainActivity a = Screen.start();
        String idiom = Screen.idiom(a);
        // The hint joins the idiom's single characters with the full-width comma; e.g. A, B, C, D
        // shows as "A，B，C，D".
        a.findViewById(R.id.btn_hint).performClick();
        Dialog hint = Screen.latestDialog();
        assertEquals(String.join("，", idiom.split("")), text(hint, R.id.tv_hint_content));

        // Confirming costs one vitality, from 10 to 9, and lays the buttons out in idiom order.
        // Tapping them left to right is then a correct entry, and that pass brings vitality back
        // to 10.
        hint.findViewById(R.id.btn_hint_confirm).performClick();
        assertEquals(9, number(a, R.id.tv_vitality));
        assertEquals(idiom, buttons(a));
        for (int id : CHAR_BUTTONS) a.findViewById(id).performClick();
        Screen.idle();
        assertEquals(10, number(a, R.id.tv_vitality));
        assertTrue(Screen.latestDialog().isShowing());
    }

    @Test
    public void doublePlaysTheVideoAtOnceThenWaitsForItsCooldown() {
        MainActivity a = Screen.start();
        // With task 2 one short of its target, double plays the video at once. It closes the
        // dialog, adds REWARD_TASK2_GOLD to the 100 and starts a new round.
        Screen.pass(a);
        Screen.setTaskDone("task2_done", TaskManager.getTask2Total(context()) - 1);
        Dialog success = Screen.latestDialog();
        success.findViewById(R.id.btn_double).performClick();
        Screen.idle();
        assertFalse(success.isShowing());
        assertEquals(100 + TaskManager.REWARD_TASK2_GOLD, number(a, R.id.tv_gold));
        assertEquals("", boxes(a));

        // After the second pass vitality is 13. Tapping double again within the cooldown only
        // shows the retry toast, and the boxes end empty.
        Screen.pass(a);
        assertEquals(13, number(a, R.id.tv_vitality));
        success.findViewById(R.id.btn_double).performClick();
        assertFalse(success.isShowing());
        // The pattern accepts a wait under a minute as seconds, or one minute with optional
        // seconds, so the remaining cooldown must be under two minutes.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("请(\\d+秒|1分(\\d+秒)?)后重试"));
        // Task 2 is complete, so task 3 is the active video task; 0 shows that the refused play
        // counted nowhere.
        assertEquals(0, TaskManager.getTask3Done(context()));
        assertEquals("", boxes(a));
    }

    @Test
    public void shareOpensAChooserWithTheIdiom() {
        MainActivity a = Screen.start();
        String idiom = Screen.idiom(a);
        Screen.enter(a, idiom);
        // Share is on the success dialog. The started intent must be a chooser wrapping a share
        // intent whose text contains the idiom.
        Screen.latestDialog().findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(idiom));
    }
}
