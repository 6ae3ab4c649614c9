/*
 * Covers MainActivity from launch to its main menu. A first start without a saved PIN shows a PIN
 * setup dialog and then a permission request, and the PIN is stored in the "app_settings"
 * preferences. The menu appears only once both the call-log and phone-state permissions are
 * granted. Other tests seed ShiftNotesManager, ContactScoreManager or the call log through App's
 * helpers before starting the activity. They check the menu's counts and previews, the return from
 * analysis to the menu, and the action-bar items.
 */
package com.pelnorix.callloganalyzer;

import static com.pelnorix.callloganalyzer.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartAndMenuTest {

    @Test
    public void firstStartSetsPinAndAsksForPermissions() {
        // Built without startWithPin, so no PIN exists yet. The PIN dialog is shown first and the
        // permission dialog second, and the PIN dialog cannot be cancelled.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals(2, shown.size());
        Dialog pinDialog = shown.get(0);
        Dialog permissions = shown.get(1);
        assertFalse(shadowOf(pinDialog).isCancelable());

        // Confirming with empty fields only shows a toast. A mismatch shows another toast and the
        // dialog stays open, so the positive button closes it only for matching input.
        press(pinDialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("אנא הזן קוד PIN", ShadowToast.getTextOfLatestToast());
        type(pinDialog, "1111", "2222");
        press(pinDialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("קודי ה-PIN לא תואמים", ShadowToast.getTextOfLatestToast());
        assertTrue(pinDialog.isShowing());
        type(pinDialog, "5678", "5678");
        press(pinDialog, AlertDialog.BUTTON_POSITIVE);
        // Matching PINs close the dialog and store the PIN under delete_pin, with pin_set true.
        // Mode 0 is MODE_PRIVATE.
        assertFalse(pinDialog.isShowing());
        SharedPreferences settings = app().getSharedPreferences("app_settings", 0);
        assertEquals("5678", settings.getString("delete_pin", null));
        assertTrue(settings.getBoolean("pin_set", false));

        // Accepting the explanation requests both permissions at once with request code 100, the
        // code passed back to onRequestPermissionsResult below.
        press(permissions, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);

        // The test grants the permissions and delivers the result itself. With both granted, the
        // menu and its analyse card are built.
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(100, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertNotNull(activity.findViewById(R.id.cardAnalyze));
    }

    @Test
    public void refusedPermissionOffersTryAgainOrCancel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = {Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE};
        // One denial out of the two is enough: the menu is not built, and a refusal dialog appears
        // instead.
        activity.onRequestPermissionsResult(100, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(activity.findViewById(R.id.cardAnalyze));
        Dialog refused = dialog();
        // Its positive choice opens a new dialog titled like the permission explanation, so the
        // request can be made again.
        press(refused, AlertDialog.BUTTON_POSITIVE);
        assertEquals("הרשאות נדרשות", shadowOf(dialog()).getTitle());
        assertNotSame(refused, dialog());

        activity.onRequestPermissionsResult(100, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        // With both denied, the negative choice finishes the activity.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuShowsCountsAndPreviews() {
        ShiftNotesManager shift = new ShiftNotesManager(app());
        shift.saveShiftNote("first note");
        // This note is 53 characters long. Being the latest note, it is previewed as its first 30
        // characters, "the newest note that is longer", plus "...".
        shift.saveShiftNote("the newest note that is longer than thirty characters");
        shift.saveShiftRule("no phones at night");
        shift.saveShiftLink("Wiki", "wiki.example.org");
        new ContactScoreManager(app()).addContact("0501234567", "Dana");
        MainActivity activity = startWithPin();

        assertEquals("2", text(activity, R.id.tvMenuNotesCount));
        assertEquals("1", text(activity, R.id.tvMenuRulesCount));
        assertEquals("1", text(activity, R.id.tvMenuLinksCount));
        assertEquals("1", text(activity, R.id.tvMenuContactsCount));
        // No calls were seeded here, so the calls count is 0.
        assertEquals("0", text(activity, R.id.tvMenuCallsCount));
        assertEquals("the newest note that is longer...", text(activity, R.id.tvNotesPreview));
        // Previews show the bare rule text and the link title, without the stored timestamp
        // prefix.
        assertEquals("no phones at night", text(activity, R.id.tvRulesPreview));
        assertEquals("Wiki", text(activity, R.id.tvLinksPreview));
    }

    @Test
    public void emptyMenuShowsPlaceholders() {
        MainActivity activity = startWithPin();
        // With empty storage, each preview shows its own placeholder rather than an empty string.
        assertEquals("אין הערות", text(activity, R.id.tvNotesPreview));
        assertEquals("אין חוקים", text(activity, R.id.tvRulesPreview));
        assertEquals("אין לינקים", text(activity, R.id.tvLinksPreview));
    }

    @Test
    public void backAndMenuButtonReturnToMenuKeepingCalls() {
        callLog();
        putCall("0501111111", "Avi", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis(), 60);
        // Analysing the one seeded call replaces the menu, so its analyse card is gone.
        MainActivity activity = analyse();
        assertNull(activity.findViewById(R.id.cardAnalyze));

        // Back returns to the menu, and the count still shows the analysed call. The in-screen
        // button does the same after a second analysis.
        activity.onBackPressed();
        assertEquals("1", text(activity, R.id.tvMenuCallsCount));

        tap(activity, R.id.cardAnalyze);
        awaitAnalysis(activity);
        tap(activity, R.id.btnBackToMenu);
        assertEquals("1", text(activity, R.id.tvMenuCallsCount));
    }

    @Test
    public void actionBarItemsOpenTheirDialogs() {
        MainActivity activity = startWithPin();
        int[] items = {R.id.menu_shift_notes, R.id.menu_shift_rules, R.id.menu_shift_links,
                R.id.menu_contact_scores};
        String[] titles = {"📋 הערות להעברת משמרת", "📜 חוקי משמרת", "🔗 לינקים", "📊 ניקוד אנשי קשר"};
        // onCreateOptionsMenu fills a RoboMenu. Each item, selected in turn, must report that it
        // was handled and show the dialog with the matching title.
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        for (int i = 0; i < items.length; i++) {
            assertTrue(activity.onOptionsItemSelected(menu.findItem(items[i])));
            idle();
            assertEquals(titles[i], shadowOf(dialog()).getTitle());
        }
    }
}
