/*
 * Tests the phone-state side of the app under Robolectric: starting and stopping the incoming-call
 * service from settings with its permission request, the PIN-guarded settings actions, the
 * service's notifications and its opening of QuickNoteActivity, and that activity's saving into
 * the shift notes. Call states are driven through the TelephonyManager shadow, and each change is
 * followed by idling the main looper so posted work runs before the checks.
 */
package com.pelnorix.callloganalyzer;

import static com.pelnorix.callloganalyzer.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceAndQuickNoteTest {
    private static final String NUMBER = "0501234567";

    @Test
    public void settingsStartAndStopTheServiceAfterAskingForPhoneState() {
        MainActivity activity = startWithPin();
        // Denied here after startWithPin granted it, so the start button has to ask for the
        // permission again.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        tap(activity, R.id.cardSettings);
        Dialog settings = dialog();
        button(settings, "הפעל שירות").performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        assertNull(shadowOf(app()).getNextStartedService());
        // Robolectric records the request but does not answer it, so the test calls the result
        // callback itself, first with a denial (a toast and no service) and then with a grant.
        activity.onRequestPermissionsResult(101, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("הרשאה נדחתה. השירות לא יכול לעבוד", ShadowToast.getTextOfLatestToast());

        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(101, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(IncomingCallService.class.getName(), started.getComponent().getClassName());

        button(settings, "עצור שירות").performClick();
        Intent stopped = shadowOf(app()).getNextStoppedService();
        assertEquals(IncomingCallService.class.getName(), stopped.getComponent().getClassName());
    }

    /**
     * A wrong PIN leaves the shift data as it was, and the correct PIN empties all three lists.
     * Changing the PIN asks for the current one first.
     */
    @Test
    public void settingsChangePinDeleteAllAndGoHome() {
        MainActivity activity = startWithPin();
        ShiftNotesManager shift = new ShiftNotesManager(app());
        shift.saveShiftNote("note");
        shift.saveShiftRule("rule");
        // An empty label is allowed, so the links list is not empty before the clear-all.
        shift.saveShiftLink("", "example.org");
        tap(activity, R.id.cardSettings);
        Dialog settings = dialog();

        button(settings, "נקה כל הנתונים").performClick();
        idle();
        enterPin("0000");
        assertEquals(1, shift.getShiftNotes().size());
        enterPin(PIN);
        assertTrue(shift.getShiftNotes().isEmpty());
        assertTrue(shift.getShiftRules().isEmpty());
        assertTrue(shift.getShiftLinks().isEmpty());

        button(settings, "שנה קוד PIN").performClick();
        idle();
        enterPin(PIN);
        Dialog newPin = dialog();
        type(newPin, "4321", "4322");
        // On a mismatch the same dialog stays usable, so the two fields are typed again and
        // confirmed. The match is stored under delete_pin.
        press(newPin, AlertDialog.BUTTON_POSITIVE);
        assertEquals("קודי ה-PIN לא תואמים", ShadowToast.getTextOfLatestToast());
        type(newPin, "4321", "4321");
        press(newPin, AlertDialog.BUTTON_POSITIVE);
        assertEquals("4321", app().getSharedPreferences("app_settings", 0).getString("delete_pin", null));

        shift.saveShiftNote("after the change");
        // Going back to the menu refreshes the notes count, so the note saved after the clear
        // shows as 1.
        button(settings, "חזור לתפריט").performClick();
        assertEquals("1", text(activity, R.id.tvMenuNotesCount));
    }

    /** The app's classes are instrumented here so that their clock is Robolectric's. */
    @Test
    @Config(instrumentedPackages = "com.pelnorix.callloganalyzer")
    public void serviceNotifiesOfARingingCallAndOpensQuickNoteWhenItEndsSoon() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        IncomingCallService service = Robolectric.buildService(IncomingCallService.class).create().get();
        // Creating the service puts it in the foreground with notification id 1.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification running = shadowOf(service).getLastForegroundNotification();
        assertEquals("אפליסטודנט פעיל", shadowOf(running).getContentTitle());

        ring();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The ringing call posts notification id 2, and its first action opens QuickNoteActivity
        // with the number. Without auto-open nothing is started at the ring.
        Notification incoming = shadowOf(notifications).getNotification(2);
        assertEquals("שיחה נכנסת", shadowOf(incoming).getContentTitle());
        assertEquals("מספר: " + NUMBER, shadowOf(incoming).getContentText());
        assertEquals("הוסף הערה", incoming.actions[0].title);
        Intent addNote = shadowOf(incoming.actions[0].actionIntent).getSavedIntent();
        assertEquals(QuickNoteActivity.class.getName(), addNote.getComponent().getClassName());
        assertEquals(NUMBER, addNote.getStringExtra("phone_number"));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // Ending the call 4 s after the ring opens the quick note, while ending it 5 s after the
        // second ring does not.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        callState(TelephonyManager.CALL_STATE_IDLE, null);
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(QuickNoteActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(NUMBER, opened.getStringExtra("phone_number"));

        ring();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        callState(TelephonyManager.CALL_STATE_IDLE, null);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void serviceOpensQuickNoteAtTheRingWhenAutoOpenIsSet() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        // With auto_open_on_call set, the quick note opens at the ring itself, before the call
        // ends.
        app().getSharedPreferences("app_settings", 0).edit().putBoolean("auto_open_on_call", true).commit();
        Robolectric.buildService(IncomingCallService.class).create();
        ring();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(NUMBER, opened.getStringExtra("phone_number"));
    }

    @Test
    public void quickNoteSavesAShiftNoteForTheNumber() {
        ActivityController<QuickNoteActivity> controller = quickNote(NUMBER);
        Dialog dialog = dialog();
        List<TextView> texts = views(dialog.getWindow().getDecorView(), TextView.class);
        assertTrue(texts.stream().anyMatch(t -> t.getText().toString().equals("מספר: " + NUMBER)));
        // The text is trimmed and saved as a shift note naming the number after the timestamp. The
        // positive button then finishes the activity.
        type(dialog, "  asked for the manager ");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
        List<String> notes = new ShiftNotesManager(app()).getShiftNotes();
        assertEquals(1, notes.size());
        assertTrue(notes.get(0).endsWith(": שיחה מ-" + NUMBER + ": asked for the manager"));

        controller = quickNote(NUMBER);
        type(dialog(), "second");
        // The neutral button also saves, and the second note is appended after the first, at index
        // 1.
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(controller.get().isFinishing());
        assertTrue(new ShiftNotesManager(app()).getShiftNotes().get(1).endsWith("שיחה מ-" + NUMBER + ": second"));
    }

    @Test
    public void quickNoteWithoutTextOrNumberSavesNothing() {
        // Without the extra, the dialog shows the unknown label in place of the number, and
        // whitespace-only text saves nothing.
        ActivityController<QuickNoteActivity> controller = quickNote(null);
        List<TextView> texts = views(dialog().getWindow().getDecorView(), TextView.class);
        assertTrue(texts.stream().anyMatch(t -> t.getText().toString().equals("מספר: לא ידוע")));
        type(dialog(), "   ");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
        controller = quickNote(NUMBER);
        type(dialog(), "typed, then cancelled");
        // Cancelling discards typed text, so the shift notes stay empty after both runs.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(controller.get().isFinishing());
        assertTrue(new ShiftNotesManager(app()).getShiftNotes().isEmpty());
    }

    private static ActivityController<QuickNoteActivity> quickNote(String number) {
        Intent intent = new Intent(app(), QuickNoteActivity.class);
        if (number != null) {
            intent.putExtra("phone_number", number);
        }
        // setup runs the activity through resume, and the idle that follows lets the dialog it
        // shows be found by dialog().
        ActivityController<QuickNoteActivity> controller =
                Robolectric.buildActivity(QuickNoteActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static void ring() {
        callState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
    }

    private static void callState(int state, String number) {
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow reports the new state to the service's registered phone-state listener, and
        // idle runs what that posts.
        shadowOf(telephony).setCallState(state, number);
        idle();
    }
}
