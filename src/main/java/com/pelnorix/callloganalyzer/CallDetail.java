/*
 * Holds one call-log entry: number, name, call type code, raw timestamp, duration and a
 * preformatted date string, plus an editable note. The note is kept non-null: both constructors,
 * the setter and the getter each turn null into an empty string, so callers can append or compare
 * it without a null check.
 */
package com.pelnorix.callloganalyzer;

import android.provider.CallLog;

public class CallDetail {
    private int callType;
    private long date;
    private long duration;
    private String formattedDate;
    private String name;
    private String note;
    private String phoneNumber;

    public CallDetail(String phoneNumber, String name, int callType, long date, long duration, String formattedDate) {
        this.phoneNumber = phoneNumber;
        this.name = name;
        this.callType = callType;
        // date is stored as given and formattedDate is not derived from it here, so the two
        // disagree if a caller passes mismatched values.
        this.date = date;
        this.duration = duration;
        this.formattedDate = formattedDate;
        this.note = "";
    }

    /**
     * When note is null, an empty string is stored, matching the default of the six-argument
     * constructor.
     */
    public CallDetail(String phoneNumber, String name, int callType, long date, long duration, String formattedDate, String note) {
        this.phoneNumber = phoneNumber;
        this.name = name;
        this.callType = callType;
        this.date = date;
        this.duration = duration;
        this.formattedDate = formattedDate;
        this.note = note == null ? "" : note;
    }

    /**
     * Returns the raw code that getCallTypeString compares against the CallLog.Calls type
     * constants.
     */
    public int getCallType() {
        return this.callType;
    }

    public String getCallTypeString() {
        // Incoming, outgoing and missed each get a label; any other value, including 0 or a
        // negative, gets the catch-all label.
        return callType != CallLog.Calls.INCOMING_TYPE ? callType != CallLog.Calls.OUTGOING_TYPE
                ? callType != CallLog.Calls.MISSED_TYPE ? "לא ידוע" : "לא נענתה" : "יוצאת" : "נכנסת";
    }

    public long getDate() {
        return this.date;
    }

    public long getDuration() {
        return this.duration;
    }

    public String getFormattedDate() {
        return this.formattedDate;
    }

    public String getName() {
        return this.name;
    }

    public String getNote() {
        return note == null ? "" : note;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setNote(String note) {
        this.note = note == null ? "" : note;
    }
}
