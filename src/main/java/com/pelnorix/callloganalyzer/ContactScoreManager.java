/*
 * Keeps a set of tracked contacts in a private SharedPreferences file, each stored as a
 * number|name string. addContact and removeContact read a copy of the stored set, change it and
 * write it back, and getTrackedContacts splits each entry back into a ContactInfo. Every call
 * reads the preferences afresh, so separate instances see each other's changes. ContactScore is an
 * independent counter of answered and unanswered calls with an answer rate.
 */
package com.pelnorix.callloganalyzer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactScoreManager {
    private static final String PREFS_NAME = "contact_scores";
    private static final String KEY_TRACKED_CONTACTS = "tracked_contacts";
    private SharedPreferences sharedPreferences;

    public ContactScoreManager(Context context) {
        this.sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A blank number is ignored and a blank name falls back to the number; because the name is
     * part of the entry, adding 123 as Home and then as Work keeps both entries, and
     * removeContact("123") later drops both.
     */
    public void addContact(String phoneNumber, String name) {
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            return;
        }
        
        // אם name ריק, נשתמש במספר
        String displayName = (name == null || name.trim().isEmpty()) ? phoneNumber : name;
        
        Set<String> trackedContacts = getTrackedContactsSet();
        String contactKey = phoneNumber + "|" + displayName;
        trackedContacts.add(contactKey);
        saveTrackedContacts(trackedContacts);
    }

    public void removeContact(String phoneNumber) {
        Set<String> trackedContacts = getTrackedContactsSet();
        Set<String> toRemove = new HashSet<>();
        
        for (String contact : trackedContacts) {
            if (contact.startsWith(phoneNumber + "|")) {
                toRemove.add(contact);
            }
        }
        
        trackedContacts.removeAll(toRemove);
        saveTrackedContacts(trackedContacts);
    }

    public List<ContactInfo> getTrackedContacts() {
        Set<String> trackedContacts = getTrackedContactsSet();
        List<ContactInfo> contacts = new ArrayList<>();
        
        for (String contactKey : trackedContacts) {
            // Limit 2 splits only at the first bar, so a name containing a bar is kept whole;
            // results follow HashSet iteration order, not insertion order.
            String[] parts = contactKey.split("\\|", 2);
            if (parts.length == 2) {
                contacts.add(new ContactInfo(parts[0], parts[1]));
            } else if (parts.length == 1) {
                // Without a name part, use the number as name
                contacts.add(new ContactInfo(parts[0], parts[0]));
            }
        }
        
        return contacts;
    }

    private Set<String> getTrackedContactsSet() {
        // Copy, since the set returned by SharedPreferences must not be modified
        return new HashSet<>(sharedPreferences.getStringSet(KEY_TRACKED_CONTACTS, new HashSet<>()));
    }

    private void saveTrackedContacts(Set<String> contacts) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet(KEY_TRACKED_CONTACTS, contacts);
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the next getTrackedContactsSet already sees the change.
        editor.apply();
    }

    /**
     * Uses the same number-plus-bar prefix as removeContact, so any stored name under that number
     * counts.
     */
    public boolean isTracked(String phoneNumber) {
        Set<String> trackedContacts = getTrackedContactsSet();
        for (String contact : trackedContacts) {
            if (contact.startsWith(phoneNumber + "|")) {
                return true;
            }
        }
        return false;
    }

    public static class ContactScore {
        private String phoneNumber;
        private String name;
        private int answeredCount;
        private int notAnsweredCount;
        private int totalCalls;

        public ContactScore(String phoneNumber, String name) {
            this.phoneNumber = phoneNumber;
            this.name = name;
            this.answeredCount = 0;
            this.notAnsweredCount = 0;
            this.totalCalls = 0;
        }

        /**
         * Returns a percentage from 0 to 100: 3 answered out of 4 calls gives 75.0, and no calls
         * gives 0 instead of dividing by zero.
         */
        public double getAnswerRate() {
            if (totalCalls == 0) return 0;
            return (double) answeredCount / totalCalls * 100;
        }

        public int getAnsweredCount() {
            return answeredCount;
        }

        public String getName() {
            return name;
        }

        public int getNotAnsweredCount() {
            return notAnsweredCount;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public int getTotalCalls() {
            return totalCalls;
        }

        /**
         * Both increment methods also bump totalCalls, so totalCalls always equals answeredCount
         * plus notAnsweredCount.
         */
        public void incrementAnswered() {
            answeredCount++;
            totalCalls++;
        }

        public void incrementNotAnswered() {
            notAnsweredCount++;
            totalCalls++;
        }
    }

    public static class ContactInfo {
        private String phoneNumber;
        private String name;

        public ContactInfo(String phoneNumber, String name) {
            this.phoneNumber = phoneNumber;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }
    }
}
