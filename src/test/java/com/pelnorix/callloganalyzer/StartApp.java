package com.pelnorix.callloganalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (see README): Robolectric, the host here, starts MainActivity as the launcher
 * does, with the call-log stand-in registered, and this prints the dialogs that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        App.callLog();
        Robolectric.buildActivity(MainActivity.class).setup();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            AlertDialog shown = (AlertDialog) dialog;
            System.out.println(shadowOf(shown).getTitle() + "\n" + shadowOf(shown).getMessage() + "\n");
        }
    }
}
