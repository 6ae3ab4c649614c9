/*
 * Stores free-text call notes as string entries in a private SharedPreferences file, keyed by
 * callId strings such as those built by generateCallKey.
 */
package com.pelnorix.callloganalyzer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class NotesManager {
    private static final String PREFS_NAME = "call_notes";
    private SharedPreferences sharedPreferences;
    
    public NotesManager(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    
    public void saveNote(String callId, String note) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A null or whitespace-only note deletes the key instead of storing blank text; otherwise
        // the note is stored untrimmed.
        if (note == null || note.trim().isEmpty()) {
            editor.remove(callId);
        } else {
            editor.putString(callId, note);
        }
        editor.apply();
    }
    
    public String getNote(String callId) {
        // A missing key yields an empty string rather than null.
        return sharedPreferences.getString(callId, "");
    }
    
    public Map<String, String> getAllNotes() {
        Map<String, String> notes = new HashMap<>();
        Map<String, ?> allEntries = sharedPreferences.getAll();
        
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            // Entries of any other value type in the same file are skipped.
            if (entry.getValue() instanceof String) {
                notes.put(entry.getKey(), (String) entry.getValue());
            }
        }
        
        return notes;
    }
    
    public static String generateCallKey(String number, long date) {
        // Create a key based on phone number and call date
        return number + "_" + date;
    }
}
