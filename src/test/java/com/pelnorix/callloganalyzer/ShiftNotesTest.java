/*
 * Exercises the shift notes, rules and links screens of MainActivity end to end. Entries are added
 * through each card's dialog, then read back from the menu of a freshly started activity and from
 * a new ShiftNotesManager. They are removed by long-pressing a row or by the dialog's neutral
 * button, each only after the PIN is entered. The last test calls ShiftNotesManager directly to
 * pin down ordering, zero-based deletion and the text export format.
 */
package com.pelnorix.callloganalyzer;

import static com.pelnorix.callloganalyzer.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShiftNotesTest {

    @Test
    public void shiftNotesAreAddedShownAndDeletedBehindThePin() {
        MainActivity activity = startWithPin();
        addEntry(activity, R.id.cardShiftNotes, "car keys are in the drawer");
        addEntry(activity, R.id.cardShiftNotes, "call the supplier");

        // A second activity built from storage shows both notes. Its preview is the latest entry,
        // while the list in the dialog opens with the oldest.
        MainActivity next = startWithPin();
        assertEquals("2", text(next, R.id.tvMenuNotesCount));
        assertEquals("call the supplier", text(next, R.id.tvNotesPreview));

        tap(next, R.id.cardShiftNotes);
        Dialog dialog = dialog();
        List<String> rows = rows(dialog);
        // Each row is the stored entry: a date with 2, 2 and 4 digits, a HH:mm time, ": " and the
        // text. Row 0 is the first note added.
        assertTrue(rows.get(0).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d: car keys are in the drawer"));
        longPress(dialog, 0);
        // A wrong PIN shows the error toast, and the fresh manager confirms that nothing was
        // deleted.
        enterPin("0000");
        assertEquals("קוד PIN שגוי", ShadowToast.getTextOfLatestToast());
        assertEquals(2, new ShiftNotesManager(app()).getShiftNotes().size());
        // The correct PIN then completes the pending delete of row 0. The dialog's list refreshes
        // in place, and the note left is the second one.
        enterPin(PIN);
        assertEquals(1, rows(dialog).size());
        assertTrue(new ShiftNotesManager(app()).getShiftNotes().get(0).endsWith("call the supplier"));

        // The neutral button clears every note, again only after the PIN.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        enterPin(PIN);
        assertEquals(0, rows(dialog).size());
        assertTrue(new ShiftNotesManager(app()).getShiftNotes().isEmpty());
    }

    @Test
    public void shiftRulesAreAddedAndDeletedBehindThePin() {
        MainActivity activity = startWithPin();
        addEntry(activity, R.id.cardShiftRules, "answer within three rings");
        addEntry(activity, R.id.cardShiftRules, "log every complaint");
        tap(activity, R.id.cardShiftRules);
        Dialog dialog = dialog();
        // Position 1 is the second rule added, so only the first one remains. The ": " check shows
        // that the stored rule keeps its timestamp prefix.
        longPress(dialog, 1);
        enterPin(PIN);
        List<String> rules = new ShiftNotesManager(app()).getShiftRules();
        assertEquals(1, rules.size());
        assertTrue(rules.get(0).endsWith(": answer within three rings"));
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        enterPin(PIN);
        assertTrue(new ShiftNotesManager(app()).getShiftRules().isEmpty());
        assertEquals("אין חוקים", text(startWithPin(), R.id.tvRulesPreview));
    }

    @Test
    public void linksNeedAUrlAndOpenInTheBrowser() {
        MainActivity activity = startWithPin();
        tap(activity, R.id.cardLinks);
        // A title with an empty URL is rejected and nothing is stored. The reverse, an empty title
        // with a URL, is accepted below.
        type(dialog(), "no url", "");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(new ShiftNotesManager(app()).getShiftLinks().isEmpty());

        tap(activity, R.id.cardLinks);
        type(dialog(), "", "wiki.example.org/shift");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        tap(activity, R.id.cardLinks);
        type(dialog(), "Docs", "http://docs.example.org");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        tap(activity, R.id.cardLinks);
        Dialog dialog = dialog();
        ListView links = list(dialog);
        links.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://wiki.example.org/shift", opened.getDataString());
        links.performItemClick(null, 1, 1);
        assertEquals("http://docs.example.org", shadowOf(activity).getNextStartedActivity().getDataString());

        // Removing link 0 leaves Docs, which the menu preview then shows by its title.
        longPress(dialog, 0);
        enterPin(PIN);
        assertEquals(1, new ShiftNotesManager(app()).getShiftLinks().size());
        assertEquals("Docs", text(startWithPin(), R.id.tvLinksPreview));
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        // A wrong PIN for clear-all keeps the remaining link, and the correct PIN then removes it.
        enterPin("9999");
        assertEquals(1, new ShiftNotesManager(app()).getShiftLinks().size());
        enterPin(PIN);
        assertTrue(new ShiftNotesManager(app()).getShiftLinks().isEmpty());
    }

    @Test
    public void managerKeepsOrderDeletesByPositionAndFormatsText() {
        ShiftNotesManager manager = new ShiftNotesManager(app());
        // With nothing saved, the text exports are empty strings with no heading.
        assertEquals("", manager.getShiftNotesAsText());
        assertEquals("", manager.getShiftLinksAsText());
        manager.saveShiftNote("one\ntwo lines");
        manager.saveShiftNote("second");
        manager.saveShiftNote("third");
        // Deletion is by zero-based position: index 1 removes "second" and keeps the multi-line
        // note intact.
        manager.deleteShiftNote(1);
        List<String> notes = manager.getShiftNotes();
        assertEquals(2, notes.size());
        assertTrue(notes.get(0).endsWith(": one\ntwo lines"));
        assertTrue(notes.get(1).endsWith(": third"));
        // Clearing the returned list leaves the stored notes alone, so each call hands back its
        // own list.
        notes.clear();
        assertEquals(2, manager.getShiftNotes().size());

        // The export starts with a heading line, then numbers entries from 1 as "1. ", "2. ". Each
        // number is followed by the full stored entry, timestamp included.
        String text = manager.getShiftNotesAsText();
        assertTrue(text.startsWith("הערות משמרת:\n1. "));
        assertTrue(text.contains("\n2. " + manager.getShiftNotes().get(1)));
        manager.saveShiftLink("Wiki", "wiki.example.org");
        assertTrue(manager.getShiftLinks().get(0).endsWith(": Wiki | wiki.example.org"));
        assertTrue(manager.getShiftLinksAsText().startsWith("לינקים:\n1. "));
        manager.saveShiftRule("r");
        assertTrue(manager.getShiftRulesAsText().startsWith("חוקי משמרת:\n1. "));
    }

    /**
     * Opens the card's dialog, types the text into it and confirms with the positive button.
     */
    private static void addEntry(MainActivity activity, int card, String text) {
        tap(activity, card);
        type(dialog(), text);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Calls the list's long-click listener directly, with no view and the position given as both
     * position and id. The listener must therefore work from the position alone.
     */
    private static void longPress(Dialog dialog, int position) {
        ListView rows = list(dialog);
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, position, position);
        idle();
    }
}
