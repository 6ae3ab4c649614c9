/*
 * Shows a list of call records in a RecyclerView, filling each row with name, number, type, date
 * and duration and attaching a per-call note stored through NotesManager. setCallList copies the
 * incoming list and rebinds everything; onBindViewHolder hands each entry to CallViewHolder.bind,
 * which looks up the note under a key built from the number and call date and wires the edit and
 * share buttons. Saving from the note dialog writes through NotesManager, updates the CallDetail
 * in place, refreshes its row and, about 100 ms later, calls the registered OnNoteUpdatedListener.
 * Deleting a note first passes a PIN dialog and then follows the same refresh path. Because
 * CallViewHolder is an inner class, every holder shares the adapter's list, notes store and
 * listener.
 */
package com.pelnorix.callloganalyzer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CallDetailAdapter extends RecyclerView.Adapter<CallDetailAdapter.CallViewHolder> {
    /**
     * Never null: setCallList replaces it with a fresh copy or an empty list, so later changes to
     * the caller's own list do not reach the adapter until setCallList is called again.
     */
    private List<CallDetail> callList = new ArrayList<>();
    /**
     * Built once from the constructor's context; every holder reads and writes notes through this
     * single instance.
     */
    private NotesManager notesManager;
    /**
     * Optional; while null, saving or deleting a note refreshes the row but notifies no one else.
     */
    private OnNoteUpdatedListener noteUpdatedListener;

    /**
     * Fired on the main looper about 100 ms after a note is saved or deleted and its row refresh
     * has been queued.
     */
    public interface OnNoteUpdatedListener {
        void onNoteUpdated();
    }

    /**
     * The context is only used to build the NotesManager and is not kept by the adapter.
     */
    public CallDetailAdapter(Context context) {
        this.notesManager = new NotesManager(context);
    }

    @NonNull
    @Override
    public CallViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the layout's params are resolved against it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_call_detail, parent, false);
        return new CallViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CallViewHolder holder, int position) {
        // An out-of-range position or a null entry skips bind, leaving the holder with whatever it
        // showed before; exceptions from bind are logged and not rethrown.
        try {
            if (position >= 0 && position < callList.size()) {
                CallDetail call = callList.get(position);
                if (call != null) {
                    holder.bind(call);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return callList.size();
    }

    /**
     * Takes a copy: if a caller passes a list of 3 calls and then clears it, the adapter still
     * shows 3 rows; null becomes an empty list, and notifyDataSetChanged rebinds all visible rows.
     */
    public void setCallList(List<CallDetail> callList) {
        try {
            // יצירת עותק של הרשימה כדי למנוע בעיות
            if (callList == null) {
                this.callList = new ArrayList<>();
            } else {
                this.callList = new ArrayList<>(callList);
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            // If copying or notifying throws, the adapter falls back to an empty list without
            // issuing another notify.
            this.callList = new ArrayList<>();
        }
    }
    
    public void setNoteUpdatedListener(OnNoteUpdatedListener listener) {
        this.noteUpdatedListener = listener;
    }

    /**
     * Non-static so click handlers can reach callList, notesManager, noteUpdatedListener and the
     * adapter's notify methods.
     */
    class CallViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private TextView tvNumber;
        private TextView tvType;
        private TextView tvDate;
        private TextView tvDuration;
        private TextView tvNote;
        private ImageButton btnEditNote;
        private ImageButton btnShareCall;
        /**
         * Taken from the item view; used for dialogs, toasts, launching the share chooser and
         * reading preferences.
         */
        private Context context;

        /**
         * Any of these lookups can return null if the layout lacks the id, which is why bind
         * checks each view before use.
         */
        CallViewHolder(@NonNull View itemView) {
            super(itemView);
            context = itemView.getContext();
            tvName = itemView.findViewById(R.id.tvCallName);
            tvNumber = itemView.findViewById(R.id.tvCallNumber);
            tvType = itemView.findViewById(R.id.tvCallType);
            tvDate = itemView.findViewById(R.id.tvCallDate);
            tvDuration = itemView.findViewById(R.id.tvCallDuration);
            tvNote = itemView.findViewById(R.id.tvCallNote);
            btnEditNote = itemView.findViewById(R.id.btnEditNote);
            btnShareCall = itemView.findViewById(R.id.btnShareCall);
        }

        /**
         * Sets each view independently, so a missing view only skips its own field; a null or
         * empty name and a null number get placeholder text, while an empty number is shown as is.
         */
        void bind(CallDetail call) {
            if (call == null) return;
            
            try {
                String name = call.getName();
                String phoneNumber = call.getPhoneNumber();
                
                // הגנה נגד null
                if (name == null || name.isEmpty()) {
                    name = "לא ידוע";
                }
                if (tvName != null) {
                    tvName.setText(name);
                }
                
                // The substituted placeholder, not null, is what goes into generateCallKey below.
                if (phoneNumber == null) {
                    phoneNumber = "לא ידוע";
                }
                if (tvNumber != null) {
                    tvNumber.setText(phoneNumber);
                }
                
                if (tvType != null) {
                    tvType.setText(call.getCallTypeString());
                }
                if (tvDate != null) {
                    tvDate.setText(call.getFormattedDate());
                }
                
                if (tvDuration != null) {
                    tvDuration.setText(formatDuration(call.getDuration()));
                }

                // טיפול בהערה - עטוף ב-try-catch כדי למנוע crash
                try {
                    // The dialog and the delete path reuse this same key, so changing how it is
                    // built here changes where notes are both read and written.
                    final String callKey = NotesManager.generateCallKey(phoneNumber, call.getDate());
                    final String note = notesManager.getNote(callKey);
                    // Caches the stored note on the CallDetail so showNoteDialog and shareCall
                    // read the current value without another lookup.
                    call.setNote(note);

                    // הצג את ההערה אם היא קיימת
                    if (!TextUtils.isEmpty(note) && tvNote != null) {
                        tvNote.setText("📝 " + note);
                        tvNote.setVisibility(View.VISIBLE);
                    } else {
                        if (tvNote != null) {
                            tvNote.setVisibility(View.GONE);
                        }
                    }

                    // הגדר את לחצן העריכה
                    if (btnEditNote != null) {
                        // Listeners are replaced on every bind so a recycled holder's buttons act
                        // on the newly bound call and key rather than values captured for an
                        // earlier row.
                        btnEditNote.setOnClickListener(null);
                        btnEditNote.setOnClickListener(v -> {
                            try {
                                showNoteDialog(call, callKey);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                    
                    // הגדר את לחצן השיתוף
                    if (btnShareCall != null) {
                        btnShareCall.setOnClickListener(null);
                        btnShareCall.setOnClickListener(v -> {
                            try {
                                shareCall(call);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }

                } catch (Exception e) {
                    // If the note lookup or button wiring fails, the call fields already set stay
                    // visible and only the note view is hidden.
                    e.printStackTrace();
                    // אם יש בעיה עם ההערות, נמשיך בלי הערות
                    if (tvNote != null) {
                        tvNote.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds a dialog prefilled with the call's cached note; Save stores the trimmed text
         * under callKey, Delete opens the PIN check, and Cancel just closes.
         */
        private void showNoteDialog(CallDetail call, String callKey) {
            try {
                if (call == null || context == null) {
                    return;
                }
                
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("הוסף הערה לשיחה");
                
                String phoneNumber = call.getPhoneNumber();
                if (phoneNumber == null) {
                    phoneNumber = "לא ידוע";
                }
                builder.setMessage("טלפון: " + phoneNumber + "\nתאריך: " + call.getFormattedDate());

                final EditText input = new EditText(context);
                input.setHint("הקלד הערה...");
                String currentNote = call.getNote();
                if (currentNote != null) {
                    input.setText(currentNote);
                }
                input.setMinLines(3);
                input.setMaxLines(5);
                builder.setView(input);

                builder.setPositiveButton("שמור", (dialog, which) -> {
                    try {
                        // Whitespace-only input is trimmed to an empty string before being saved.
                        String noteText = "";
                        if (input.getText() != null) {
                            noteText = input.getText().toString().trim();
                        }
                        
                        notesManager.saveNote(callKey, noteText);
                        // indexOf below relies on this being the same CallDetail object held in
                        // callList, which bind ensures by receiving it from the list.
                        call.setNote(noteText);
                        
                        // רענון ב-UI thread
                        if (context instanceof android.app.Activity) {
                            ((android.app.Activity) context).runOnUiThread(() -> {
                                try {
                                    // מציאת המיקום ברשימה
                                    int callIndex = callList.indexOf(call);
                                    // If the object is no longer in callList, for example because
                                    // setCallList replaced the list while the dialog was open, the
                                    // whole list is refreshed instead of one row.
                                    if (callIndex >= 0 && callIndex < callList.size()) {
                                        // עדכון מקומי
                                        notifyItemChanged(callIndex);
                                    } else {
                                        notifyDataSetChanged();
                                    }
                                    Toast.makeText(context, "הערה נשמרה", Toast.LENGTH_SHORT).show();
                                    
                                    // עדכון מסך הראשי אם יש listener
                                    if (noteUpdatedListener != null) {
                                        // Posting with a delay runs the listener after the row
                                        // refresh and toast already queued on the main thread.
                                        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                                        handler.postDelayed(() -> {
                                            try {
                                                noteUpdatedListener.onNoteUpdated();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }, 100);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, "שגיאה בעדכון התצוגה", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // אם לא Activity, נעדכן ישירות
                            call.setNote(noteText);
                            notifyDataSetChanged();
                            Toast.makeText(context, "הערה נשמרה", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "שגיאה בשמירת הערה", Toast.LENGTH_SHORT).show();
                    }
                });
                
                // The neutral button gets a null listener here and its real one in the
                // OnShowListener, so tapping it does not auto-dismiss the note dialog; getButton
                // only returns the button once the dialog is shown.
                builder.setNeutralButton("מחק", null);
                builder.setNegativeButton("ביטול", (dialog, which) -> dialog.cancel());
                AlertDialog dialog = builder.create();
                
                // הגדר את כפתור המחיקה עם דיאלוג אימות PIN
                dialog.setOnShowListener(dialogInterface -> {
                    android.widget.Button deleteBtn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    deleteBtn.setOnClickListener(v -> {
                        verifyDeletePinAndDelete(callKey, call, dialog);
                    });
                });

                try {
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "שגיאה בפתיחת חלון", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (context != null) {
                    Toast.makeText(context, "שגיאה: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
        
        /**
         * Builds a plain-text summary of the call, adding the note line only when the cached note
         * is not blank, and opens a share chooser.
         */
        private void shareCall(CallDetail call) {
            try {
                if (call == null || context == null) {
                    return;
                }
                
                String name = call.getName();
                if (name == null || name.isEmpty()) {
                    name = "לא ידוע";
                }
                
                String phoneNumber = call.getPhoneNumber();
                if (phoneNumber == null) {
                    phoneNumber = "לא ידוע";
                }
                
                String callType = call.getCallTypeString();
                String duration = formatDuration(call.getDuration());
                String note = call.getNote();
                
                // יצירת טקסט לשיתוף
                StringBuilder shareText = new StringBuilder();
                shareText.append("📞 פרטי שיחה\n");
                shareText.append("━━━━━━━━━━━━━━━━━━━━\n");
                shareText.append("שם: ").append(name).append("\n");
                shareText.append("טלפון: ").append(phoneNumber).append("\n");
                shareText.append("סוג: ").append(callType).append("\n");
                shareText.append("תאריך: ").append(call.getFormattedDate()).append("\n");
                shareText.append("משך: ").append(duration).append("\n");
                
                if (note != null && !note.trim().isEmpty()) {
                    shareText.append("📝 הערה: ").append(note).append("\n");
                }
                
                shareText.append("━━━━━━━━━━━━━━━━━━━━");
                
                // יצירת Intent לשיתוף
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "פרטי שיחה");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                
                // העדפה ל-WhatsApp
                Intent whatsappIntent = null;
                try {
                    whatsappIntent = new Intent(Intent.ACTION_SEND);
                    whatsappIntent.setType("text/plain");
                    whatsappIntent.setPackage("com.whatsapp");
                    whatsappIntent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
                    whatsappIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } catch (Exception e) {
                }
                
                // יצירת chooser עם אפשרויות
                Intent chooser = Intent.createChooser(shareIntent, "שתף דרך");
                // NEW_TASK lets startActivity succeed even when context is not an Activity.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                
                // הוספת WhatsApp כאפשרות ראשונה
                if (whatsappIntent != null) {
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{whatsappIntent});
                }
                
                try {
                    context.startActivity(chooser);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "לא נמצאה אפליקציה לשיתוף", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "שגיאה בשיתוף: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (context != null) {
                    Toast.makeText(context, "שגיאה בשיתוף", Toast.LENGTH_SHORT).show();
                }
            }
        }
        
        /**
         * The OK button's listener is installed in the OnShowListener so a wrong PIN keeps the
         * dialog open and shows a toast; only an exact, case-sensitive, untrimmed match dismisses
         * both dialogs and deletes the note.
         */
        private void verifyDeletePinAndDelete(String callKey, CallDetail call, AlertDialog parentDialog) {
            // יצירת דיאלוג לאימות PIN
            android.widget.EditText pinInput = new android.widget.EditText(context);
            // Text class allows non-digit characters; the password variation masks what is typed.
            pinInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | 
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            pinInput.setHint("הזן קוד PIN");
            
            AlertDialog.Builder pinBuilder = new AlertDialog.Builder(context);
            pinBuilder.setTitle("אימות מחיקה");
            pinBuilder.setMessage("הזן קוד PIN למחיקת ההערה:");
            pinBuilder.setView(pinInput);
            pinBuilder.setPositiveButton("אישור", null);
            pinBuilder.setNegativeButton("ביטול", null);
            
            AlertDialog pinDialog = pinBuilder.create();
            pinDialog.setOnShowListener(dialog -> {
                android.widget.Button okButton = pinDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(v -> {
                    String enteredPin = pinInput.getText().toString();
                    String correctPin = getDeletePin();
                    
                    if (correctPin.equals(enteredPin)) {
                        // PIN נכון - מחק את ההערה
                        pinDialog.dismiss();
                        parentDialog.dismiss();
                        performDeleteNote(callKey, call);
                    } else {
                        Toast.makeText(context, "קוד PIN שגוי", Toast.LENGTH_SHORT).show();
                    }
                });
            });
            
            pinDialog.show();
        }
        
        /**
         * Deletes by saving an empty string under the key, which bind treats as no note and hides
         * the note view; the refresh and listener steps mirror the save path.
         */
        private void performDeleteNote(String callKey, CallDetail call) {
            try {
                // מחיקת ההערה
                notesManager.saveNote(callKey, "");
                call.setNote("");
                
                // רענון ב-UI thread
                if (context instanceof android.app.Activity) {
                    ((android.app.Activity) context).runOnUiThread(() -> {
                        try {
                            // מציאת המיקום ברשימה
                            int callIndex = callList.indexOf(call);
                            if (callIndex >= 0 && callIndex < callList.size()) {
                                // עדכון מקומי
                                notifyItemChanged(callIndex);
                            } else {
                                notifyDataSetChanged();
                            }
                            Toast.makeText(context, "הערה נמחקה", Toast.LENGTH_SHORT).show();
                            
                            // עדכון מסך הראשי אם יש listener
                            if (noteUpdatedListener != null) {
                                android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                                handler.postDelayed(() -> {
                                    try {
                                        noteUpdatedListener.onNoteUpdated();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }, 100);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "שגיאה בעדכון התצוגה", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // אם לא Activity, נעדכן ישירות
                    call.setNote("");
                    notifyDataSetChanged();
                    Toast.makeText(context, "הערה נמחקה", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "שגיאה במחיקת הערה", Toast.LENGTH_SHORT).show();
            }
        }
        
        /**
         * Reads delete_pin from the app_settings preferences; a missing or empty value falls back
         * to the built-in default defined below.
         */
        private String getDeletePin() {
            android.content.SharedPreferences prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
            // קוד ברירת מחדל כשלא הוגדר קוד בהגדרות
            String defaultPin = "4231$";
            String pin = prefs.getString("delete_pin", null);
            if (pin == null || pin.isEmpty()) {
                return defaultPin;
            }
            return pin;
        }

        /**
         * Drops leading zero units: 3725 gives 1h 2m 5s, 65 gives 1m 5s, 5 gives 5s; once hours
         * are present minutes always show, so 3605 gives 1h 0m 5s.
         */
        private String formatDuration(long seconds) {
            long hours = seconds / 3600;
            long minutes = (seconds % 3600) / 60;
            long secs = seconds % 60;

            if (hours > 0) {
                return String.format(Locale.getDefault(), "%dh %dm %ds", hours, minutes, secs);
            } else if (minutes > 0) {
                return String.format(Locale.getDefault(), "%dm %ds", minutes, secs);
            } else {
                return String.format(Locale.getDefault(), "%ds", secs);
            }
        }
    }
}
