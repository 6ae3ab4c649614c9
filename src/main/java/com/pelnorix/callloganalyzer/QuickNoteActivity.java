/*
 * Shows a dialog over the lock screen where the user types a note about a call; the activity sets
 * no layout of its own and only hosts that dialog. onCreate sets window flags, reads the
 * phone_number extra with a fallback label, creates the note managers and builds the dialog. Both
 * save buttons pass the same prefixed text to ShiftNotesManager, and every button and the cancel
 * path call finish so the activity closes together with the dialog.
 */
package com.pelnorix.callloganalyzer;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class QuickNoteActivity extends Activity {
    
    private String phoneNumber;
    private NotesManager notesManager;
    private ShiftNotesManager shiftNotesManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Show over the lock screen, turn the screen on and keep it on
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The first argument is the flag values and the second the mask, so exactly these four
        // bits are set: show over the lock screen, wake the screen, dismiss a non-secure keyguard,
        // and keep the screen on while the dialog is open.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        
        // Get phone number from intent
        phoneNumber = getIntent().getStringExtra("phone_number");
        // A missing or empty extra is replaced by a fixed label, so the displayed and saved text
        // always has something after the number prefix.
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            phoneNumber = "לא ידוע";
        }
        
        notesManager = new NotesManager(this);
        shiftNotesManager = new ShiftNotesManager(this);
        
        showQuickNoteDialog();
    }
    
    private void showQuickNoteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setTitle("📞 שיחה נכנסת - הוסף הערה");
        
        // Create layout for dialog
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding values are raw pixels, not density-independent units.
        layout.setPadding(50, 40, 50, 10);
        
        // Phone number display
        TextView phoneText = new TextView(this);
        phoneText.setText("מספר: " + phoneNumber);
        phoneText.setTextSize(16);
        phoneText.setPadding(0, 0, 0, 20);
        
        // Date and time display
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        TextView dateText = new TextView(this);
        dateText.setText("זמן: " + dateFormat.format(new Date()));
        dateText.setTextSize(14);
        dateText.setTextColor(0xFF666666);
        dateText.setPadding(0, 0, 0, 20);
        
        // Note input field
        EditText noteInput = new EditText(this);
        noteInput.setHint("הקלד הערה על השיחה...");
        noteInput.setMinLines(4);
        noteInput.setMaxLines(6);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        noteInput.setLayoutParams(inputParams);
        
        // Add views to layout
        layout.addView(phoneText);
        layout.addView(dateText);
        layout.addView(noteInput);
        
        builder.setView(layout);
        
        // Set buttons
        builder.setPositiveButton("שמור הערה", (dialog, which) -> {
            // If the trimmed input is empty, nothing is saved and no toast appears, but the
            // activity still finishes.
            String note = noteInput.getText().toString().trim();
            if (!note.isEmpty()) {
                // Save to shift notes
                shiftNotesManager.saveShiftNote("שיחה מ-" + phoneNumber + ": " + note);
                Toast.makeText(this, "הערה נשמרה", Toast.LENGTH_SHORT).show();
            }
            finish();
        });
        
        // Saves exactly like the positive button and differs only in its toast text.
        builder.setNeutralButton("הוסף להערות משמרת", (dialog, which) -> {
            String note = noteInput.getText().toString().trim();
            if (!note.isEmpty()) {
                // Add to shift notes
                shiftNotesManager.saveShiftNote("שיחה מ-" + phoneNumber + ": " + note);
                Toast.makeText(this, "הערה נוספה להערות משמרת", Toast.LENGTH_SHORT).show();
            }
            finish();
        });
        
        builder.setNegativeButton("ביטול", (dialog, which) -> {
            finish();
        });
        
        // Pressing back or tapping outside cancels the dialog; finishing here keeps an empty
        // activity from staying on screen.
        builder.setOnCancelListener(dialog -> {
            finish();
        });
        
        AlertDialog dialog = builder.create();
        
        // Show the dialog as an overlay window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Overlay window types need the draw-over-other-apps permission; Android 8 and later
            // require TYPE_APPLICATION_OVERLAY, while older versions use TYPE_SYSTEM_ALERT.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        
        dialog.show();
    }
    
    /**
     * Pausing adds nothing beyond the default handling, so the dialog stays until a button or
     * cancel closes it.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }
}
