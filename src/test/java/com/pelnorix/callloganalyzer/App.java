package com.pelnorix.callloganalyzer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app as a user would under Robolectric: starts MainActivity from the launcher, taps
 * views and dialog buttons, types into dialog fields and puts calls into the call-log stand-in.
 */
final class App {
    static final String PIN = "1234";
    static final long HOUR = 60 * 60 * 1000L;
    static final long DAY = 24 * HOUR;

    private App() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the call-log stand-in, as the phone's system provides its call log. */
    static void callLog() {
        Robolectric.setupContentProvider(calllog.CallLogProvider.class, "call_log");
    }

    static void putCall(String number, String name, int type, long date, long duration) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /** Starts the launcher activity after a first start that saved PIN and granted permissions. */
    static MainActivity startWithPin() {
        app().getSharedPreferences("app_settings", 0).edit()
                .putString("delete_pin", PIN).putBoolean("pin_set", true).commit();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the analysis screen from the menu and waits for the analysis it starts. */
    static MainActivity analyse() {
        MainActivity activity = startWithPin();
        tap(activity, R.id.cardAnalyze);
        awaitAnalysis(activity);
        return activity;
    }

    static void awaitAnalysis(MainActivity activity) {
        Button analyze = activity.findViewById(R.id.btnAnalyze);
        long end = System.currentTimeMillis() + 10000;
        do {
            idle();
        } while (!analyze.isEnabled() && System.currentTimeMillis() < end);
        assertTrue("analysis finished", analyze.isEnabled());
        idle();
    }

    /** Runs what the main looper has due, and what it posts within the next 200 ms. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The call list's row at that position of the page, laid out as on a tall screen. */
    static View row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(MainActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of an AlertDialog, the platform's or AppCompat's. */
    static void press(Dialog dialog, int which) {
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    /** Types each text into the dialog's fields, in order. */
    static void type(Dialog dialog, String... texts) {
        List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class);
        for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
        }
    }

    /** Answers the delete-PIN prompt that is showing now. */
    static void enterPin(String pin) {
        Dialog prompt = dialog();
        type(prompt, pin);
        press(prompt, AlertDialog.BUTTON_POSITIVE);
    }

    /** The list in a dialog's own layout. */
    static ListView list(Dialog dialog) {
        return views(dialog.getWindow().getDecorView(), ListView.class).get(0);
    }

    /** The rows that the list in a dialog's own layout shows. */
    static List<String> rows(Dialog dialog) {
        ListAdapter adapter = list(dialog).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /** The button of a dialog's own layout whose text holds the given words. */
    static Button button(Dialog dialog, String text) {
        for (Button button : views(dialog.getWindow().getDecorView(), Button.class)) {
            if (button.getText().toString().contains(text)) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** The text that the last started chooser shares. */
    static String sharedText(MainActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertTrue(Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }
}
