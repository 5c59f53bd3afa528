/*
 * Covers the profile dialog, the settings sheet, how a new install or an update changes stored
 * state, and text contrast in night mode. The profile tests check that the invite code is exactly
 * eight digits and can be set once, and how its signature is formed and copied. The settings tests
 * check that the sheet opens the documents and shows the version. Preferences are read directly by
 * file name. Install and update times are changed through Robolectric's package manager shadow,
 * and the app compares them on its next start.
 */
package com.galsavia.chdq;

import static com.galsavia.chdq.Screen.context;
import static com.galsavia.chdq.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.shape.MaterialShapeDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    private static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Returns the shadow's own mutable record for this package, so changing its times changes what
     * the app reads when it next starts.
     */
    private static PackageInfo packageInfo() {
        return shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName());
    }

    private static Dialog openProfile(MainActivity a) {
        a.findViewById(R.id.btn_my_profile).performClick();
        return Screen.latestDialog();
    }

    /**
     * Opens the code editor from the profile row, types the code and taps save. It returns the
     * editor so the caller can check whether it closed.
     */
    private static Dialog saveCode(Dialog profile, String code) {
        profile.findViewById(R.id.row_parent).performClick();
        Dialog edit = Screen.latestDialog();
        ((EditText) edit.findViewById(R.id.et_edit_parent_id)).setText(code);
        edit.findViewById(R.id.btn_save_edit_parent).performClick();
        return edit;
    }

    @Test
    public void theInviteCodeIsSetOnceAsEightDigitsAndSigned() throws Exception {
        MainActivity a = Screen.start();
        Dialog profile = openProfile(a);
        assertEquals("", text(profile, R.id.tv_id_value));
        assertEquals("任务1：-", text(profile, R.id.tv_task1_time));
        // Seven digits and a code containing a letter are both refused: the editor stays open and
        // parent_id remains unset.
        for (String bad : new String[]{"1234567", "12a45678"}) {
            Dialog edit = saveCode(profile, bad);
            assertTrue(edit.isShowing());
            assertEquals("", prefs("profile_prefs").getString("parent_id", ""));
            edit.dismiss();
        }
        Dialog edit = saveCode(profile, "12345678");
        assertFalse(edit.isShowing());
        assertEquals("12345678", text(profile, R.id.tv_parent_value));
        // Once a code is saved, tapping the row again opens no new dialog, so the count of shown
        // dialogs is unchanged.
        int shown = ShadowDialog.getShownDialogs().size();
        profile.findViewById(R.id.row_parent).performClick();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        profile.dismiss();
        profile = openProfile(a);
        // The payload joins the code, the first install time and two "-" fields with "|". The
        // shown signature is its SHA-256 digest in uppercase hex, cut to the first 12 characters.
        String payload = "12345678|" + packageInfo().firstInstallTime + "|-|-";
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(payload.getBytes(StandardCharsets.UTF_8))) {
            // %02X pads each byte to two uppercase digits, e.g. 0x0A becomes "0A", so the first 12
            // characters cover the first six bytes.
            hex.append(String.format("%02X", b));
        }
        String sig = hex.substring(0, 12);
        assertEquals("签名: " + sig + "  (长按复制)", text(profile, R.id.tv_signature));
        // A long press copies the signature, a newline and the payload to the clipboard.
        profile.findViewById(R.id.tv_signature).performLongClick();
        ClipboardManager cm = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(sig + "\n" + payload, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(text(profile, R.id.tv_watermark_overlay).contains("任务1未完成"));
    }

    @Test
    public void theSettingsSheetOpensTheDocumentsAndShowsTheVersion() {
        MainActivity a = Screen.start();
        // Each row gives a view id, looked up by name, and the document expected in
        // WebViewActivity's "file" extra.
        String[][] rows = {{"tv_user_agreement", "用户协议.md"}, {"tv_privacy_policy", "隐私政策.md"}};
        for (String[] row : rows) {
            // The sheet is reopened on every pass through the loop, because tapping a row
            // dismisses it.
            a.findViewById(R.id.btn_settings).performClick();
            Dialog sheet = Screen.latestDialog();
            assertEquals("当前版本号：1.2", text(sheet, R.id.tv_version));
            sheet.findViewById(a.getResources().getIdentifier(row[0], "id", a.getPackageName())).performClick();
            assertFalse(sheet.isShowing());
            Intent opened = shadowOf(a).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(row[1], opened.getStringExtra("file"));
        }
    }

    @Test
    public void aNewInstallClearsSavedStateAndAnUpdateClearsTheInviteCode() {
        Screen.start();
        // commit() writes synchronously, so the next start sees these values.
        prefs("profile_prefs").edit().putString("parent_id", "12345678").putBoolean("parent_edited", true).commit();
        Screen.setTaskDone("task1_done", 3);
        prefs("double_prefs").edit().putInt("double_today_count", 1).commit();

        // Raising only lastUpdateTime acts as an update. The invite code is removed while task 1
        // keeps 3, and a new code can then be saved even though parent_edited was stored as true.
        packageInfo().lastUpdateTime += 1000;
        MainActivity a = Screen.start();
        assertFalse(prefs("profile_prefs").contains("parent_id"));
        assertEquals(3, TaskManager.getTask1Done(context()));
        saveCode(openProfile(a), "87654321");
        assertEquals("87654321", prefs("profile_prefs").getString("parent_id", ""));

        // Raising firstInstallTime acts as a new install. Task progress, the double counter and
        // the invite code are all cleared.
        packageInfo().firstInstallTime += 1000;
        Screen.start();
        assertEquals(0, TaskManager.getTask1Done(context()));
        assertEquals(0, prefs("double_prefs").getInt("double_today_count", 0));
        assertFalse(prefs("profile_prefs").contains("parent_id"));
    }

    /**
     * Requires the luminance of text and background, each between 0 and 1, to differ by more than
     * 0.4.
     */
    private static void assertReadable(int text, int background) {
        assertTrue(Math.abs(Color.luminance(text) - Color.luminance(background)) > 0.4f);
    }

    @Test
    @Config(qualifiers = "night")
    public void inNightModeTheSettingsRowsAndTheTypedInviteCodeStayReadable() {
        MainActivity a = Screen.start();
        a.findViewById(R.id.btn_settings).performClick();
        Screen.idle();
        Dialog sheet = Screen.latestDialog();
        // Reads the fill color of the Material bottom sheet's container view, which is the surface
        // the rows sit on.
        MaterialShapeDrawable surface = (MaterialShapeDrawable) sheet.findViewById(
                com.google.android.material.R.id.design_bottom_sheet).getBackground();
        assertReadable(((TextView) sheet.findViewById(R.id.tv_user_agreement)).getCurrentTextColor(),
                surface.getFillColor().getDefaultColor());
        sheet.dismiss();
        openProfile(a).findViewById(R.id.row_parent).performClick();
        Dialog edit = Screen.latestDialog();
        // The typed code's color is checked against white.
        assertReadable(((EditText) edit.findViewById(R.id.et_edit_parent_id)).getCurrentTextColor(), Color.WHITE);
    }
}
