/*
 * Stores three separate text lists (shift notes, shift rules and shift links) and turns each into
 * a numbered text block. Saves and deletes read the stored JSON array into a fresh ArrayList with
 * getList, change that copy and write the whole array back with saveList. Clears skip the read and
 * write an empty array. Saves put the current minute in front of the text. Deletes take an index
 * into the list as it was last read, and each AsText method reads the list again on every call.
 */
package com.pelnorix.callloganalyzer;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the shift notes, rules and links in a private preferences file, each list as a JSON array
 * string, oldest entry first. Every entry is stored as "dd/MM/yyyy HH:mm: text"; a link's text is
 * "label | url".
 */
public class ShiftNotesManager {
    /**
     * The file name and the notes key are the same string. They do not clash, because one names
     * the preferences file and the other a key inside it.
     */
    private static final String PREFS_NAME = "shift_notes";
    private static final String KEY_NOTES = "shift_notes";
    private static final String KEY_RULES = "shift_rules";
    private static final String KEY_LINKS = "shift_links";
    private SharedPreferences sharedPreferences;

    /**
     * getSharedPreferences returns the same file for the same name, so separate instances, such as
     * one made in a test and one inside an activity, see each other's writes.
     */
    public ShiftNotesManager(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public List<String> getShiftNotes() {
        return getList(KEY_NOTES);
    }

    public List<String> getShiftRules() {
        return getList(KEY_RULES);
    }

    public List<String> getShiftLinks() {
        return getList(KEY_LINKS);
    }

    public void saveShiftNote(String note) {
        addEntry(KEY_NOTES, note);
    }

    public void saveShiftRule(String rule) {
        addEntry(KEY_RULES, rule);
    }

    /**
     * An empty label still keeps the separator: ("", "example.org") is stored as " | example.org"
     * after the timestamp.
     */
    public void saveShiftLink(String label, String url) {
        addEntry(KEY_LINKS, label + " | " + url);
    }

    /**
     * position indexes the list as the matching getter returns it, with 0 as the oldest entry.
     * Outside 0..size-1, ArrayList.remove throws IndexOutOfBoundsException and nothing is written.
     */
    public void deleteShiftNote(int position) {
        deleteEntry(KEY_NOTES, position);
    }

    public void deleteShiftRule(int position) {
        deleteEntry(KEY_RULES, position);
    }

    public void deleteShiftLink(int position) {
        deleteEntry(KEY_LINKS, position);
    }

    /**
     * Writes an empty array instead of removing the key; getList reads both cases as an empty
     * list.
     */
    public void clearShiftNotes() {
        saveList(KEY_NOTES, new ArrayList<>());
    }

    public void clearShiftRules() {
        saveList(KEY_RULES, new ArrayList<>());
    }

    public void clearShiftLinks() {
        saveList(KEY_LINKS, new ArrayList<>());
    }

    public String getShiftNotesAsText() {
        return asText("הערות משמרת:", getShiftNotes());
    }

    public String getShiftRulesAsText() {
        return asText("חוקי משמרת:", getShiftRules());
    }

    public String getShiftLinksAsText() {
        return asText("לינקים:", getShiftLinks());
    }

    /**
     * Returns a new list on every call, so callers may change it freely.
     */
    private List<String> getList(String key) {
        List<String> entries = new ArrayList<>();
        try {
            // A missing key defaults to "[]", which gives an empty list. If parsing fails, the
            // exception is printed and the entries read before the failure are returned.
            JSONArray array = new JSONArray(sharedPreferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                entries.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entries;
    }

    private void saveList(String key, List<String> entries) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, new JSONArray(entries).toString());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getList right after a save already sees the change.
        editor.apply();
    }

    private void addEntry(String key, String text) {
        // Minute precision only: two entries saved in the same minute get the same prefix, with
        // day, month and year before the time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        List<String> entries = getList(key);
        // Appending at the end keeps the list oldest first, so the asText numbering and the delete
        // positions both count from the oldest entry.
        entries.add(dateFormat.format(new Date()) + ": " + text);
        saveList(key, entries);
    }

    private void deleteEntry(String key, int position) {
        List<String> entries = getList(key);
        // position is an int, so this calls remove(int index), not remove(Object).
        entries.remove(position);
        saveList(key, entries);
    }

    /**
     * For example, two notes give the heading line, then "1. ..." and "2. ...", one a line. No
     * entries give "".
     */
    private String asText(String heading, List<String> entries) {
        if (entries.isEmpty()) {
            return "";
        }
        StringBuilder text = new StringBuilder(heading).append("\n");
        for (int i = 0; i < entries.size(); i++) {
            // Numbering starts at 1, so the entry at list position i is shown as i + 1. The third
            // shown line is deleted with position 2.
            text.append(i + 1).append(". ").append(entries.get(i)).append("\n");
        }
        return text.toString();
    }
}
