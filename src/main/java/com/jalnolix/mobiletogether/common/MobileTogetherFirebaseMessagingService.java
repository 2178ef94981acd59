/*
 * Handles Firebase Cloud Messaging callbacks for the app. An incoming data message that names both
 * a server and a workflow goes one of two ways. If the running workflow screen is in the
 * foreground and shows that workflow on that server, the message is handed straight to it.
 * Otherwise it becomes a system notification whose tap and buttons relaunch the app through its
 * splash screen, with the message data as extras. A new push token is stored in the core API and,
 * for customized apps, is also flagged on the current server and resent through the working
 * activity. When no shared application context is set, both callbacks briefly install this service
 * as that context and clear it again afterwards.
 */
package com.jalnolix.mobiletogether.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.jalnolix.mobiletogether.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public class MobileTogetherFirebaseMessagingService extends FirebaseMessagingService
{
	private static final String TAG = "MTMessagingService";

	@Override public void onDeletedMessages()
	{
		super.onDeletedMessages();
	}

	@Override public void onMessageReceived(RemoteMessage remoteMessage)
	{
	    // Starts true and is cleared when the message lacks a server or workflow, or is delivered
	    // to the open activity; only a message still flagged at the end becomes a notification.
	    boolean bInitiatedByPush = true;
		// When no activity has set the shared context, the service stands in for it until the end
		// of this method, and the uncaught-exception handler is installed at the same time.
		if (MobileTogetherActivityBase.s_m_oApplicationContext == null)
		{
	        MobileTogetherActivityBase.s_m_oApplicationContext = this;
			MobileTogetherActivityBase.EnsureUncaughtExceptionHandler();
		}

		Log.d(TAG, "From: " + remoteMessage.getFrom());
		String strReceivedServerAddress = null;
		String strReceivedWorkflowName = null;
		boolean bAlwaysShow = false;

		final HashMap<String, String> params = new HashMap<>();
		if (remoteMessage.getData().size() > 0)
		{
			for (String key : remoteMessage.getData().keySet())
			{
				String value = remoteMessage.getData().get(key);
				if (value == null)
					continue;
				if (key.equals("mt_server"))
					strReceivedServerAddress = value;
				if (key.equals("mt_workflow"))
					strReceivedWorkflowName = value;
				// Only the key's presence matters: any non-null value, even "false", forces a
				// notification.
				if (key.equals("mt_show_always"))
					bAlwaysShow = true;
				// Every non-null entry, including the recognised mt_ keys, is copied, so the
				// activity and the notification both receive the full map.
				params.put(key, value);
			}
		}

		// ignore the message if no server address or workflow name has been provided
		if (strReceivedServerAddress == null || strReceivedWorkflowName == null)
			bInitiatedByPush = false;

		if (bInitiatedByPush)
		{
			MobileTogetherWorkingActivity activity = MobileTogetherWorkingActivity.getInstance();
			// Delivery in place is tried only when a working activity exists, is not paused, and
			// the sender did not set mt_show_always.
			if (activity != null && !bAlwaysShow && !activity.activityWasPaused)
			{
				// check if the message is for the open activity
                String strCurrServer = activity.getCurrentServerName();
                String strCurrWorkflow = activity.getCurrentWorkflowName();
				AppSettings.ServerConfig server = AppSettings.getInstance().findServerByName(strCurrServer);
				// The received address must equal the address configured for the activity's
				// current server, or be empty to match whichever server that is; the workflow
				// names must match exactly. A current server name not found in the settings never
				// matches.
				if ( (server != null && (server.getAddress().equals(strReceivedServerAddress) || strReceivedServerAddress.isEmpty())) && (strCurrWorkflow != null && strCurrWorkflow.equals(strReceivedWorkflowName)) )
				{
					// submitParameters is posted to the main looper because this callback arrives
					// on a Firebase worker thread, not the UI thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override public void run() {
							activity.submitParameters(params);
						}
					});
					bInitiatedByPush = false;
				}
			}
			
			if (bInitiatedByPush)
				showNotification(params);			
		}

		// Cleared only if this service installed itself above, so a context set by a running
		// activity is left in place.
		if (MobileTogetherActivityBase.s_m_oApplicationContext == this)
            MobileTogetherActivityBase.s_m_oApplicationContext = null;
  	}

	@Override public void onNewToken(String token)
	{
		super.onNewToken(token);

		// The token reaches the API in every case, before the early return below.
		MobileTogetherActivityBase.GetApiWithoutWorkflow().SetPushNotificationToken(token);

		if ( MobileTogetherAppBase.GetInstance() == null || !MobileTogetherAppBase.GetInstance().IsAppCustomized() )
		{
			// The push token is already stored in the API, so we are fine here.
			return;
		}

		if (MobileTogetherActivityBase.s_m_oApplicationContext == null)
		{
			MobileTogetherActivityBase.s_m_oApplicationContext = this;
			MobileTogetherActivityBase.EnsureUncaughtExceptionHandler();
		}

		// Marks the current server as having an unsent token; when a working activity is open it
		// is also asked to send the token now.
		AppSettings.ServerConfig server = AppSettings.getInstance().getCurrentServer();
		if (server != null)
			server.pushTokenPending = true;

		MobileTogetherWorkingActivity activity = MobileTogetherWorkingActivity.getInstance();
		if (activity != null)
			activity.sendPushNotificationTokenIfNeeded();

		if (MobileTogetherActivityBase.s_m_oApplicationContext == this)
			MobileTogetherActivityBase.s_m_oApplicationContext = null;
	}

    /**
     * Create and show a notification containing the received FCM message.
     */
    private void showNotification(HashMap<String, String> params)
    {
        // A null intent from the app base means no notification is posted.
        Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForSplashscreenActivity(this);
        if (intent == null)
            return;

        for (String key : params.keySet())
            intent.putExtra(key, params.get(key));

        String btn_tag = params.get("mt_tag");

        // With a non-empty mt_tag the id stays 0, so the notification is keyed by its tag and a
        // later message with the same tag replaces it; without a tag the id is the current time in
        // milliseconds cast to int (its low 32 bits), giving each message its own slot.
        int id = 0;
        if (btn_tag == null || btn_tag.isEmpty())
            id = (int)System.currentTimeMillis();
        // Carries the same id that is used below as the request code and the notification id.
        intent.putExtra("mt_remove_id", id);

        // bring the app to front on click
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // From Android 12 (S) every PendingIntent must declare its mutability, so FLAG_MUTABLE is
        // added there. FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with
        // the same request code, and FLAG_ONE_SHOT lets it fire once.
        int android_s_compatible_PendingIntent_flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? android_s_compatible_PendingIntent_flags : (PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));

        String channelId = getString(R.string.push_notification_channel_id);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(MobileTogetherAppBase.GetInstance().GetResourceId_PushNotificationIcon())
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentIntent(pendingIntent)
                ;

        String mt_title = params.get("mt_title");
        String mt_text = params.get("mt_body");

        if (mt_title != null)
            notificationBuilder.setContentTitle(mt_title);
        if (mt_text != null)
            notificationBuilder.setContentText(mt_text);

        {
            int NOTIFICATION_COLOR;
            // A failed colour lookup is only logged; the notification is still shown with the
            // default colour.
            try
            {
                NOTIFICATION_COLOR = getResources().getColor(R.color.colorPushNotification);
                notificationBuilder.setColor(NOTIFICATION_COLOR);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        // At most three buttons. The loop stops at the first number without text, so with texts
        // for 1 and 3 but not 2 only button 1 appears. A missing mt_btn_id_N falls back to N, e.g.
        // "2" for the second button.
        for (int nBtn = 1; nBtn <= 3; nBtn++)
        {
            String strBtnId = String.valueOf(nBtn);
            String btn_text = params.get("mt_btn_text_" + strBtnId);
            String btn_id = params.get("mt_btn_id_" + strBtnId);

            if (btn_text == null || btn_text.isEmpty())
                break;

            if (btn_id == null || btn_id.isEmpty())
                btn_id = strBtnId;

            // Each button gets its own copy of the content intent so that mt_pressed_button_id
            // differs per button. Request code id + nBtn keeps the button PendingIntents distinct
            // from the content one (request code id) and from each other, since differing extras
            // alone do not make PendingIntents different.
            Intent button_intent = (Intent)intent.clone();
            button_intent.putExtra("mt_pressed_button_id", btn_id);

            PendingIntent button_pendingIntent = PendingIntent.getActivity(this, id + nBtn, button_intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? android_s_compatible_PendingIntent_flags : (PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));

            NotificationCompat.Action.Builder action_builder = new NotificationCompat.Action.Builder(0, btn_text, button_pendingIntent);
            NotificationCompat.Action action = action_builder.build();

            notificationBuilder.addAction(action);
        }

		String mt_btitle = params.get("mt_big_title");
		String mt_btext = params.get("mt_big_text");
		String mt_bsummary = params.get("mt_big_summary");
		// The expanded text style is applied when any of the three big fields is present; the
		// missing ones are passed as null.
		if (mt_btitle != null || mt_btext != null || mt_bsummary != null)
		{
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.setBigContentTitle(mt_btitle);
			bigTextStyle.setSummaryText(mt_bsummary);
			bigTextStyle.bigText(mt_btext);
			notificationBuilder.setStyle(bigTextStyle);
		}

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The pair (tag, id) identifies the notification for replacement and cancellation.
        notificationManager.notify(btn_tag, id, notificationBuilder.build());
    }
}
