/*
 * Drives the call-log analysis screen end to end under Robolectric. Each test puts calls into the
 * registered call-log provider, opens screens through App's helpers, and checks totals, top
 * numbers, paging, filters, search, per-call notes, sharing and contact scores by reading view
 * texts, toasts and shared intents. setUp registers the provider and fixes one reference time, so
 * every call date is an offset from the same now. The expected counts and durations come from the
 * calls each test puts, as traced below.
 */
package com.pelnorix.callloganalyzer;

import static com.pelnorix.callloganalyzer.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CallAnalysisTest {
    /**
     * Short aliases for the platform call types; REJECTED is counted by none of the incoming,
     * outgoing or missed totals in the first test.
     */
    private static final int IN = CallLog.Calls.INCOMING_TYPE, OUT = CallLog.Calls.OUTGOING_TYPE,
            MISSED = CallLog.Calls.MISSED_TYPE, REJECTED = CallLog.Calls.REJECTED_TYPE;
    private long now;

    @Before
    public void setUp() {
        // Registered before any activity starts, so the analysis queries this provider; the
        // slow-cursor test registers its own provider under the same authority afterwards.
        callLog();
        // Read once so that every date in a test is relative to the same instant; with a fresh
        // clock per call, dates at window edges would drift.
        now = System.currentTimeMillis();
    }

    /** 23 listed calls, newest first: Avi 7 in, Bea 6 out, an unnamed number 5 missed, then five more. */
    private void putCalls() {
        // Avi's durations sum to 3600 + 100 + 25 = 3725 s. Adding Hod's 1 s gives the 3726 s
        // incoming total asserted later.
        long[] aviDurations = {3600, 100, 25, 0, 0, 0, 0};
        int minute = 0;
        for (long duration : aviDurations) {
            // minute rises by one per call, so the calls are one minute apart and newest first in
            // the order put: Avi at 1..7, Bea at 8..13, the unnamed number at 14..18, Dan at
            // 19..20, Eli at 21 and Fay at 22 minutes ago.
            putCall("0501111111", "Avi", IN, now - ++minute * 60000L, duration);
        }
        for (int i = 0; i < 6; i++) {
            putCall("0502222222", "Bea", OUT, now - ++minute * 60000L, 60);
        }
        for (int i = 0; i < 5; i++) {
            putCall("0503333333", null, MISSED, now - ++minute * 60000L, 0);
        }
        putCall("0504444444", "Dan", OUT, now - ++minute * 60000L, 30);
        putCall("0504444444", "Dan", OUT, now - ++minute * 60000L, 30);
        putCall("0505555555", "Eli", REJECTED, now - ++minute * 60000L, 0);
        putCall("0506666666", "Fay", MISSED, now - ++minute * 60000L, 0);
        // Gil's call is dated at time zero and shows up in no list or total: 24 calls are put, but
        // the page info reports 23.
        putCall("0507777777", "Gil", IN, 0, 500);
        putCall("0508888888", "Hod", IN, now - 100 * 60000L + 1, 1);
    }

    /**
     * Incoming is Avi 7 + Hod 1 = 8 over 3726 s (1h 2m 6s); outgoing is Bea 6 + Dan 2 = 8 over 360
     * + 60 = 420 s (7m 0s); missed is 5 unnamed + Fay 1 = 6, without Eli's rejected call.
     */
    @Test
    public void analysisCountsTotalsTopNumbersAndPages() {
        putCalls();
        MainActivity activity = analyse();

        assertEquals("שיחות נכנסות: 8", text(activity, R.id.tvIncomingCalls));
        assertEquals("משך כולל: 1h 2m 6s", text(activity, R.id.tvIncomingDuration));
        assertEquals("שיחות יוצאות: 8", text(activity, R.id.tvOutgoingCalls));
        assertEquals("משך כולל: 7m 0s", text(activity, R.id.tvOutgoingDuration));
        assertEquals("שיחות שלא נענו: 6", text(activity, R.id.tvMissedCalls));
        assertEquals("משך כולל: 0s", text(activity, R.id.tvMissedDuration));
        // Top numbers are ordered by call count, 7, 6, 5, 2. The unnamed number shows without a
        // name, and which single-call number is fifth is not asserted.
        assertTrue(text(activity, R.id.tvTopNumbers).startsWith(
                "1. Avi - 0501111111\n   7 שיחות\n\n2. Bea - 0502222222\n   6 שיחות\n\n"
                        + "3. 0503333333\n   5 שיחות\n\n4. Dan - 0504444444\n   2 שיחות\n\n5. "));

        // Ten calls per page gives 23 calls in three pages, the last holding calls 21 to 23;
        // Previous starts disabled on page 1.
        assertEquals("דף 1 מתוך 3 (שיחות 1-10 מתוך 23)", text(activity, R.id.tvPageInfo));
        assertEquals("Avi", text(row(activity, 0), R.id.tvCallName));
        assertFalse(activity.findViewById(R.id.btnPrevious).isEnabled());
        tap(activity, R.id.btnNext);
        assertEquals("דף 2 מתוך 3 (שיחות 11-20 מתוך 23)", text(activity, R.id.tvPageInfo));
        tap(activity, R.id.btnNext);
        assertEquals("דף 3 מתוך 3 (שיחות 21-23 מתוך 23)", text(activity, R.id.tvPageInfo));
        assertFalse(activity.findViewById(R.id.btnNext).isEnabled());
        // Row 0 of page 3 is call 21, Eli's rejected call, which shows the label expected for a
        // type outside incoming, outgoing and missed.
        assertEquals("לא ידוע", text(row(activity, 0), R.id.tvCallType));
        // Next is disabled on the last page, and tapping it anyway keeps page 3: row 2 is still
        // call 23, Hod.
        tap(activity, R.id.btnNext);
        assertEquals("Hod", text(row(activity, 2), R.id.tvCallName));
        tap(activity, R.id.btnPrevious);
        assertEquals("דף 2 מתוך 3 (שיחות 11-20 מתוך 23)", text(activity, R.id.tvPageInfo));
    }

    /**
     * Each pair sits one minute inside and one minute outside a 24-hour, 7-day or 30-day edge, and
     * the ten Old calls are 40 days back. All calls gives 6 + 10 = 16 calls on two pages.
     */
    @Test
    public void filtersKeepTheirWindowAndSearchMatchesNumberNameAndNote() {
        putCall("0501111111", "Avi", IN, now - 24 * HOUR + 60000, 10);
        putCall("0502222222", "Bea", OUT, now - 24 * HOUR - 60000, 20);
        putCall("0503333333", "Carmel", MISSED, now - 7 * DAY + 60000, 0);
        putCall("0504444444", "Dan", IN, now - 7 * DAY - 60000, 40);
        putCall("0505555555", "Eli", IN, now - 30 * DAY + 60000, 50);
        putCall("0506666666", "Fay", IN, now - 30 * DAY - 60000, 60);
        for (int i = 1; i <= 10; i++) {
            putCall("05090000" + (10 + i), "Old", OUT, now - 40 * DAY - i, 1);
        }
        // The note is keyed by Dan's number and exact call date, so the later search for "refund"
        // finds the call through its note only.
        new NotesManager(app()).saveNote(NotesManager.generateCallKey("0504444444", now - 7 * DAY - 60000), "Refund asked");
        MainActivity activity = analyse();
        assertEquals("דף 1 מתוך 2 (שיחות 1-10 מתוך 16)", text(activity, R.id.tvPageInfo));
        tap(activity, R.id.btnNext);

        // The test moves to page 2 first; each filter then reports page 1 of 1. Only Avi lies
        // inside 24 hours, and Bea lies just outside, so outgoing is 0.
        tap(activity, R.id.btnFilter24H);
        assertEquals("דף 1 מתוך 1 (שיחות 1-1 מתוך 1)", text(activity, R.id.tvPageInfo));
        assertEquals("שיחות נכנסות: 1", text(activity, R.id.tvIncomingCalls));
        assertEquals("שיחות יוצאות: 0", text(activity, R.id.tvOutgoingCalls));
        tap(activity, R.id.btnFilterWeek);
        // The week adds Bea and Carmel, and Carmel is the one missed call.
        assertEquals("דף 1 מתוך 1 (שיחות 1-3 מתוך 3)", text(activity, R.id.tvPageInfo));
        assertEquals("שיחות שלא נענו: 1", text(activity, R.id.tvMissedCalls));
        tap(activity, R.id.btnFilterMonth);
        assertEquals("דף 1 מתוך 1 (שיחות 1-5 מתוך 5)", text(activity, R.id.tvPageInfo));
        // The month adds Dan and Eli, so incoming is Avi 10 + Dan 40 + Eli 50 = 100 s, shown as 1m
        // 40s.
        assertEquals("משך כולל: 1m 40s", text(activity, R.id.tvIncomingDuration));

        tap(activity, R.id.btnFilterAll);
        SearchView search = activity.findViewById(R.id.searchView);
        // Search runs over the All range and ignores case: "CARM" matches the name Carmel, and the
        // top-number list follows the search.
        search.setQuery("CARM", false);
        assertEquals("דף 1 מתוך 1 (שיחות 1-1 מתוך 1)", text(activity, R.id.tvPageInfo));
        assertTrue(text(activity, R.id.tvTopNumbers).startsWith("1. Carmel - 0503333333"));
        // A part of a number matches too: "0506" keeps only Fay, one incoming call of 60 s.
        search.setQuery("0506", false);
        assertEquals("שיחות נכנסות: 1", text(activity, R.id.tvIncomingCalls));
        assertEquals("משך כולל: 1m 0s", text(activity, R.id.tvIncomingDuration));
        search.setQuery("refund", false);
        assertEquals("Dan", text(row(activity, 0), R.id.tvCallName));
        // With no match, the page info and top numbers show their empty texts and the
        // share-selected button is hidden.
        search.setQuery("nobody", false);
        assertEquals("אין שיחות להצגה", text(activity, R.id.tvPageInfo));
        assertEquals("אין נתונים", text(activity, R.id.tvTopNumbers));
        assertEquals(View.GONE, activity.findViewById(R.id.btnShareSelected).getVisibility());
        // performClick still runs the listener of a hidden view, which answers the empty list with
        // a toast.
        tap(activity, R.id.btnShareSelected);
        assertEquals("אין שיחות לשתף", ShadowToast.getTextOfLatestToast());
    }

    /** A call log whose cursor stops after its first row until the test lets it go on. */
    public static class SlowCallLog extends calllog.CallLogProvider {
        /**
         * Static, one-shot latches shared by every cursor this provider returns: firstRowRead
         * tells the test the first row was read, and goOn releases the reader.
         */
        static final CountDownLatch firstRowRead = new CountDownLatch(1);
        static final CountDownLatch goOn = new CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            return new CursorWrapper(super.query(uri, projection, selection, selectionArgs, sortOrder)) {
                @Override
                public boolean moveToNext() {
                    // Position 0 means the cursor sits on the first row, so the move to the second
                    // row is the one that waits, for at most 10 seconds.
                    if (getPosition() == 0) {
                        firstRowRead.countDown();
                        try {
                            goOn.await(10, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag that await cleared, then lets the cursor
                            // move on.
                            Thread.currentThread().interrupt();
                        }
                    }
                    return super.moveToNext();
                }
            };
        }
    }

    @Test
    public void screensSeeNoHalfReadCallLogWhileTheAnalysisRuns() throws InterruptedException {
        // SlowCallLog replaces the provider that setUp registered under the same authority, so the
        // analysis reads through the held cursor.
        Robolectric.setupContentProvider(SlowCallLog.class, "call_log");
        putCall("0501111111", "Avi", IN, now - 60000, 10);
        putCall("0502222222", "Bea", OUT, now - 120000, 20);
        MainActivity activity = startWithPin();
        tap(activity, R.id.cardAnalyze);
        // Returns once the analysis has read Avi's row and is held before Bea's.
        assertTrue(SlowCallLog.firstRowRead.await(10, TimeUnit.SECONDS));
        tap(activity, R.id.btnFilterAll);
        // The filter tap lands while only one row has been read, yet the screen shows no calls
        // rather than a list with Avi alone.
        assertEquals("אין שיחות להצגה", text(activity, R.id.tvPageInfo));
        SlowCallLog.goOn.countDown();
        awaitAnalysis(activity);
        assertEquals("דף 1 מתוך 1 (שיחות 1-2 מתוך 2)", text(activity, R.id.tvPageInfo));
    }

    @Test
    public void noteOnACallIsSavedShownAndDeletedOnlyWithThePin() {
        long date = now - HOUR;
        putCall("0501111111", "Avi", IN, date, 90);
        MainActivity activity = analyse();
        row(activity, 0).findViewById(R.id.btnEditNote).performClick();
        idle();
        Dialog noteDialog = dialog();
        // The padding spaces are trimmed: the stored note and the row show only the words.
        type(noteDialog, "  wants a callback  ");
        press(noteDialog, AlertDialog.BUTTON_POSITIVE);
        String key = NotesManager.generateCallKey("0501111111", date);
        assertEquals("wants a callback", new NotesManager(app()).getNote(key));
        TextView note = row(activity, 0).findViewById(R.id.tvCallNote);
        assertEquals("📝 wants a callback", note.getText().toString());
        assertEquals(View.VISIBLE, note.getVisibility());

        // After a fresh analysis, search also matches note text case-insensitively, so "CALLBACK"
        // keeps the one noted call.
        tap(activity, R.id.btnAnalyze);
        awaitAnalysis(activity);
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("CALLBACK", false);
        assertEquals("דף 1 מתוך 1 (שיחות 1-1 מתוך 1)", text(activity, R.id.tvPageInfo));

        row(activity, 0).findViewById(R.id.btnEditNote).performClick();
        idle();
        noteDialog = dialog();
        // The neutral button of the note dialog asks for the delete PIN before removing the note.
        press(noteDialog, AlertDialog.BUTTON_NEUTRAL);
        // A wrong PIN gives a toast and keeps the note. The correct one then closes the note
        // dialog, getNote returns "" and the row hides its note line.
        enterPin("0000");
        assertEquals("קוד PIN שגוי", ShadowToast.getTextOfLatestToast());
        assertEquals("wants a callback", new NotesManager(app()).getNote(key));
        enterPin(PIN);
        assertFalse(noteDialog.isShowing());
        assertEquals("", new NotesManager(app()).getNote(key));
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.tvCallNote).getVisibility());
    }

    @Test
    public void oneCallIsSharedWithItsDetails() {
        long date = now - HOUR;
        putCall("0501111111", "Avi", MISSED, date, 125);
        new NotesManager(app()).saveNote(NotesManager.generateCallKey("0501111111", date), "call back");
        MainActivity activity = analyse();
        row(activity, 0).findViewById(R.id.btnShareCall).performClick();
        String shared = sharedText(activity);
        // The shared date is read from the row so that the assertion uses the same format as the
        // list. 125 s shows as 2m 5s, and the note follows the duration.
        String formatted = text(row(activity, 0), R.id.tvCallDate);
        assertTrue(shared, shared.contains("שם: Avi\nטלפון: 0501111111\nסוג: לא נענתה\nתאריך: "
                + formatted + "\nמשך: 2m 5s\n📝 הערה: call back\n"));
    }

    /**
     * Two refusals come first: the menu's share card before any analysis, then the share button
     * after an analysis of an empty call log, which starts no chooser.
     */
    @Test
    public void reportIsRefusedBeforeAnalysisThenSharesTotalsShiftDataAndCalls() {
        MainActivity activity = startWithPin();
        tap(activity, R.id.cardShare);
        assertEquals("אנא נתח את השיחות תחילה", ShadowToast.getTextOfLatestToast());
        tap(activity, R.id.cardAnalyze);
        awaitAnalysis(activity);
        tap(activity, R.id.btnShare);
        assertEquals("אנא נתח את יומן השיחות תחילה", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShiftNotesManager shift = new ShiftNotesManager(app());
        // Entries carry a timestamp prefix, so the report checks below match only from ": "
        // onward.
        shift.saveShiftNote("printer is broken");
        shift.saveShiftRule("greet in Hebrew");
        shift.saveShiftLink("Wiki", "wiki.example.org");
        putCall("0501111111", "Avi", IN, now - HOUR, 3725);
        putCall("0502222222", null, OUT, now - 2 * HOUR, 5);
        tap(activity, R.id.btnAnalyze);
        awaitAnalysis(activity);
        tap(activity, R.id.btnShiftNotes);
        assertEquals("📋 הערות להעברת משמרת", shadowOf(dialog()).getTitle());
        tap(activity, R.id.btnShare);
        String report = sharedText(activity);
        // The report's incoming total is 3725 s = 1h 2m 5s, and its grand total adds Bea's 5 s for
        // 1h 2m 10s.
        assertTrue(report, report.contains("שיחות נכנסות: 1\nמשך כולל: 1h 2m 5s\n\nשיחות יוצאות: 1\n"));
        assertTrue(report.contains("סה\"כ שיחות: 2\nמשך כולל: 1h 2m 10s\n"));
        assertTrue(report.contains("הערות משמרת:\n1. "));
        assertTrue(report.contains(": printer is broken\n"));
        assertTrue(report.contains("חוקי משמרת:\n1. "));
        assertTrue(report.contains(": Wiki | wiki.example.org\n"));
        // The call with no cached name is listed under the unknown label, after Avi, newest first.
        assertTrue(report.contains("1. Avi\nטלפון: 0501111111\nסוג: נכנסת\n"));
        assertTrue(report.contains("2. לא ידוע\nטלפון: 0502222222\nסוג: יוצאת\n"));

        // Back on the menu, the share card now sends the report of the last analysis.
        activity.onBackPressed();
        tap(activity, R.id.cardShare);
        assertTrue(sharedText(activity).contains("1. Avi\n"));
    }

    @Test
    public void reportListsAtMostFiveHundredCalls() {
        // 501 calls, one second apart, so exactly one falls past the 500-call cap.
        for (int i = 0; i < 501; i++) {
            putCall("050" + (1000000 + i), "Caller", OUT, now - i * 1000L - 1, 1);
        }
        MainActivity activity = analyse();
        tap(activity, R.id.btnShare);
        String report = sharedText(activity);
        assertTrue(report.contains("\n500. Caller\n"));
        assertFalse(report.contains("\n501. "));
        // Call 500 is listed, call 501 is not, and the report ends with the cap note.
        assertTrue(report.endsWith("(מוגבל ל-500 שיחות ראשונות)"));
    }

    @Test
    public void chosenCallsAreSharedAndSelectAllKeepsTheDialogOpen() {
        putCall("0501111111", "Avi", IN, now - HOUR, 60);
        putCall("0502222222", "Bea", OUT, now - 2 * HOUR, 30);
        MainActivity activity = analyse();
        tap(activity, R.id.btnShareSelected);
        Dialog choose = dialog();
        // Confirming with nothing ticked gives a toast and starts no chooser.
        press(choose, AlertDialog.BUTTON_POSITIVE);
        assertEquals("לא נבחרו שיחות", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        tap(activity, R.id.btnShareSelected);
        choose = dialog();
        ListView list = ((AlertDialog) choose).getListView();
        // Item 1 is Bea, the older of the two calls, so only her details are shared, with indented
        // detail lines.
        shadowOf(list).performItemClick(1);
        press(choose, AlertDialog.BUTTON_POSITIVE);
        String shared = sharedText(activity);
        assertTrue(shared, shared.contains("1. Bea\n   טלפון: 0502222222\n   סוג: יוצאת\n"));
        assertFalse(shared.contains("Avi"));

        tap(activity, R.id.btnShareSelected);
        choose = dialog();
        // The neutral button ticks every call and the dialog stays open, so the positive press
        // that follows shares both calls.
        press(choose, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(choose.isShowing());
        press(choose, AlertDialog.BUTTON_POSITIVE);
        shared = sharedText(activity);
        assertTrue(shared, shared.contains("1. Avi\n") && shared.contains("2. Bea\n"));
    }

    /**
     * Avi has 2 answered incoming calls, 1 missed and 1 outgoing. The score counts 2 answered and
     * 1 not answered out of 3, and 2 / 3 shows as 66.7%, so the outgoing call is not counted.
     */
    @Test
    public void contactScoresCountAnsweredAndMissedCalls() {
        putCall("0501111111", "Avi", IN, now - HOUR, 60);
        putCall("0501111111", "Avi", IN, now - 2 * HOUR, 60);
        putCall("0501111111", "Avi", MISSED, now - 3 * HOUR, 0);
        putCall("0501111111", "Avi", OUT, now - 4 * HOUR, 60);
        MainActivity activity = startWithPin();
        tap(activity, R.id.cardContactScores);
        Dialog scores = dialog();
        // With no tracked contacts, the dialog list shows a single placeholder row.
        assertEquals("אין אנשי קשר במעקב", rows(scores).get(0));
        button(scores, "הוסף איש קשר").performClick();
        idle();
        // An empty number is refused with a toast, so the "Nobody" entry is never added.
        type(dialog(), "Nobody", "");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("נא להזין מספר טלפון", ShadowToast.getTextOfLatestToast());
        button(scores, "הוסף איש קשר").performClick();
        idle();
        type(dialog(), "", "0501111111");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Before any analysis, the added contact scores zero. With an empty name, its row shows
        // the number as the name.
        button(scores, "רענן").performClick();
        assertEquals("0501111111\n   טלפון: 0501111111\n   ענה: 0 | לא ענה: 0 | סה\"כ: 0 | אחוז תשובה: 0.0%",
                rows(scores).get(0));

        scores.dismiss();
        tap(activity, R.id.cardAnalyze);
        awaitAnalysis(activity);
        // Returning to the menu refreshes the tracked-contact count, and the reopened dialog now
        // shows the counts from the analysis.
        activity.onBackPressed();
        assertEquals("1", text(activity, R.id.tvMenuContactsCount));
        tap(activity, R.id.cardContactScores);
        scores = dialog();
        assertEquals("0501111111\n   טלפון: 0501111111\n   ענה: 2 | לא ענה: 1 | סה\"כ: 3 | אחוז תשובה: 66.7%",
                rows(scores).get(0));
    }

    @Test
    public void contactScoreManagerTracksAndRemovesByNumber() {
        ContactScoreManager manager = new ContactScoreManager(app());
        manager.addContact(" ", "Blank");
        manager.addContact("123", "");
        manager.addContact("1234", "Dana");
        // Four adds leave three tracked contacts, and removeContact("1234") leaves no contact with
        // that number while 123 stays tracked.
        manager.addContact("1234", "Dana | Office");
        assertEquals(3, manager.getTrackedContacts().size());
        assertTrue(manager.isTracked("123"));
        manager.removeContact("1234");
        assertFalse(manager.isTracked("1234"));
        assertTrue(manager.isTracked("123"));
        ContactScoreManager.ContactInfo left = manager.getTrackedContacts().get(0);
        // The contact added with an empty name reports its number as the name.
        assertEquals("123", left.getName());
    }
}
