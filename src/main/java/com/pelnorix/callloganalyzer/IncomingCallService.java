/*
 * Runs as a foreground service that watches the phone's call state and offers a quick-note screen
 * for incoming calls. onCreate first registers the notification channel and posts the persistent
 * notification, then attaches a call-state listener. A ringing event records the number and time,
 * posts a tappable incoming-call notification and, if the auto_open_on_call preference is true,
 * opens QuickNoteActivity. An idle event within five seconds of the last recorded ring opens the
 * same screen again. The listener is kept in a field for the service's lifetime and detached in
 * onDestroy.
 */
package com.pelnorix.callloganalyzer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class IncomingCallService extends Service {
    
    private static final String TAG = "IncomingCallService";
    private static final String CHANNEL_ID = "incoming_call_channel";
    private static final int NOTIFICATION_ID = 1;
    
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Number of the most recent ring that had a non-empty number; only a later such ring
     * overwrites it, and nothing resets it to null.
     */
    private String lastIncomingNumber = null;
    /**
     * Wall-clock milliseconds of that ring, compared against the time of each later idle event.
     */
    private long lastCallTime = 0;
    
    @Override
    public void onCreate() {
        super.onCreate();
        // On Android 8 and later the channel must exist before startForeground posts its
        // notification, so this call has to come first.
        createNotificationChannel();
        startForeground(NOTIFICATION_ID, createNotification());
        
        // Initialize telephony manager and phone state listener
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                super.onCallStateChanged(state, phoneNumber);
                
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        // Incoming call
                        if (phoneNumber != null && !phoneNumber.isEmpty()) {
                            lastIncomingNumber = phoneNumber;
                            lastCallTime = System.currentTimeMillis();
                            handleIncomingCall(phoneNumber);
                        }
                        break;
                        
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        // Call answered or outgoing call
                        break;
                        
                    case TelephonyManager.CALL_STATE_IDLE:
                        // Call ended
                        if (lastIncomingNumber != null && 
                            (System.currentTimeMillis() - lastCallTime) < 5000) {
                            // Call ended within 5 seconds of ringing, allow entering a quick note
                            openQuickNoteActivity(lastIncomingNumber);
                        }
                        break;
                }
            }
        };
        
        // Start listening to phone state
        try {
            // Without phone-state permission registration throws; the error is only logged, and
            // the service keeps running but receives no call events.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {
            Log.e(TAG, "Permission denied for phone state", e);
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
    
    private void handleIncomingCall(String phoneNumber) {
        // Show a notification for incoming call
        showIncomingCallNotification(phoneNumber);
        
        // Check if auto-open is enabled in the app settings
        SharedPreferences preferences = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // The preference defaults to false, so the screen opens on ringing only when the setting
        // was saved as true.
        boolean autoOpen = preferences.getBoolean("auto_open_on_call", false);
        
        if (autoOpen) {
            openQuickNoteActivity(phoneNumber);
        }
    }
    
    private void openQuickNoteActivity(String phoneNumber) {
        Intent intent = new Intent(this, QuickNoteActivity.class);
        intent.putExtra("phone_number", phoneNumber);
        // NEW_TASK is required when starting an activity from a service context; CLEAR_TOP clears
        // any activities above an existing QuickNoteActivity in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                       Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        try {
            startActivity(intent);
        } catch (Exception e) {
                Log.e(TAG, "Failed to open QuickNoteActivity", e);
        }
    }
    
    private void showIncomingCallNotification(String phoneNumber) {
        Intent intent = new Intent(this, QuickNoteActivity.class);
        intent.putExtra("phone_number", phoneNumber);
        
        // Request code 0 with FLAG_UPDATE_CURRENT means each later ring reuses this PendingIntent
        // and replaces its phone_number extra with the newest number; tapping the notification and
        // tapping its action both use it.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle("שיחה נכנסת")
            .setContentText("מספר: " + phoneNumber)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .addAction(android.R.drawable.ic_menu_edit, "הוסף הערה", pendingIntent);
        
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Id 2 keeps this notification separate from the foreground one with id 1, so posting
            // it never replaces the service notification.
            notificationManager.notify(2, builder.build());
        }
    }
    
    private Notification createNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        // Tapping the persistent notification opens MainActivity.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("אפליסטודנט פעיל")
            .setContentText("השירות מאזין לשיחות נכנסות")
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentIntent(pendingIntent)
            .build();
    }
    
    private void createNotificationChannel() {
        // Notification channels exist only from Android 8 onward; earlier versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Incoming Calls",
                NotificationManager.IMPORTANCE_DEFAULT
            );
            
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // LISTEN_NONE detaches the listener so no call-state callbacks reach the destroyed
        // service.
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }
}
