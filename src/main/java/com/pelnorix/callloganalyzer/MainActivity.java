/*
 * Reads the device call log on a background thread, then filters, counts and pages the calls for
 * display, and builds text reports that go out through the system share sheet. The activity swaps
 * between two layouts, a menu of cards and an analysis screen: isMenuMode records which one is
 * shown, and the analysis view fields are filled only by initMainViews. allCalls holds every
 * loaded call and is also the lock shared by the loader, the filter pass, the report and contact
 * scoring, while filteredCalls and the six totals hold the result of the latest filter pass.
 * Deleting shift notes, rules, links or data, and changing the PIN, first pass a PIN prompt
 * checked against the app_settings preferences. Start-up runs the PIN check, then the permission
 * request, and a layout is inflated only once the permissions are held.
 */
package com.pelnorix.callloganalyzer;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    // UI Components
    private TextView tvIncomingCalls, tvOutgoingCalls, tvMissedCalls;
    private TextView tvIncomingDuration, tvOutgoingDuration, tvMissedDuration;
    private TextView tvTopNumbers, tvPageInfo;
    private Button btnAnalyze, btnShare, btnShareSelected, btnShiftNotes, btnFilter24H, btnFilterWeek, btnFilterMonth, btnFilterAll, btnPrevious, btnNext;
    private SearchView searchView;
    private RecyclerView recyclerView;
    
    // Adapters and Data
    private CallDetailAdapter adapter;
    /**
     * Supplies the saved note for each call during analysis, looked up by a key built from the
     * number and the call time.
     */
    private NotesManager notesManager;
    /**
     * Backs the notes, rules and links lists. The menu counts and previews, the full report and
     * the three list dialogs all read from it.
     */
    private ShiftNotesManager shiftNotesManager;
    /**
     * Holds the tracked contacts that calculateContactScores matches against allCalls. The
     * delete-all action in settings replaces it with a new instance.
     */
    private ContactScoreManager contactScoreManager;
    /**
     * Returned by getDeletePin whenever no non-empty PIN is stored under PIN_PREF_KEY.
     */
    private static final String DEFAULT_PIN = "4231$";
    private static final String PIN_PREF_KEY = "delete_pin";
    /**
     * A separate flag from the PIN string. checkAndSetPin looks only at this flag, while
     * getDeletePin looks only at the string.
     */
    private static final String PIN_SET_KEY = "pin_set";
    
    // Statistics
    private int incomingCount = 0;
    /**
     * The six totals are reset and rebuilt by every filterAndDisplayCalls pass, then read by
     * updateUI, generateReport and shareResults. Durations are in seconds, as the call log stores
     * them.
     */
    private int outgoingCount = 0;
    private int missedCount = 0;
    private long incomingDuration = 0;
    private long outgoingDuration = 0;
    private long missedDuration = 0;
    
    // State
    private static final int PERMISSION_REQUEST_CODE = 100;
    /**
     * Page size of the analysis list. With 23 filtered calls, ceil(23 / 10.0) gives 3 pages, and
     * the last page holds calls 21 to 23.
     */
    private static final int ITEMS_PER_PAGE = 10;
    /**
     * Codes stored in currentFilter. getFilterTime maps each one to a maximum call age in
     * milliseconds, and FILTER_ALL maps to 0, meaning no time limit.
     */
    private static final int FILTER_ALL = 0;
    private static final int FILTER_24H = 1;
    private static final int FILTER_WEEK = 2;
    private static final int FILTER_MONTH = 3;
    private int currentFilter = FILTER_ALL;
    /**
     * Every call read by the last analysis, newest first. Its monitor guards each read and write,
     * including the ones from the loader thread, which is why the field is only cleared and
     * refilled and never reassigned.
     */
    private List<CallDetail> allCalls = new ArrayList<>();
    /**
     * The part of allCalls that passes the current time filter and search query, kept in allCalls
     * order. Pagination, the share-selection dialog and the visibility of the share-selected
     * button all read it.
     */
    private List<CallDetail> filteredCalls = new ArrayList<>();
    /**
     * Set by onDestroy and cleared again by onResume. isActivityValid combines it with isFinishing
     * to decide whether callbacks and the loader thread may still touch the UI.
     */
    private boolean isDestroyed = false;
    /**
     * Set on the UI thread before the loader thread starts, and cleared by the runOnUiThread
     * blocks that end each loader path. This stops a second analysis from starting while one is
     * running.
     */
    private boolean isAnalyzing = false;
    /**
     * Zero-based index into the pages of filteredCalls. A filter change or a search edit resets it
     * to 0, but a finished analysis keeps it.
     */
    private int currentPage = 0; // Track current page
    /**
     * Starts true, so the first inflated layout is the menu. Opening the analysis card sets it to
     * false, and the back button, the settings home button and the back-to-menu button set it to
     * true again.
     */
    private boolean isMenuMode = true; // Track if we're showing menu or analysis view

    /**
     * Both calls here may open a dialog, and neither blocks. On a first run without permissions,
     * the permission explanation therefore opens on top of the PIN setup dialog, and the layout is
     * set later by initializeApp.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize flags
        isDestroyed = false;

        // Initialize managers
        notesManager = new NotesManager(this);
        shiftNotesManager = new ShiftNotesManager(this);
        contactScoreManager = new ContactScoreManager(this);
        
        // Check if PIN is set, if not, set the default
        checkAndSetPin();
        
        // Request all required permissions
        requestAllPermissions();
    }
    
    /**
     * Only the boolean flag decides. A first run has no flag, so the setup dialog opens in its
     * form that cannot be cancelled.
     */
    private void checkAndSetPin() {
        SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        boolean isPinSet = prefs.getBoolean(PIN_SET_KEY, false);
        
        // If PIN is not set, show the setup dialog
        if (!isPinSet) {
            showSetPinDialog(true);
        }
    }
    
    /**
     * In initial mode the dialog has no cancel button and cannot be dismissed by back or by an
     * outside touch, so the user has to save a PIN. In change mode a cancel button is added and
     * the dialog can be dismissed.
     */
    private void showSetPinDialog(boolean isInitialSetup) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        
        if (isInitialSetup) {
            builder.setTitle("🔒 הגדרת קוד PIN");
            builder.setMessage("ברוכים הבאים! אנא הגדר קוד PIN למחיקת נתונים.\n\n" +
                             "קוד PIN זה יגן על הנתונים שלך מפני מחיקה בטעות.");
        } else {
            builder.setTitle("🔒 שנה קוד PIN");
            builder.setMessage("הזן קוד PIN חדש:");
        }
        
        // Create layout for PIN input
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);
        
        // PIN Input
        android.widget.EditText pinInput = new android.widget.EditText(this);
        // Text input with password masking, so the PIN may contain any characters, not only
        // digits.
        pinInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinInput.setHint("הזן קוד PIN");
        pinInput.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(pinInput);
        
        // Confirm PIN Input
        android.widget.EditText confirmPinInput = new android.widget.EditText(this);
        confirmPinInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPinInput.setHint("אשר קוד PIN");
        confirmPinInput.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        
        // Spacer
        android.widget.TextView spacer1 = new android.widget.TextView(this);
        // Empty view, 20 pixels high, that separates the two fields. The confirm field is added
        // after it so that it sits below.
        spacer1.setText("");
        spacer1.setHeight(20);
        layout.addView(spacer1);
        
        layout.addView(confirmPinInput);
        
        builder.setView(layout);
        
        builder.setPositiveButton("שמור", null); // Will be set in OnShowListener
        if (!isInitialSetup) {
            builder.setNegativeButton("ביטול", null);
        }
        
        android.app.AlertDialog dialog = builder.create();
        // The default positive button would dismiss the dialog even when validation fails.
        // Replacing its click handler after show keeps the dialog open on an empty or mismatched
        // entry.
        dialog.setOnShowListener(dialogInterface -> {
            Button positiveButton = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view -> {
                String pin = pinInput.getText().toString();
                String confirmPin = confirmPinInput.getText().toString();
                
                if (pin.isEmpty()) {
                    Toast.makeText(MainActivity.this, "אנא הזן קוד PIN", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // The comparison is exact: '1234' against '1243' fails here, the dialog stays open
                // and both fields keep what was typed.
                if (!pin.equals(confirmPin)) {
                    Toast.makeText(MainActivity.this, "קודי ה-PIN לא תואמים", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // Save PIN
                SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
                android.content.SharedPreferences.Editor editor = prefs.edit();
                editor.putString(PIN_PREF_KEY, pin);
                editor.putBoolean(PIN_SET_KEY, true);
                // apply writes to disk asynchronously but updates the in-memory preferences at
                // once, so the next getDeletePin call in this process already sees the new PIN.
                editor.apply();
                
                dialog.dismiss();
                Toast.makeText(MainActivity.this, "קוד PIN נשמר בהצלחה", Toast.LENGTH_SHORT).show();
            });
        });
        
        dialog.setCancelable(!isInitialSetup);
        dialog.show();
    }
    
    /**
     * Reads the stored PIN on every call. A missing or empty value falls back to DEFAULT_PIN, so a
     * PIN prompt always has a value to compare against.
     */
    private String getDeletePin() {
        SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        String pin = prefs.getString(PIN_PREF_KEY, null);
        // If no PIN is set, use default
        return (pin != null && !pin.isEmpty()) ? pin : DEFAULT_PIN;
    }

    /**
     * Collects only the permissions not yet granted. If both are held it goes straight to
     * initializeApp. Otherwise the system request runs only after the explanation dialog is
     * confirmed, and its outcome arrives in onRequestPermissionsResult under
     * PERMISSION_REQUEST_CODE.
     */
    private void requestAllPermissions() {
        String[] permissions = {
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE
        };

        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        if (!permissionsToRequest.isEmpty()) {
            // Show explanation dialog before requesting permissions
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle("הרשאות נדרשות");
            builder.setMessage("האפליקציה זקוקה להרשאות הבאות:\n\n" +
                    "• גישה ליומן שיחות - לניתוח השיחות\n" +
                    "• מצב טלפון - לזיהוי שיחות נכנסות\n\n" +
                    "אנא אשר את ההרשאות כדי להשתמש באפליקציה.");
            builder.setPositiveButton("אישור", (dialog, which) -> {
                ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), PERMISSION_REQUEST_CODE);
            });
            // The dialog cannot be cancelled, so the only way forward is the confirm button and
            // the system request that follows it.
            builder.setCancelable(false);
            builder.show();
        } else {
            // All permissions granted, initialize app
            initializeApp();
        }
    }

    /**
     * At start isMenuMode is true, so the menu is inflated. The analysis branch runs when a
     * permission result arrives after the user has already opened the analysis screen.
     * updateFilterButtons has to follow initMainViews, because it uses the filter buttons without
     * null checks.
     */
    private void initializeApp() {
        // Check if we should show menu or go directly to analysis
        if (isMenuMode) {
            setContentView(R.layout.activity_menu);
            initMenuViews();
        } else {
            setContentView(R.layout.activity_main);
        initMainViews();
        updateFilterButtons();
        checkPermission();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Each menu entry opens the same dialog as the matching menu card. Ids that are not handled
     * here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int id = item.getItemId();
        
        if (id == R.id.menu_shift_notes) {
            showShiftNotesDialog();
            return true;
        } else if (id == R.id.menu_shift_rules) {
            showShiftRulesDialog();
            return true;
        } else if (id == R.id.menu_shift_links) {
            showShiftLinksDialog();
            return true;
        } else if (id == R.id.menu_contact_scores) {
            showContactScoresDialog();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks the activity as gone, so runOnUiThread blocks still pending from the loader skip
        // their UI work.
        isDestroyed = true;
        // Clear adapter reference 
        if (adapter != null) {
            // Removes the note listener, so the adapter no longer calls back into this activity.
            adapter.setNoteUpdatedListener(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Activity is pausing but not being destroyed
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every resume, so isActivityValid turns true again after a pause. Only
        // onDestroy sets it.
        isDestroyed = false;
    }

    /**
     * Any exception thrown by isFinishing is treated as not valid.
     */
    private boolean isActivityValid() {
        try {
            return !isDestroyed && !isFinishing();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs each time the menu layout is set. Every card lookup is null-checked, so a card missing
     * from the layout is simply skipped.
     */
    private void initMenuViews() {
        // Update statistics
        updateMenuStats();

        // Setup card click listeners
        androidx.cardview.widget.CardView cardAnalyze = findViewById(R.id.cardAnalyze);
        androidx.cardview.widget.CardView cardShiftNotes = findViewById(R.id.cardShiftNotes);
        androidx.cardview.widget.CardView cardShiftRules = findViewById(R.id.cardShiftRules);
        androidx.cardview.widget.CardView cardLinks = findViewById(R.id.cardLinks);
        androidx.cardview.widget.CardView cardContactScores = findViewById(R.id.cardContactScores);
        androidx.cardview.widget.CardView cardShare = findViewById(R.id.cardShare);
        androidx.cardview.widget.CardView cardSettings = findViewById(R.id.cardSettings);

        if (cardAnalyze != null) {
            // Follows the same steps as the analysis branch of initializeApp: switch the mode,
            // inflate the layout, bind the views, paint the filter buttons, then start analysis
            // through checkPermission.
            cardAnalyze.setOnClickListener(v -> {
                isMenuMode = false;
                setContentView(R.layout.activity_main);
                initMainViews();
        updateFilterButtons();
        checkPermission();
            });
        }
        
        if (cardShiftNotes != null) {
            cardShiftNotes.setOnClickListener(v -> {
                showShiftNotesDialog();
            });
        }
        
        if (cardShiftRules != null) {
            cardShiftRules.setOnClickListener(v -> {
                showShiftRulesDialog();
            });
        }
        
        if (cardLinks != null) {
            cardLinks.setOnClickListener(v -> {
                showShiftLinksDialog();
            });
        }
        
        if (cardContactScores != null) {
            cardContactScores.setOnClickListener(v -> {
                showContactScoresDialog();
            });
        }
        
        if (cardShare != null) {
            cardShare.setOnClickListener(v -> {
                // allCalls is empty until an analysis has finished in this process, because the
                // calls are held only in memory.
                if (allCalls.isEmpty()) {
                    Toast.makeText(this, "אנא נתח את השיחות תחילה", Toast.LENGTH_SHORT).show();
                } else {
                    shareResults();
                }
            });
        }
        
        if (cardSettings != null) {
            cardSettings.setOnClickListener(v -> {
                showSettingsDialog();
            });
        }
    }

    
    /**
     * On API 26 and later a foreground start is used, and the started service must then call
     * startForeground soon, or the system stops it. This is reached from the settings button, or
     * from the permission result for request code 101.
     */
    private void startCallService() {
        try {
            Intent serviceIntent = new Intent(this, com.pelnorix.callloganalyzer.IncomingCallService.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            Toast.makeText(this, "שירות שיחות נכנסות הופעל", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "שגיאה בהפעלת השירות", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Stops the service started by startCallService. Failures are only printed, with no message to
     * the user.
     */
    private void stopCallService() {
        try {
            Intent serviceIntent = new Intent(this, com.pelnorix.callloganalyzer.IncomingCallService.class);
            stopService(serviceIntent);
            Toast.makeText(this, "שירות שיחות נכנסות הופסק", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the menu counts and one-line previews. Each view is looked up and skipped when absent,
     * and any exception is only printed.
     */
    private void updateMenuStats() {
        // Only update stats if we're in menu mode and views exist
        if (!isMenuMode) {
            return;
        }
        
        try {
            TextView tvNotesCount = findViewById(R.id.tvMenuNotesCount);
            TextView tvRulesCount = findViewById(R.id.tvMenuRulesCount);
            TextView tvLinksCount = findViewById(R.id.tvMenuLinksCount);
            TextView tvContactsCount = findViewById(R.id.tvMenuContactsCount);
            TextView tvCallsCount = findViewById(R.id.tvMenuCallsCount);
            TextView tvNotesPreview = findViewById(R.id.tvNotesPreview);
            TextView tvRulesPreview = findViewById(R.id.tvRulesPreview);
            TextView tvLinksPreview = findViewById(R.id.tvLinksPreview);
            
            if (tvNotesCount != null) {
                List<String> notes = shiftNotesManager.getShiftNotes();
                tvNotesCount.setText(String.valueOf(notes.size()));
            }
            
            if (tvRulesCount != null) {
                List<String> rules = shiftNotesManager.getShiftRules();
                tvRulesCount.setText(String.valueOf(rules.size()));
            }
            
            if (tvLinksCount != null) {
                List<String> links = shiftNotesManager.getShiftLinks();
                tvLinksCount.setText(String.valueOf(links.size()));
            }
            
            if (tvContactsCount != null) {
                List<ContactScoreManager.ContactInfo> contacts = contactScoreManager.getTrackedContacts();
                tvContactsCount.setText(String.valueOf(contacts.size()));
            }
            
            if (tvCallsCount != null) {
                // Counts the calls held in memory, so it shows 0 before the first analysis.
                tvCallsCount.setText(String.valueOf(allCalls.size()));
            }
            
            // Update previews
            if (tvNotesPreview != null) {
                List<String> notes = shiftNotesManager.getShiftNotes();
                if (notes.isEmpty()) {
                    tvNotesPreview.setText("אין הערות");
                } else {
                    // The preview shows the newest entry, which is the last one in the list.
                    // Everything up to the first ': ' is dropped and the rest is capped at 30
                    // characters. For '12:00: Check door' the first ': ' follows '12:00', which
                    // leaves 'Check door'.
                    String lastNote = notes.get(notes.size() - 1);
                    // Remove prefix before ": " if exists
                    if (lastNote.contains(": ")) {
                        lastNote = lastNote.substring(lastNote.indexOf(": ") + 2);
                    }
                    tvNotesPreview.setText(lastNote.length() > 30 ? lastNote.substring(0, 30) + "..." : lastNote);
                }
            }
            
            if (tvRulesPreview != null) {
                List<String> rules = shiftNotesManager.getShiftRules();
                if (rules.isEmpty()) {
                    tvRulesPreview.setText("אין חוקים");
                } else {
                    String lastRule = rules.get(rules.size() - 1);
                    if (lastRule.contains(": ")) {
                        lastRule = lastRule.substring(lastRule.indexOf(": ") + 2);
                    }
                    tvRulesPreview.setText(lastRule.length() > 30 ? lastRule.substring(0, 30) + "..." : lastRule);
                }
            }
            
            if (tvLinksPreview != null) {
                List<String> links = shiftNotesManager.getShiftLinks();
                if (links.isEmpty()) {
                    tvLinksPreview.setText("אין לינקים");
                } else {
                    String lastLink = links.get(links.size() - 1);
                    // Extract just the label part (before |)
                    if (lastLink.contains(" | ")) {
                        // Link entries are read as 'label | url'. The label part goes through the
                        // same prefix strip and 30-character cap, and an entry without ' | ' shows
                        // a fixed text instead.
                        String[] parts = lastLink.split(" \\| ");
                        String label = parts[0];
                        // Remove prefix before ": " if exists
                        if (label.contains(": ")) {
                            label = label.substring(label.indexOf(": ") + 2);
                        }
                        tvLinksPreview.setText(label.length() > 30 ? label.substring(0, 30) + "..." : label);
                    } else {
                        tvLinksPreview.setText("לינק אחרון");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebinds every view field to the analysis layout that was just inflated, and creates a fresh
     * adapter. It must run after setContentView with the analysis layout and before
     * updateFilterButtons. The filter buttons and recyclerView are used without null checks.
     */
    private void initMainViews() {
        // Initialize UI components
        tvIncomingCalls = findViewById(R.id.tvIncomingCalls);
        tvOutgoingCalls = findViewById(R.id.tvOutgoingCalls);
        tvMissedCalls = findViewById(R.id.tvMissedCalls);
        tvIncomingDuration = findViewById(R.id.tvIncomingDuration);
        tvOutgoingDuration = findViewById(R.id.tvOutgoingDuration);
        tvMissedDuration = findViewById(R.id.tvMissedDuration);
        tvTopNumbers = findViewById(R.id.tvTopNumbers);
        tvPageInfo = findViewById(R.id.tvPageInfo);
        btnAnalyze = findViewById(R.id.btnAnalyze);
        btnShare = findViewById(R.id.btnShare);
        btnShareSelected = findViewById(R.id.btnShareSelected);
        btnShiftNotes = findViewById(R.id.btnShiftNotes);
        btnFilter24H = findViewById(R.id.btnFilter24H);
        btnFilterWeek = findViewById(R.id.btnFilterWeek);
        btnFilterMonth = findViewById(R.id.btnFilterMonth);
        btnFilterAll = findViewById(R.id.btnFilterAll);
        btnPrevious = findViewById(R.id.btnPrevious);
        btnNext = findViewById(R.id.btnNext);
        searchView = findViewById(R.id.searchView);
        recyclerView = findViewById(R.id.recyclerView);

        // Initialize RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CallDetailAdapter(this);
        // A note edit in the list only re-runs pagination. The totals and filteredCalls stay as
        // they are until the next filter pass.
        adapter.setNoteUpdatedListener(() -> {
            if (isActivityValid()) {
                // Only refresh pagination when notes are updated
                runOnUiThread(() -> {
                    try {
                        updatePagination();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        });
        recyclerView.setAdapter(adapter);

        // Set up button listeners
        btnFilter24H.setOnClickListener(v -> setFilter(FILTER_24H));
        btnFilterWeek.setOnClickListener(v -> setFilter(FILTER_WEEK));
        btnFilterMonth.setOnClickListener(v -> setFilter(FILTER_MONTH));
        btnFilterAll.setOnClickListener(v -> setFilter(FILTER_ALL));
        
        if (btnPrevious != null) {
            btnPrevious.setOnClickListener(v -> goToPreviousPage());
        }
        
        if (btnNext != null) {
            btnNext.setOnClickListener(v -> goToNextPage());
        }

        // Set up search functionality
        if (searchView != null) {
            searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the view's default behaviour,
                    // since filtering already runs on every text change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each keystroke resets to the first page and runs the whole filter again. The
                    // query itself is read from the view inside filterAndDisplayCalls.
                    currentPage = 0; // Reset to first page on search
                    filterAndDisplayCalls();
                    return true;
                }
            });
        }

        if (btnAnalyze != null) {
            btnAnalyze.setOnClickListener(v -> {
                if (!isAnalyzing) {
                    analyzeCallLogs();
                }
            });
        }
        
        if (btnShare != null) {
            btnShare.setOnClickListener(v -> shareResults());
        }
        
        if (btnShareSelected != null) {
            btnShareSelected.setOnClickListener(v -> shareSelectedCalls());
        }
        
        if (btnShiftNotes != null) {
            btnShiftNotes.setOnClickListener(v -> showShiftNotesDialog());
        }
        
        // Add back to menu button
        android.widget.Button btnBackToMenu = findViewById(R.id.btnBackToMenu);
        if (btnBackToMenu != null) {
            // The view fields keep pointing at the old analysis views until initMainViews runs
            // again.
            btnBackToMenu.setOnClickListener(v -> {
                isMenuMode = true;
                setContentView(R.layout.activity_menu);
                initMenuViews();
            });
        }
    }

    private void goToPreviousPage() {
        if (currentPage > 0) {
            currentPage--;
            updatePagination();
        }
    }

    private void goToNextPage() {
        // With 23 calls there are 3 pages, so from page index 2 no further step is taken.
        int totalPages = (int) Math.ceil(filteredCalls.size() / (double) ITEMS_PER_PAGE);
        if (currentPage < totalPages - 1) {
            currentPage++;
            updatePagination();
        }
    }

    /**
     * Shows the slice of filteredCalls that belongs to currentPage, and updates the page label and
     * both navigation buttons from the same numbers.
     */
    private void updatePagination() {
        if (!isActivityValid()) {
            return;
        }
        
        try {
            int totalPages = filteredCalls.isEmpty() ? 0 : (int) Math.ceil(filteredCalls.size() / (double) ITEMS_PER_PAGE);
            // With 23 calls on page index 2: startIndex is 20, endIndex is min(30, 23) = 23, and
            // the label reads page 3 of 3, calls 21-23 of 23. If currentPage points past the end,
            // the page list stays empty.
            int startIndex = currentPage * ITEMS_PER_PAGE;
            int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, filteredCalls.size());

            List<CallDetail> pageItems = new ArrayList<>();
            if (startIndex < filteredCalls.size()) {
                // subList returns a view backed by filteredCalls, not a copy. It reflects later
                // changes to that list, and its behaviour is undefined after structural changes
                // such as clear.
                pageItems = filteredCalls.subList(startIndex, endIndex);
            }

            if (adapter != null) {
                adapter.setCallList(pageItems);
            }

            // Update page info
            if (tvPageInfo != null) {
                if (filteredCalls.isEmpty()) {
                    tvPageInfo.setText("אין שיחות להצגה");
                } else {
                    tvPageInfo.setText(String.format(Locale.getDefault(), 
                            "דף %d מתוך %d (שיחות %d-%d מתוך %d)", 
                            currentPage + 1, totalPages, startIndex + 1, endIndex, filteredCalls.size()));
                }
            }

            // Update button states
            if (btnPrevious != null) {
                btnPrevious.setEnabled(currentPage > 0);
            }
            if (btnNext != null) {
                // Next is disabled on the last page, and also when there are no calls, in which
                // case totalPages is 0.
                btnNext.setEnabled(currentPage < totalPages - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A filter change always restarts from the first page before the new pass, so currentPage
     * never points into a list of a different length.
     */
    private void setFilter(int filter) {
        currentFilter = filter;
        currentPage = 0; // Reset to first page when filter changes
        updateFilterButtons();
        filterAndDisplayCalls();
    }

    private void updateFilterButtons() {
        // The selected filter gets the blue fill and the others the grey one. The four conditions
        // exclude each other, so for the four defined codes exactly one button is highlighted.
        btnFilter24H.setBackgroundColor(currentFilter == FILTER_24H ? 0xFF2196F3 : 0xFFE0E0E0);
        btnFilterWeek.setBackgroundColor(currentFilter == FILTER_WEEK ? 0xFF2196F3 : 0xFFE0E0E0);
        btnFilterMonth.setBackgroundColor(currentFilter == FILTER_MONTH ? 0xFF2196F3 : 0xFFE0E0E0);
        btnFilterAll.setBackgroundColor(currentFilter == FILTER_ALL ? 0xFF2196F3 : 0xFFE0E0E0);
    }

    /**
     * Analysis starts at once when READ_CALL_LOG is held. Otherwise the request uses the same code
     * as the start-up request, and a full grant there re-enters initializeApp, which, with
     * isMenuMode false, calls this method again.
     */
    private void checkPermission() {
        // Check if READ_CALL_LOG permission is granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            
            // Request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CALL_LOG},
                    PERMISSION_REQUEST_CODE);
        } else {
            // Permission already granted, start analysis
            analyzeCallLogs();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Any denied entry clears allGranted. An empty grantResults array leaves it true, so that
        // case also leads to initializeApp.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean allGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }

            if (allGranted) {
                Toast.makeText(this, "כל ההרשאות אושרו", Toast.LENGTH_SHORT).show();
                initializeApp();
            } else {
                // Show explanation dialog
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setTitle("הרשאות נדרשות");
                builder.setMessage("האפליקציה זקוקה להרשאות כדי לעבוד. אנא אשר את ההרשאות בהגדרות.");
                // Retry runs the whole start-up request again, and the negative button closes the
                // activity.
                builder.setPositiveButton("נסה שוב", (dialog, which) -> {
                    requestAllPermissions();
                });
                builder.setNegativeButton("ביטול", (dialog, which) -> {
                    finish();
                });
                builder.setCancelable(false);
                builder.show();
            }
        } else if (requestCode == 101) { // READ_PHONE_STATE permission from settings
            // Code 101 comes only from the start-service button in settings, which asks for
            // READ_PHONE_STATE alone, so only the first result is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, start service
                startCallService();
            } else {
                Toast.makeText(this, "הרשאה נדחתה. השירות לא יכול לעבוד", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads the whole call log on a new thread into a local list, moves it into allCalls under its
     * lock, then returns to the UI thread for filtering. Every exit path, success or failure,
     * re-enables the button and clears isAnalyzing through runOnUiThread, but only when
     * isActivityValid holds at that moment; otherwise isAnalyzing stays set.
     */
    private void analyzeCallLogs() {
        if (!isActivityValid()) {
            return;
        }
        
        // Double-check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "אנא אפשר גישה ליומן השיחות", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Prevent multiple simultaneous analysis
        if (isAnalyzing) {
            Toast.makeText(this, "מנתח שיחות, אנא המתן...", Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the thread starts, on the UI thread, so a second tap during the same frame
        // already sees it.
        isAnalyzing = true;
        
        // Disable button during analysis
        if (btnAnalyze != null) {
            btnAnalyze.setEnabled(false);
            btnAnalyze.setText("מנתח...");
        }
        
        // Run analysis in background thread
        new Thread(() -> {
            try {
                // Rebuilt from scratch on each run, so calls deleted from the system log disappear
                // from the lists as well. The calls are read into a list of their own and added
                // under the lock once all are read, so screens never see a half-filled list.
                synchronized (allCalls) {
                    allCalls.clear();
                }
                List<CallDetail> loadedCalls = new ArrayList<>();
                
                // Format for date display
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                
                // Query the call log - get ALL calls, filtering happens later
                String sortOrder = CallLog.Calls.DATE + " DESC";
                
                Cursor cursor = null;
                try {
                    // A null projection returns every column and no selection returns every row.
                    // The time filter is applied later in memory, so switching filters needs no
                    // new query.
                    cursor = getContentResolver().query(
                            CallLog.Calls.CONTENT_URI,
                            null, // projection - all columns for full detail
                            null, // selection - no filter to get all calls
                            null, // selection args
                            sortOrder);

                    if (cursor != null) {
                        // Get column indices safely
                        int numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                        int nameIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
                        int typeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE);
                        int dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
                        int durationIndex = cursor.getColumnIndex(CallLog.Calls.DURATION);
                        
                        // CACHED_NAME is optional and read as null when it is absent. The other
                        // four columns are required, and after this return the cursor is still
                        // closed by the finally block.
                        if (numberIndex < 0 || typeIndex < 0 || dateIndex < 0 || durationIndex < 0) {
                            runOnUiThread(() -> {
                                if (isActivityValid()) {
                                    Toast.makeText(this, "שגיאה בקריאת יומן השיחות", Toast.LENGTH_SHORT).show();
                                    isAnalyzing = false;
                                    if (btnAnalyze != null) {
                                        btnAnalyze.setEnabled(true);
                                        btnAnalyze.setText("נתח שיחות");
                                    }
                                }
                            });
                            return;
                        }
                        
                        while (cursor.moveToNext()) {
                            try {
                                String phoneNumber = cursor.getString(numberIndex);
                                String name = nameIndex >= 0 ? cursor.getString(nameIndex) : null;
                                int callType = cursor.getInt(typeIndex);
                                long callDate = cursor.getLong(dateIndex);
                                long duration = cursor.getLong(durationIndex);

                                // Validate date
                                if (callDate <= 0) {
                                    continue; // Skip invalid dates
                                }

                                // Format date
                                String formattedDate = sdf.format(new Date(callDate));

                                // Generate call key for note lookup
                                String callKey = NotesManager.generateCallKey(
                                    phoneNumber != null && !phoneNumber.isEmpty() ? phoneNumber : "Unknown",
                                    callDate);
                                
                                // Get saved note if exists
                                String note = notesManager.getNote(callKey);

                                // Store all call data
                                CallDetail callDetail = new CallDetail(
                                    phoneNumber != null && !phoneNumber.isEmpty() ? phoneNumber : "Unknown",
                                    name,
                                    callType,
                                    callDate,
                                    duration,
                                    formattedDate,
                                    note
                                );
                                // The key and the stored number use the same 'Unknown' value for a
                                // null or empty number, so both refer to the same string. An
                                // exception in a single row skips only that row.
                                loadedCalls.add(callDetail);
                            } catch (Exception e) {
                                // Skip this row if there's an error
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (SecurityException e) {
                    // Thrown when the grant is revoked between the check and the query. It is
                    // caught before the generic handler so the user sees the permission message.
                    runOnUiThread(() -> {
                        if (isActivityValid()) {
                            Toast.makeText(this, "אין הרשאה לגשת ליומן השיחות", Toast.LENGTH_LONG).show();
                            isAnalyzing = false;
                            if (btnAnalyze != null) {
                                btnAnalyze.setEnabled(true);
                                btnAnalyze.setText("נתח שיחות");
                            }
                        }
                    });
                    return;
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        if (isActivityValid()) {
                            Toast.makeText(this, "שגיאה בקריאת יומן השיחות: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            isAnalyzing = false;
                            if (btnAnalyze != null) {
                                btnAnalyze.setEnabled(true);
                                btnAnalyze.setText("נתח שיחות");
                            }
                        }
                    });
                    e.printStackTrace();
                    return;
                } finally {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // allCalls stays empty between the clear at the start and this addAll, so a filter
                // pass in that window shows no calls.
                synchronized (allCalls) {
                    allCalls.addAll(loadedCalls);
                }

                // Filter and display calls on UI thread
                runOnUiThread(() -> {
                    if (isActivityValid()) {
                        isAnalyzing = false;
                        if (btnAnalyze != null) {
                            btnAnalyze.setEnabled(true);
                            btnAnalyze.setText("נתח שיחות");
                        }
                        filterAndDisplayCalls();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isActivityValid()) {
                        Toast.makeText(this, "שגיאה כללית: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        isAnalyzing = false;
                        if (btnAnalyze != null) {
                            btnAnalyze.setEnabled(true);
                            btnAnalyze.setText("נתח שיחות");
                        }
                    }
                });
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Rebuilds filteredCalls and the six totals from allCalls in one pass on the UI thread, then
     * refreshes the labels, the top numbers and the current page. The lock on allCalls is held for
     * the whole pass, including the UI updates, so the loader's addAll waits until it ends.
     */
    private void filterAndDisplayCalls() {
        if (!isActivityValid()) {
            return;
        }
        
        try {
            // Synchronize access to allCalls to prevent concurrent modification
            synchronized (allCalls) {
                long filterTime = getFilterTime();
                
                filteredCalls.clear();
                
                // Reset statistics
                incomingCount = 0;
                outgoingCount = 0;
                missedCount = 0;
                incomingDuration = 0;
                outgoingDuration = 0;
                missedDuration = 0;
                
                // Read once, so every call in this pass is measured against the same instant.
                long currentTime = System.currentTimeMillis();
                
                // Get search query (safely)
                String searchQuery = "";
                try {
                    if (searchView != null && searchView.getQuery() != null) {
                        searchQuery = searchView.getQuery().toString().toLowerCase();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                for (CallDetail call : allCalls) {
                    // Skip null items
                    if (call == null) {
                        continue;
                    }
                    
                    try {
                        // Apply time filter
                        if (filterTime != 0) {
                            // Age is measured back from now. With the 24-hour filter, a call 25
                            // hours old has an age of 90,000,000 ms, above 86,400,000, and is
                            // dropped. A call dated in the future has a negative age and always
                            // passes.
                            long callAge = currentTime - call.getDate();
                            if (callAge > filterTime) {
                                continue;
                            }
                        }
                        
                        // Apply search filter (safely)
                        if (!searchQuery.isEmpty()) {
                            String phoneNumber = call.getPhoneNumber();
                            String name = call.getName();
                            String note = call.getNote();
                            
                            boolean matches = false;
                            if (phoneNumber != null && phoneNumber.toLowerCase().contains(searchQuery)) {
                                matches = true;
                            } else if (name != null && name.toLowerCase().contains(searchQuery)) {
                                matches = true;
                            } else if (note != null && note.toLowerCase().contains(searchQuery)) {
                                matches = true;
                            }
                            
                            if (!matches) {
                                continue;
                            }
                        }

                        filteredCalls.add(call);

                        // Update statistics
                        int callType = call.getCallType();
                        long duration = call.getDuration();
                        
                        // Only incoming, outgoing and missed types are counted. Calls of any other
                        // type still enter filteredCalls and the list, but raise no counter.
                        switch (callType) {
                            case CallLog.Calls.INCOMING_TYPE:
                                incomingCount++;
                                incomingDuration += duration;
                                break;
                            case CallLog.Calls.OUTGOING_TYPE:
                                outgoingCount++;
                                outgoingDuration += duration;
                                break;
                            case CallLog.Calls.MISSED_TYPE:
                                missedCount++;
                                missedDuration += duration;
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Skip this call and continue
                        continue;
                    }
                }
                
                if (!isActivityValid()) {
                    return;
                }
                
                // Update statistics
                updateUI(filteredCalls);
                // updateUI runs before updatePagination, and both run while the lock is still
                // held.
                updatePagination();
                
                // Show/hide buttons based on whether there are filtered calls
                if (btnShareSelected != null) {
                    // The share-selected button is hidden whenever the pass leaves no calls, so
                    // its dialog is normally reached only with a non-empty list.
                    btnShareSelected.setVisibility(filteredCalls.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (isActivityValid()) {
                Toast.makeText(this, "שגיאה בעדכון התצוגה: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The month case needs a long operand: 30 * 24 * 60 * 60 * 1000 is 2,592,000,000, above the
     * int maximum of 2,147,483,647, so int arithmetic would wrap to a negative value. The 24-hour
     * value 86,400,000 and the week value 604,800,000 fit in an int.
     */
    private long getFilterTime() {
        switch (currentFilter) {
            case FILTER_24H:
                return 24 * 60 * 60 * 1000; // 24 hours in milliseconds
            case FILTER_WEEK:
                return 7 * 24 * 60 * 60 * 1000; // 7 days in milliseconds
            case FILTER_MONTH:
                return 30L * 24 * 60 * 60 * 1000; // 30 days in milliseconds
            case FILTER_ALL:
            default:
                return 0;
        }
    }

    /**
     * Writes the six totals from the last filter pass into their labels, then rebuilds the
     * top-numbers text from the given list. Each view is null-checked.
     */
    private void updateUI(List<CallDetail> filteredList) {
        if (!isActivityValid()) {
            return;
        }
        
        try {
            // Update call type counts
            if (tvIncomingCalls != null) {
                tvIncomingCalls.setText("שיחות נכנסות: " + incomingCount);
            }
            if (tvOutgoingCalls != null) {
                tvOutgoingCalls.setText("שיחות יוצאות: " + outgoingCount);
            }
            if (tvMissedCalls != null) {
                tvMissedCalls.setText("שיחות שלא נענו: " + missedCount);
            }

            // Update durations
            if (tvIncomingDuration != null) {
                tvIncomingDuration.setText("משך כולל: " + formatDuration(incomingDuration));
            }
            if (tvOutgoingDuration != null) {
                tvOutgoingDuration.setText("משך כולל: " + formatDuration(outgoingDuration));
            }
            if (tvMissedDuration != null) {
                tvMissedDuration.setText("משך כולל: " + formatDuration(missedDuration));
            }

            // Update top numbers
            if (filteredList != null) {
                updateTopNumbers(filteredList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the calls per number in the given list and shows the five most frequent, with a name
     * when one is known. The sort looks only at the count, so numbers with equal counts appear in
     * the hash map's iteration order.
     */
    private void updateTopNumbers(List<CallDetail> calls) {
        if (!isActivityValid()) {
            return;
        }
        
        if (tvTopNumbers == null) {
            return;
        }
        
        try {
            if (calls == null || calls.isEmpty()) {
                tvTopNumbers.setText("אין נתונים");
                return;
            }
            
            // Count occurrences of each number
            Map<String, Integer> numberCount = new HashMap<>();
            Map<String, String> numberNames = new HashMap<>();

            for (CallDetail call : calls) {
                if (call == null) {
                    continue;
                }
                try {
                    String number = call.getPhoneNumber();
                    if (number == null || number.isEmpty()) {
                        number = "לא ידוע";
                    }
                    numberCount.put(number, numberCount.getOrDefault(number, 0) + 1);
                    
                    String name = call.getName();
                    // A later call with a usable name overwrites an earlier one. Since the list
                    // runs newest first, the name kept is the one from the oldest call that has a
                    // name.
                    if (name != null && !name.isEmpty() && !name.equals("Unknown") && !name.equals("לא ידוע")) {
                        numberNames.put(number, name);
                    }
                } catch (Exception e) {
                    // Skip this call if there's an error
                    e.printStackTrace();
                }
            }

            // Find top 5
            List<Map.Entry<String, Integer>> sortedEntries = new ArrayList<>(numberCount.entrySet());
            sortedEntries.sort((a, b) -> b.getValue().compareTo(a.getValue()));

            StringBuilder topText = new StringBuilder();
            // Fewer than five distinct numbers simply give a shorter list. With two numbers called
            // 4 and 2 times, the text has entries 1 and 2 only.
            int limit = Math.min(5, sortedEntries.size());
            for (int i = 0; i < limit; i++) {
                try {
                    Map.Entry<String, Integer> entry = sortedEntries.get(i);
                    String number = entry.getKey();
                    int count = entry.getValue();
                    String name = numberNames.getOrDefault(number, "");
                    
                    topText.append(i + 1).append(". ");
                    if (!name.isEmpty()) {
                        topText.append(name).append(" - ");
                    }
                    topText.append(number)
                           .append("\n")
                           .append("   ")
                           .append(count)
                           .append(" שיחות\n\n");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (topText.length() > 0) {
                // trim removes the blank lines left after the last entry.
                tvTopNumbers.setText(topText.toString().trim());
            } else {
                tvTopNumbers.setText("אין נתונים");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (tvTopNumbers != null) {
                tvTopNumbers.setText("שגיאה בחישוב");
            }
        }
    }

    /**
     * Splits a count of seconds and leaves out the leading zero units: 3725 gives '1h 2m 5s', 125
     * gives '2m 5s', 45 gives '45s', and 0 gives '0s'.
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

    private void shareResults() {
        try {
            // Check if we have data to share
            if (incomingCount == 0 && outgoingCount == 0 && missedCount == 0) {
                Toast.makeText(this, "אנא נתח את יומן השיחות תחילה", Toast.LENGTH_SHORT).show();
                return;
            }

            String report = generateReport();
            
            if (report == null || report.trim().isEmpty()) {
                Toast.makeText(this, "אין נתונים לשתף", Toast.LENGTH_SHORT).show();
                return;
            }

            // Create intent to share to any app
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "דוח ניתוח שיחות");
            
            // Truncate very long reports
            String reportText = report;
            // Reports longer than 100,000 characters are cut to that length and a notice is
            // appended, which keeps the extra within what an intent can carry.
            if (reportText.length() > 100000) {
                reportText = reportText.substring(0, 100000) + "\n\n... (הדוח חתוך בגלל גודל גדול)";
            }
            shareIntent.putExtra(Intent.EXTRA_TEXT, reportText);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // WhatsApp intent offered as an initial choice
            Intent whatsappIntent = null;
            try {
                // A second send intent pinned to a single package, carrying the same text, offered
                // as an extra entry in the chooser.
                whatsappIntent = new Intent(Intent.ACTION_SEND);
                whatsappIntent.setType("text/plain");
                whatsappIntent.setPackage("com.whatsapp");
                whatsappIntent.putExtra(Intent.EXTRA_TEXT, reportText);
                whatsappIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (Exception e) {
                // Ignore
            }
            
            // Create chooser that includes WhatsApp if available
            Intent chooser = Intent.createChooser(shareIntent, "שתף דרך");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // Add WhatsApp as initial intent if available
            if (whatsappIntent != null && chooser != null) {
                try {
                    Intent[] initialIntents = new Intent[]{whatsappIntent};
                    // EXTRA_INITIAL_INTENTS lists these intents ahead of the apps the chooser
                    // resolves for shareIntent.
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
                } catch (Exception e) {
                    // If we can't add as initial intent, just use regular chooser
                }
            }
            
            try {
                startActivity(chooser);
            } catch (android.content.ActivityNotFoundException e) {
                Toast.makeText(this, "לא נמצאה אפליקציה לשיתוף", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
                // Try direct share intent as fallback
                try {
                    startActivity(shareIntent);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    Toast.makeText(this, "שגיאה בשיתוף. נסה שוב.", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "שגיאה ביצירת הדוח: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the full text report: a header with the filter name, the totals from the last filter
     * pass, the three shift text blocks, then per-call details. The call list is read from
     * allCalls with the time filter only, so the search query narrows the totals but not this
     * list.
     */
    private String generateReport() {
        try {
            StringBuilder report = new StringBuilder();
            
            // Get current date/time for report
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            String reportDate = dateFormat.format(new Date());
            
            // Get filter description
            String filterDesc = "";
            // The label follows currentFilter, the same field that getFilterTime reads below, so
            // the header and the list use the same filter.
            switch (currentFilter) {
                case FILTER_24H:
                    filterDesc = "24 שעות אחרונות";
                    break;
                case FILTER_WEEK:
                    filterDesc = "השבוע";
                    break;
                case FILTER_MONTH:
                    filterDesc = "החודש";
                    break;
                case FILTER_ALL:
                default:
                    filterDesc = "כל הזמן";
                    break;
            }
            
            report.append("דוח ניתוח שיחות\n");
            report.append("נוצר ב: ").append(reportDate).append("\n");
            report.append("מסנן: ").append(filterDesc).append("\n\n");
            report.append("שיחות נכנסות: ").append(incomingCount).append("\n")
                  .append("משך כולל: ").append(formatDuration(incomingDuration)).append("\n\n")
                  .append("שיחות יוצאות: ").append(outgoingCount).append("\n")
                  .append("משך כולל: ").append(formatDuration(outgoingDuration)).append("\n\n")
                  .append("שיחות שלא נענו: ").append(missedCount).append("\n")
                  .append("משך כולל: ").append(formatDuration(missedDuration)).append("\n\n")
                  .append("סה\"כ שיחות: ").append((incomingCount + outgoingCount + missedCount)).append("\n")
                  .append("משך כולל: ").append(formatDuration(incomingDuration + outgoingDuration + missedDuration)).append("\n\n");
            
            // Add shift notes to report (if available)
            try {
                String shiftNotes = shiftNotesManager.getShiftNotesAsText();
                if (shiftNotes != null && !shiftNotes.trim().isEmpty()) {
                    report.append(shiftNotes).append("\n");
                }
            } catch (Exception e) {
                // If error reading shift notes, continue without them
            }
            
            // Add rules to report (if available)
            try {
                String shiftRules = shiftNotesManager.getShiftRulesAsText();
                if (shiftRules != null && !shiftRules.trim().isEmpty()) {
                    report.append(shiftRules).append("\n");
                }
            } catch (Exception e) {
                // If error reading rules, continue without them
            }
            
            // Add links to report (if available)
            try {
                String shiftLinks = shiftNotesManager.getShiftLinksAsText();
                if (shiftLinks != null && !shiftLinks.trim().isEmpty()) {
                    report.append(shiftLinks).append("\n");
                }
            } catch (Exception e) {
                // If error reading links, continue without them
            }
            
            // Add calls with full details, up to 500 calls
            report.append("================================\n");
            report.append("פרטי שיחות:\n");
            report.append("================================\n\n");
            
            // The age test is the same rule as in filterAndDisplayCalls, with a fresh current
            // time.
            long filterTime = getFilterTime();
            long currentTime = System.currentTimeMillis();
            int callCount = 0;
            int maxCalls = 500; // Maximum number of calls in the report
            
            synchronized (allCalls) {
                for (CallDetail call : allCalls) {
                    // Limit number of calls in report
                    if (callCount >= maxCalls) {
                        report.append("\n... (מוגבל ל-").append(maxCalls).append(" שיחות ראשונות)");
                        break;
                    }
                    
                    try {
                        if (call == null) {
                            continue;
                        }
                        
                        // Apply time filter
                        if (filterTime != 0) {
                            long callAge = currentTime - call.getDate();
                            if (callAge > filterTime) {
                                continue;
                            }
                        }
                        
                        // Add full call details
                        report.append(callCount + 1).append(". ");
                        
                        // Name
                        String name = call.getName();
                        if (name == null || name.isEmpty() || name.equals("Unknown")) {
                            name = "לא ידוע";
                        }
                        report.append(name).append("\n");
                        
                        // Phone number
                        String phoneNumber = call.getPhoneNumber();
                        if (phoneNumber == null) {
                            phoneNumber = "לא ידוע";
                        }
                        report.append("טלפון: ").append(phoneNumber).append("\n");
                        
                        // Call type
                        int callType = call.getCallType();
                        String callTypeStr = getCallTypeHebrew(callType);
                        report.append("סוג: ").append(callTypeStr).append("\n");
                        
                        // Date/time
                        String dateTime = call.getFormattedDate();
                        if (dateTime == null) {
                            dateTime = "לא ידוע";
                        }
                        report.append("תאריך: ").append(dateTime).append("\n");
                        
                        // Duration
                        long duration = call.getDuration();
                        report.append("משך: ").append(formatDuration(duration)).append("\n");
                        
                        // Note (if exists)
                        String note = call.getNote();
                        if (note != null && !note.trim().isEmpty()) {
                            // Clean note text (remove newlines that might break formatting)
                            note = note.replace("\n", " ").replace("\r", " ");
                            report.append("הערה: ").append(note).append("\n");
                        }
                        
                        report.append("\n");
                        callCount++;
                        
                    } catch (Exception e) {
                        // Skip this call if there's an error
                        continue;
                    }
                }
            }
            
            return report.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "שגיאה ביצירת הדוח: " + e.getMessage();
        }
    }
    
    /**
     * Only opens the selection dialog when the last filter pass left calls to choose from.
     */
    private void shareSelectedCalls() {
        if (!isActivityValid() || filteredCalls == null || filteredCalls.isEmpty()) {
            Toast.makeText(this, "אין שיחות לשתף", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Show selection dialog
        showCallSelectionDialog();
    }
    
    /**
     * Labels and checked flags use the same indexes as filteredCalls, so the positive button maps
     * each checked index back with filteredCalls.get(i). This holds as long as filteredCalls is
     * not rebuilt while the dialog is open.
     */
    private void showCallSelectionDialog() {
        if (filteredCalls == null || filteredCalls.isEmpty()) {
            Toast.makeText(this, "אין שיחות לשתף", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Create array of call descriptions for selection
        String[] callOptions = new String[filteredCalls.size()];
        boolean[] selectedItems = new boolean[filteredCalls.size()];
        
        for (int i = 0; i < filteredCalls.size(); i++) {
            CallDetail call = filteredCalls.get(i);
            String name = call.getName();
            if (name == null || name.isEmpty()) {
                name = "לא ידוע";
            }
            callOptions[i] = name + " - " + call.getPhoneNumber() + " (" + call.getFormattedDate() + ")";
            selectedItems[i] = false; // Initially unselected
        }
        
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("בחר שיחות לשתף");
        // The dialog was handed selectedItems for its checked states, and this listener writes
        // each toggle into the same array.
        builder.setMultiChoiceItems(callOptions, selectedItems, (dialog, which, isChecked) -> {
            selectedItems[which] = isChecked;
        });
        
        builder.setPositiveButton("שתף נבחרים", (dialog, which) -> {
            List<CallDetail> selectedCalls = new ArrayList<>();
            for (int i = 0; i < selectedItems.length; i++) {
                if (selectedItems[i]) {
                    selectedCalls.add(filteredCalls.get(i));
                }
            }
            
            if (selectedCalls.isEmpty()) {
                Toast.makeText(this, "לא נבחרו שיחות", Toast.LENGTH_SHORT).show();
            } else {
                shareCalls(selectedCalls);
            }
        });
        
        builder.setNeutralButton("בחר הכל", null); // Set in OnShowListener, so the dialog stays open
        
        builder.setNegativeButton("ביטול", null);
        android.app.AlertDialog selectionDialog = builder.create();
        selectionDialog.setOnShowListener(dialogInterface -> {
            // Sets every flag and redraws the rows. Because the dialog reads its checked state
            // from this same array, every row shows as checked and a later share takes all of
            // them.
            selectionDialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
                for (int i = 0; i < selectedItems.length; i++) {
                    selectedItems[i] = true;
                }
                selectionDialog.getListView().invalidateViews();
            });
        });
        selectionDialog.show();
    }
    
    /**
     * Formats the given calls and opens the same chooser as shareResults. Unlike generateReport,
     * there is no length cap here and notes keep their line breaks.
     */
    private void shareCalls(List<CallDetail> calls) {
        if (calls == null || calls.isEmpty()) {
            Toast.makeText(this, "אין שיחות לשתף", Toast.LENGTH_SHORT).show();
            return;
        }
        
        StringBuilder report = new StringBuilder();
        report.append("📞 פרטי שיחות\n");
        report.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\n");
        
        for (int i = 0; i < calls.size(); i++) {
            CallDetail call = calls.get(i);
            
            // Name
            String name = call.getName();
            if (name == null || name.isEmpty()) {
                name = "לא ידוע";
            }
            
            // Phone number
            String phoneNumber = call.getPhoneNumber();
            if (phoneNumber == null) {
                phoneNumber = "לא ידוע";
            }
            
            report.append(i + 1).append(". ").append(name).append("\n");
            report.append("   טלפון: ").append(phoneNumber).append("\n");
            report.append("   סוג: ").append(getCallTypeHebrew(call.getCallType())).append("\n");
            report.append("   תאריך: ").append(call.getFormattedDate()).append("\n");
            report.append("   משך: ").append(formatDuration(call.getDuration())).append("\n");
            
            // Add note if exists
            String note = call.getNote();
            if (note != null && !note.trim().isEmpty()) {
                report.append("   📝 הערה: ").append(note).append("\n");
            }
            
            report.append("\n");
        }
        
        report.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        
        String reportText = report.toString();
        
        // Create share intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "פרטי שיחות");
        shareIntent.putExtra(Intent.EXTRA_TEXT, reportText);
        
        // WhatsApp intent offered as an initial choice
        Intent whatsappIntent = null;
        try {
            whatsappIntent = new Intent(Intent.ACTION_SEND);
            whatsappIntent.setType("text/plain");
            whatsappIntent.setPackage("com.whatsapp");
            whatsappIntent.putExtra(Intent.EXTRA_TEXT, reportText);
        } catch (Exception e) {
            // Ignore
        }
        
        // Create chooser
        android.content.Intent chooser = android.content.Intent.createChooser(shareIntent, "שתף דרך");
        
        // Add WhatsApp as initial intent if available
        if (whatsappIntent != null) {
            try {
                android.content.Intent[] intents = new android.content.Intent[]{whatsappIntent};
                chooser.putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS, intents);
            } catch (Exception e) {
                // If we can't add as initial intent, just use regular chooser
            }
        }
        
        // Start share activity
        try {
            startActivity(chooser);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(this, "לא נמצאה אפליקציה לשיתוף", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "שגיאה בשיתוף: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Opens a PIN prompt and runs onVerified only after a match. A wrong entry leaves the dialog
     * open with a message, and cancel drops the action without running it. The stored PIN is read
     * on each tap, so a change takes effect at once.
     */
    private void verifyDeletePin(Runnable onVerified) {
        android.widget.EditText pinInput = new android.widget.EditText(this);
        pinInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinInput.setHint("הזן קוד PIN");
        
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("אימות מחיקה");
        builder.setMessage("הזן קוד PIN למחיקת נתונים:");
        builder.setView(pinInput);
        
        builder.setPositiveButton("אישור", null); // Will be set in OnShowListener
        builder.setNegativeButton("ביטול", null);
        
        android.app.AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> {
            Button positiveButton = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view -> {
                String enteredPin = pinInput.getText().toString();
                String correctPin = getDeletePin();
                
                // The match is an exact, case-sensitive string comparison.
                if (correctPin.equals(enteredPin)) {
                    dialog.dismiss();
                    if (onVerified != null) {
                        onVerified.run();
                    }
                } else {
                    Toast.makeText(MainActivity.this, "קוד PIN שגוי", Toast.LENGTH_SHORT).show();
                }
            });
        });
        
        dialog.show();
    }

    /**
     * List dialog for shift notes. Adding uses the standard positive button, so the dialog closes
     * after a note is added. Clear-all is wired after show, so its PIN prompt opens over a dialog
     * that stays open.
     */
    private void showShiftNotesDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("📋 הערות להעברת משמרת");
        
        // Create layout
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);
        
        // ListView for existing notes
        android.widget.ListView listView = new android.widget.ListView(this);
        List<String> notes = shiftNotesManager.getShiftNotes();
        android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, notes);
        listView.setAdapter(adapter);
        listView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 400));
        
        // EditText for new note
        android.widget.EditText noteInput = new android.widget.EditText(this);
        noteInput.setHint("הקלד הערה חדשה...");
        noteInput.setMinLines(3);
        noteInput.setMaxLines(5);
        noteInput.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        
        layout.addView(new android.widget.TextView(this) {{
            setText("הערות קיימות:");
            setTextSize(14);
            setPadding(0, 0, 0, 10);
        }});
        layout.addView(listView);
        layout.addView(new android.widget.TextView(this) {{
            setText("הערה חדשה:");
            setTextSize(14);
            setPadding(0, 20, 0, 10);
        }});
        layout.addView(noteInput);
        
        builder.setView(layout);
        
        // Long click listener to delete notes
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            // Require PIN to delete
            verifyDeletePin(() -> {
                shiftNotesManager.deleteShiftNote(position);
                adapter.remove(adapter.getItem(position));
                adapter.notifyDataSetChanged();
                Toast.makeText(MainActivity.this, "הערה נמחקה", Toast.LENGTH_SHORT).show();
            });
            return true;
        });
        
        builder.setPositiveButton("הוסף הערה", (dialog, which) -> {
            String newNote = noteInput.getText().toString().trim();
            if (!newNote.isEmpty()) {
                shiftNotesManager.saveShiftNote(newNote);
                // The adapter gets the last stored entry rather than newNote, so the row shows the
                // string exactly as the manager saved it.
                adapter.add(shiftNotesManager.getShiftNotes().get(shiftNotesManager.getShiftNotes().size() - 1));
                adapter.notifyDataSetChanged();
                noteInput.setText("");
                Toast.makeText(MainActivity.this, "הערה נוספה", Toast.LENGTH_SHORT).show();
            }
        });
        
        builder.setNeutralButton("נקה הכל", null); // Set to null, will be set in OnShowListener
        builder.setNegativeButton("סגור", null);
        
        android.app.AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> {
            Button neutralButton = dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL);
            neutralButton.setOnClickListener(view -> {
                // Require PIN to clear all notes
                verifyDeletePin(() -> {
                    shiftNotesManager.clearShiftNotes();
            adapter.clear();
            adapter.notifyDataSetChanged();
            Toast.makeText(MainActivity.this, "כל ההערות נמחקו", Toast.LENGTH_SHORT).show();
                });
            });
        });
        
        dialog.show();
    }
    
    /**
     * Same structure as the notes dialog, but for rules. No close button is set, so this dialog is
     * left through the add button, back, or an outside touch.
     */
    private void showShiftRulesDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("📜 חוקי משמרת");
        
        // Create layout
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);
        
        // ListView for existing rules
        android.widget.ListView listView = new android.widget.ListView(this);
        List<String> rules = shiftNotesManager.getShiftRules();
        android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, rules);
        listView.setAdapter(adapter);
        listView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 400));
        
        // EditText for new rule
        android.widget.EditText ruleInput = new android.widget.EditText(this);
        ruleInput.setHint("הקלד חוק חדש...");
        ruleInput.setMinLines(2);
        ruleInput.setMaxLines(4);
        ruleInput.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        
        layout.addView(new android.widget.TextView(this) {{
            setText("חוקים קיימים:");
            setTextSize(14);
            setPadding(0, 0, 0, 10);
        }});
        layout.addView(listView);
        layout.addView(new android.widget.TextView(this) {{
            setText("חוק חדש:");
            setTextSize(14);
            setPadding(0, 20, 0, 10);
        }});
        layout.addView(ruleInput);
        
        builder.setView(layout);
        
        // Long click listener to delete rules
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            verifyDeletePin(() -> {
                shiftNotesManager.deleteShiftRule(position);
                adapter.remove(adapter.getItem(position));
                adapter.notifyDataSetChanged();
                Toast.makeText(MainActivity.this, "חוק נמחק", Toast.LENGTH_SHORT).show();
            });
            return true;
        });
        
        builder.setPositiveButton("הוסף חוק", (dialog, which) -> {
            String newRule = ruleInput.getText().toString().trim();
            if (!newRule.isEmpty()) {
                shiftNotesManager.saveShiftRule(newRule);
                // As with notes, the row added is the last stored rule, read back from the
                // manager.
                adapter.add(shiftNotesManager.getShiftRules().get(shiftNotesManager.getShiftRules().size() - 1));
                adapter.notifyDataSetChanged();
                ruleInput.setText("");
                Toast.makeText(MainActivity.this, "חוק נוסף", Toast.LENGTH_SHORT).show();
            }
        });
        
        builder.setNeutralButton("נקה הכל", null);
        
        android.app.AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> {
            Button neutralButton = dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL);
            neutralButton.setOnClickListener(view -> {
                verifyDeletePin(() -> {
                    shiftNotesManager.clearShiftRules();
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    Toast.makeText(MainActivity.this, "כל החוקים נמחקו", Toast.LENGTH_SHORT).show();
                });
            });
        });
        
        dialog.show();
    }
    
    /**
     * List dialog for links. A tap opens the link in a browser, a long press deletes it after the
     * PIN prompt, and the fields below add a new entry with a label and a URL.
     */
    private void showShiftLinksDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("🔗 לינקים");
        
        // Create layout
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);
        
        // ListView for existing links
        android.widget.ListView listView = new android.widget.ListView(this);
        List<String> links = shiftNotesManager.getShiftLinks();
        android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, links);
        listView.setAdapter(adapter);
        listView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 400));
        
        // EditText for link label
        android.widget.EditText labelInput = new android.widget.EditText(this);
        labelInput.setHint("כותרת הלינק...");
        labelInput.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        
        // EditText for URL
        android.widget.EditText urlInput = new android.widget.EditText(this);
        urlInput.setHint("URL (כתובת הלינק)...");
        urlInput.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_URI);
        urlInput.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        
        layout.addView(new android.widget.TextView(this) {{
            setText("לינקים קיימים:");
            setTextSize(14);
            setPadding(0, 0, 0, 10);
        }});
        layout.addView(listView);
        layout.addView(new android.widget.TextView(this) {{
            setText("לינק חדש:");
            setTextSize(14);
            setPadding(0, 20, 0, 10);
        }});
        layout.addView(labelInput);
        layout.addView(urlInput);
        
        builder.setView(layout);
        
        // Click listener to open links
        listView.setOnItemClickListener((parent, view, position, id) -> {
            try {
                // The URL is the part after the first ' | ', or after the first bare '|', or the
                // whole entry if there is no separator. 'Team | host/page' yields 'host/page'.
                String linkData = links.get(position);
                String url = "";
                
                // Extract URL from link data (format: "label | url")
                if (linkData.contains(" | ")) {
                    String[] parts = linkData.split(" \\| ", 2);
                    if (parts.length == 2) {
                        url = parts[1].trim();
                    }
                } else if (linkData.contains("|")) {
                    String[] parts = linkData.split("\\|", 2);
                    if (parts.length == 2) {
                        url = parts[1].trim();
                    }
                } else {
                    // If no separator, assume the whole string is the URL
                    url = linkData.trim();
                }
                
                if (!url.isEmpty()) {
                    // Ensure URL has protocol
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "https://" + url;
                    }
                    
                    // Open link in browser
                    android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        Toast.makeText(MainActivity.this, "לא נמצא דפדפן לפתיחת הלינק", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "שגיאה בפתיחת הלינק: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, "לינק לא תקין", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(MainActivity.this, "שגיאה בפתיחת הלינק", Toast.LENGTH_SHORT).show();
            }
        });
        
        // Long click listener to delete links
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            verifyDeletePin(() -> {
                shiftNotesManager.deleteShiftLink(position);
                adapter.remove(adapter.getItem(position));
                adapter.notifyDataSetChanged();
                Toast.makeText(MainActivity.this, "לינק נמחק", Toast.LENGTH_SHORT).show();
            });
            return true;
        });
        
        builder.setPositiveButton("הוסף לינק", (dialog, which) -> {
            String label = labelInput.getText().toString().trim();
            String url = urlInput.getText().toString().trim();
            
            // Only the URL is required, so the label may be empty.
            if (!url.isEmpty()) {
                shiftNotesManager.saveShiftLink(label, url);
                adapter.add(shiftNotesManager.getShiftLinks().get(shiftNotesManager.getShiftLinks().size() - 1));
                adapter.notifyDataSetChanged();
                labelInput.setText("");
                urlInput.setText("");
                Toast.makeText(MainActivity.this, "לינק נוסף", Toast.LENGTH_SHORT).show();
            }
        });
        
        builder.setNeutralButton("נקה הכל", null);
        builder.setNegativeButton("סגור", null);
        
        android.app.AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> {
            Button neutralButton = dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL);
            neutralButton.setOnClickListener(view -> {
                verifyDeletePin(() -> {
                    shiftNotesManager.clearShiftLinks();
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    Toast.makeText(MainActivity.this, "כל הלינקים נמחקו", Toast.LENGTH_SHORT).show();
                });
            });
        });
        
        dialog.show();
    }
    
    /**
     * Scores are computed once, when the dialog opens. A contact added through the add button
     * shows up only after the refresh button is pressed.
     */
    private void showContactScoresDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("📊 ניקוד אנשי קשר");
        
        // Create layout
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);
        
        // Button to add new contact
        Button addContactBtn = new Button(this);
        addContactBtn.setText("➕ הוסף איש קשר למעקב");
        addContactBtn.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        addContactBtn.setOnClickListener(v -> showAddContactDialog());
        
        // ListView for contact scores
        android.widget.ListView listView = new android.widget.ListView(this);
        List<ContactScoreManager.ContactScore> scores = calculateContactScores();
        android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, formatContactScores(scores));
        listView.setAdapter(adapter);
        listView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 500));
        
        // Refresh button
        Button refreshBtn = new Button(this);
        refreshBtn.setText("🔄 רענן ניקוד");
        refreshBtn.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        // Recounts from the current allCalls and replaces every row in place.
        refreshBtn.setOnClickListener(v -> {
            List<ContactScoreManager.ContactScore> newScores = calculateContactScores();
            adapter.clear();
            adapter.addAll(formatContactScores(newScores));
            adapter.notifyDataSetChanged();
        });
        
        layout.addView(addContactBtn);
        layout.addView(new android.widget.TextView(this) {{
            setText("אנשי קשר במעקב:");
            setTextSize(14);
            setPadding(0, 10, 0, 10);
        }});
        layout.addView(listView);
        layout.addView(refreshBtn);
        
        builder.setView(layout);
        builder.setNegativeButton("סגור", null);
        builder.show();
    }
    
    /**
     * The name falls back to the phone number. The number is stored as typed, and scoring compares
     * strings exactly, so only calls whose logged number is written the same way are counted.
     */
    private void showAddContactDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("הוסף איש קשר למעקב");
        
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);
        
        android.widget.EditText nameInput = new android.widget.EditText(this);
        nameInput.setHint("שם איש הקשר...");
        nameInput.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        
        android.widget.EditText phoneInput = new android.widget.EditText(this);
        phoneInput.setHint("מספר טלפון...");
        phoneInput.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        phoneInput.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        
        layout.addView(new android.widget.TextView(this) {{
            setText("שם:");
            setTextSize(14);
            setPadding(0, 0, 0, 5);
        }});
        layout.addView(nameInput);
        layout.addView(new android.widget.TextView(this) {{
            setText("מספר טלפון:");
            setTextSize(14);
            setPadding(0, 10, 0, 5);
        }});
        layout.addView(phoneInput);
        
        builder.setView(layout);
        builder.setPositiveButton("הוסף", (dialog, which) -> {
            String name = nameInput.getText().toString().trim();
            String phone = phoneInput.getText().toString().trim();
            
            if (!phone.isEmpty()) {
                contactScoreManager.addContact(phone, name.isEmpty() ? phone : name);
                Toast.makeText(this, "איש קשר נוסף למעקב", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "נא להזין מספר טלפון", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("ביטול", null);
        builder.show();
    }
    
    /**
     * For each tracked contact, counts the incoming calls as answered and the missed calls as not
     * answered, using exact number matches in allCalls. Outgoing and other types are ignored. With
     * 3 incoming, 1 missed and 2 outgoing calls from a tracked number, answered is 3 and not
     * answered is 1. Before any analysis every count is 0.
     */
    private List<ContactScoreManager.ContactScore> calculateContactScores() {
        List<ContactScoreManager.ContactInfo> trackedContacts = contactScoreManager.getTrackedContacts();
        List<ContactScoreManager.ContactScore> scores = new ArrayList<>();
        
        for (ContactScoreManager.ContactInfo contact : trackedContacts) {
            ContactScoreManager.ContactScore score = new ContactScoreManager.ContactScore(
                    contact.getPhoneNumber(), contact.getName());
            
            // Count calls for this contact
            synchronized (allCalls) {
                for (CallDetail call : allCalls) {
                    String callNumber = call.getPhoneNumber();
                    if (callNumber != null && callNumber.equals(contact.getPhoneNumber())) {
                        if (call.getCallType() == CallLog.Calls.INCOMING_TYPE) {
                            score.incrementAnswered();
                        } else if (call.getCallType() == CallLog.Calls.MISSED_TYPE) {
                            score.incrementNotAnswered();
                        }
                    }
                }
            }
            
            scores.add(score);
        }
        
        // Sort by total calls (descending)
        scores.sort((a, b) -> Integer.compare(b.getTotalCalls(), a.getTotalCalls()));
        
        return scores;
    }
    
    /**
     * One multi-line row per score. %.1f with %% prints the rate with one decimal and a percent
     * sign, so 75.0 shows as '75.0%'. An empty list becomes a single placeholder row.
     */
    private List<String> formatContactScores(List<ContactScoreManager.ContactScore> scores) {
        List<String> formatted = new ArrayList<>();
        
        if (scores.isEmpty()) {
            formatted.add("אין אנשי קשר במעקב");
            return formatted;
        }
        
            for (ContactScoreManager.ContactScore score : scores) {
                String name = score.getName();
                if (name == null || name.isEmpty()) {
                    name = score.getPhoneNumber();
                }
                
                double rate = score.getAnswerRate();
                String scoreText = String.format(Locale.getDefault(),
                        "%s\n   טלפון: %s\n   ענה: %d | לא ענה: %d | סה\"כ: %d | אחוז תשובה: %.1f%%",
                        name,
                        score.getPhoneNumber(),
                        score.getAnsweredCount(),
                        score.getNotAnsweredCount(),
                        score.getTotalCalls(),
                        rate);
            
            formatted.add(scoreText);
        }
        
        return formatted;
    }
    
    /**
     * Settings actions: back to the menu, start or stop the call service, change the PIN, and
     * delete the stored lists. The delete and PIN-change actions go through verifyDeletePin.
     */
    private void showSettingsDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("⚙️ הגדרות");
        
        // Create layout
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);
        
        // Home button
        android.widget.Button homeButton = new android.widget.Button(this);
        homeButton.setText("🏠 חזור לתפריט הראשי");
        homeButton.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        homeButton.setOnClickListener(v -> {
            isMenuMode = true;
            setContentView(R.layout.activity_menu);
            initMenuViews();
        });
        
        // Delete all button
        android.widget.Button deleteAllButton = new android.widget.Button(this);
        deleteAllButton.setText("🗑️ נקה כל הנתונים");
        deleteAllButton.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        deleteAllButton.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFFFF5722));
        deleteAllButton.setOnClickListener(v -> {
            // After the PIN check, the three shift lists are cleared and a new ContactScoreManager
            // instance replaces the field.
            verifyDeletePin(() -> {
                shiftNotesManager.clearShiftNotes();
                shiftNotesManager.clearShiftRules();
                shiftNotesManager.clearShiftLinks();
                contactScoreManager = new ContactScoreManager(this);
                Toast.makeText(this, "כל הנתונים נמחקו", Toast.LENGTH_SHORT).show();
            });
        });
        
        // Service control buttons
        android.widget.Button startServiceButton = new android.widget.Button(this);
        startServiceButton.setText("▶️ הפעל שירות שיחות נכנסות");
        startServiceButton.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        startServiceButton.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF4CAF50));
        startServiceButton.setOnClickListener(v -> {
            // Check permission first
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The result comes back to onRequestPermissionsResult under code 101, which starts
                // the service on a grant.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        101);
            } else {
                startCallService();
            }
        });
        
        android.widget.Button stopServiceButton = new android.widget.Button(this);
        stopServiceButton.setText("⏹️ עצור שירות שיחות נכנסות");
        stopServiceButton.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        stopServiceButton.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFFFF5722));
        stopServiceButton.setOnClickListener(v -> {
            stopCallService();
        });
        
        // Change PIN button
        android.widget.Button changePinButton = new android.widget.Button(this);
        changePinButton.setText("🔑 שנה קוד PIN");
        changePinButton.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        changePinButton.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF9C27B0));
        changePinButton.setOnClickListener(v -> {
            // The current PIN is checked before the change dialog opens in its cancellable form.
            verifyDeletePin(() -> {
                showSetPinDialog(false); // false = can be canceled
            });
        });
        
        layout.addView(homeButton);
        layout.addView(new android.widget.TextView(this) {{
            setText("");
            setHeight(20);
        }});
        layout.addView(startServiceButton);
        layout.addView(new android.widget.TextView(this) {{
            setText("");
            setHeight(10);
        }});
        layout.addView(stopServiceButton);
        layout.addView(new android.widget.TextView(this) {{
            setText("");
            setHeight(10);
        }});
        layout.addView(changePinButton);
        layout.addView(new android.widget.TextView(this) {{
            setText("");
            setHeight(20);
        }});
        layout.addView(deleteAllButton);
        
        builder.setView(layout);
        builder.setNegativeButton("סגור", null);
        builder.show();
    }
    
    /**
     * From the analysis screen, back returns to the menu layout instead of leaving the activity.
     * From the menu it behaves as usual.
     */
    @Override
    public void onBackPressed() {
        // If we're not in menu mode, go back to menu
        if (!isMenuMode) {
            isMenuMode = true;
            setContentView(R.layout.activity_menu);
            initMenuViews();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Maps the three counted call types to labels. Every other type gets the unknown label, the
     * same one used for missing names and numbers.
     */
    private String getCallTypeHebrew(int callType) {
        switch (callType) {
            case CallLog.Calls.INCOMING_TYPE:
                return "נכנסת";
            case CallLog.Calls.OUTGOING_TYPE:
                return "יוצאת";
            case CallLog.Calls.MISSED_TYPE:
                return "לא נענתה";
            default:
                return "לא ידוע";
        }
    }
}
