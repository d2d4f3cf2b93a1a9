package com.elvirix.awesome.android;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.LoginActivity;
import com.elvirix.awesome.android.gui.history.HistoryActivity;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;
import java.util.Hashtable;

/**
 * Posts the ongoing status notification, chat notifications with an inline reply action, and
 * missed-session notifications.
 */
public class PTTService extends Service {
	private final String TAG = this.getClass().getSimpleName();

	NotificationCompat.Builder notificationBuilder;

	private volatile NotificationManagerCompat mNotificationManager;

	CharSequence name;
	String desc;

	private String ChatChannelID;

	String ChannelID;
	int imp;
	private NotificationChannel mChatChannel;

	/**
	 * Static flags shared across the process: with display false the status LED is driven through
	 * notification lights, and with deviceTM7P set it is driven through activateLEDonTM7P.
	 */
	public static boolean deviceTM7P;
	public static boolean display = true;

	Hashtable<Integer, Integer> chatIds;
	/**
	 * Maps the negated user id to the number of missed sessions.
	 */
	Hashtable<Integer, Integer> sessionIds;

	private void updateSessionNotification(String sourceAlias, int userId) {
		int icon = R.drawable.missed;
		// The notification id and the sessionIds key use the negated user id, the same negation
		// direct chats get in updateMessageNotification.
		userId = -userId;
		String contentTitle = getResources().getString(R.string.missed_call);
		PendingIntent contentIntent = null;
		Notification notes;

		if (sessionIds.contains(userId)) {
			// The stored count plus one, so a stored 0 is shown as 1.
			int seshNo = sessionIds.get(userId) + 1;

			Log.e(TAG, "session number " + seshNo);

			sessionIds.remove(userId);
			sessionIds.put(userId, seshNo);

			notificationBuilder.setNumber(seshNo);

			notes = notificationBuilder.build();
			notifyUser(mNotificationManager, userId, notes);

			return;
		} else {
			// A first missed session from this caller is stored with count 0.
			sessionIds.put(userId, 0);
		}

		Intent notificationIntent = new Intent(this, HistoryActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Intent m_intent = new Intent(this,IntentReceiver.class);
		m_intent.setAction("com.ptt.session.start");
		// The notification id extra carries the negated id this notification is posted under.
		m_intent.putExtra(Notification.EXTRA_NOTIFICATION_ID, userId);
		// the caller's original (non-negated) user id
		m_intent.putExtra("UserId", -userId);

		// The request code is the negated user id, so each caller gets a separate PendingIntent;
		// extras alone do not make two PendingIntents distinct.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			contentIntent = PendingIntent.getActivity(this, userId, m_intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			contentIntent = PendingIntent.getActivity(this, userId, m_intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		}
		else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			contentIntent = PendingIntent.getActivity(this, userId, m_intent , PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		}

		String label = String.format(getResources().getString(R.string.users_context_menu_call), sourceAlias);

		NotificationChannel seshChannel = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence seshName = "TalkIPS";
			String seshDesc = "Session channel of PTT Service";

			String seshChannelID ="TalkIP_channel_session";

			// Creating a channel whose id already exists does not change its importance or light
			// color, so later changes to imp or these settings only reach devices where the
			// channel is new.
			seshChannel = new NotificationChannel(seshChannelID, seshName, imp);

			seshChannel.setDescription(seshDesc);
			seshChannel.setLightColor(Color.CYAN);
			seshChannel.canShowBadge();
			seshChannel.setShowBadge(true);
			seshChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			mNotificationManager.createNotificationChannel(seshChannel);
		}

		// This channel id has to match seshChannelID above, or the notification is posted to a
		// channel that was never created.
		NotificationCompat.Builder tmpBuilder =
				(new NotificationCompat.Builder(getApplicationContext(), "TalkIP_channel_session")
						.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), icon))
						.setColor(Color.RED).setSmallIcon(icon)
						.setContentText(sourceAlias)
						.setContentTitle(contentTitle)
						.setContentIntent(contentIntent)
						.addAction(R.drawable.out, label, contentIntent)
						.setAutoCancel(true)
						.setOnlyAlertOnce(true)
						.setLights(Color.WHITE, 500, 2000));

		// The action above keeps the first one-shot intent; only the tap on the notification body
		// uses the intent built here.
		contentIntent = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			contentIntent = PendingIntent.getActivity(this, userId, m_intent , PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else{
			contentIntent = PendingIntent.getActivity(this, 0, notificationIntent , PendingIntent.FLAG_UPDATE_CURRENT);
		}
		if (contentIntent == null) {
			Log.e(TAG, "notification would be null for missed session from " + sourceAlias);
			return;
		}
		tmpBuilder.setContentIntent(contentIntent);

		notes = tmpBuilder.build();
		try {
			notifyUser(mNotificationManager, userId, notes);
		} catch (Exception e) {
			// failures to post the notification are ignored
		}
	}

	private void notifyUser(NotificationManagerCompat notificationManager ,int userId, Notification notification) {
		// From API 33 on, nothing is posted unless POST_NOTIFICATIONS has been granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (checkSelfPermission( android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				Log.e(TAG, "POST_NOTIFICATION permission not yet granted!");
				return;
			}
		}
		notificationManager.notify(userId , notification);
	}

	public void cancelSessionNotification(int userId, String tag) {
		Log.d(TAG, "cancelSessionNotification " + userId + " manager " + mNotificationManager);
		mNotificationManager.cancel(null ,userId);
		mNotificationManager.cancel(userId);
	}

	private Notification getStatusNotification(String status, int pttInstructionState) {
		int icon = R.drawable.icon;
		PendingIntent contentIntent;
		Intent notificationIntent = new Intent(this, LoginActivity.class);
		Resources res = getResources();
		String appName = res.getString(R.string.app_name);
		String pre = "";
		String text = "";

		// While disconnected, tapping opens LoginActivity; once connected, it opens
		// ElvirixTabActivity with the alias and status.
		if (getClient() == null ||
				getClient().getClientDescriptor() == null ||
				!getClient().isConnected()) {
			text = res.getText(R.string.statusbar_disconnected).toString();
		} else {
			if (status == null || status.equals("")) {
				// When no status is passed, an SOS status is shown as "OK" and any other status by
				// its name.
				if (getClient().getStatusDescriptor().equals(StatusDescriptor.STATUS_SOS)) {
					status = "OK";
				} else {
					status = getClient().getStatusDescriptor().name;
				}
			}

			pre = getClient().getClientDescriptor().alias + ": ";
			text = pre + status;
			notificationIntent = new Intent(this, ElvirixTabActivity.class);
		}

		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		String contentText = text;
		String contentTitle = appName + " - " + contentText;

		NotificationChannel statusChannel;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence statusName = this.name;
			String statusDescription = desc;
			statusChannel = new NotificationChannel(ChannelID, statusName, imp);
			statusChannel.setDescription(statusDescription);
			statusChannel.canShowBadge();
			statusChannel.setShowBadge(true);
			statusChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			mNotificationManager.createNotificationChannel(statusChannel);
		}

		NotificationCompat.Builder builder;
		builder = (NotificationCompat.Builder) (new NotificationCompat.Builder(getApplicationContext(), this.ChannelID)).setLargeIcon(BitmapFactory.decodeResource(this.getResources(), icon));
		builder.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);
		builder.setSmallIcon(R.drawable.icon_statusbar).setContentText(contentTitle).setContentTitle(appName).setAutoCancel(false).setOngoing(true);

		if (!display) {
			// From Android O on, lights come from the channel and this call has no effect.
			// Instruction states up to 2 give red and higher states give blue; an off time of 0
			// keeps the light on.
			builder.setLights(pttInstructionState <= 2 ? Color.RED : Color.BLUE, 100, 0);
		} else if (deviceTM7P) {
			activateLEDonTM7P(pttInstructionState > 2);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
		}
		else{
			contentIntent = PendingIntent.getActivity(this, 0, notificationIntent , PendingIntent.FLAG_UPDATE_CURRENT);
		}
		if (contentIntent == null) {
			Log.e(TAG, "notification would be null for status " + text);
			return null;
		}
		builder.setContentIntent(contentIntent);

		return builder.build();

	}

	public void updateMessageNotification(GenericMessage message) {
		int userId = message.getSenderId();
		// Messages sent by the logged-in user never raise a notification.
		if (userId == getClient().getUserId()) {
			return;
		}
		PendingIntent contentIntent;
		Intent notificationIntent;
		boolean group = PTTMessageConstants.GROUP_CHAT_TYPE.equals(message.getType());

		// direct chats are keyed by the negated sender id, group chats by the group id
		if (!group) {
			userId = -userId;
		}
		if (mNotificationManager == null) {
			mNotificationManager = NotificationManagerCompat.from(this);
		}
		// A read message removes its notification instead of posting one.
		if (message.isRead() ) {
			cancelChatNotification(userId);
			return;
		}

		long timeStamp = 0;
		// A message without a receive date is dropped without a notification.
		try {
			timeStamp = message.getReceiveDate().getTime();
		} catch (NullPointerException npe) {
			Log.w(TAG, "Nullpointer trying to get timestamp " + npe);
			return;
		}

		int icon_nw = R.drawable.chat_selected_unread;
		String msgText = "";
		String userAlias = message.getSenderAlias();
		if (group) {
			GroupDescriptor gd = null;
			try {
				// The first character of the recipients string is stripped before the group
				// lookup. If the lookup fails, userId stays the sender id and the title is empty.
				String rec = message.getAttributes().getRecipients().substring(1);
				gd = getClient().getGroupListController().getMyGroup(rec).group;
				userId = gd.getGroupId();
			} catch (Exception e) {
				Log.e(TAG, "exception group null");
			}
			Log.d(TAG, "getChatFromMessage group id " + userId + " message " + message + " other action of " + message.getSenderId());
			userAlias = gd==null?"":gd.getGroupName();
			msgText = message.getSenderAlias() + ": ";
		}
		try {
			msgText += message.getTextBody().getText();
		} catch (Exception e) {
			Log.e(TAG, "could not summarize message" + e);
		}
		// Longer texts are cut to 80 characters: a 100-character text keeps 77 characters plus
		// "...".
		if (msgText.length() > 80) {
			msgText = msgText.substring(0, 77) + "...";
		}

		notificationIntent = new Intent(this, ElvirixTabActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra("GroupChat", group);
		notificationIntent.putExtra("ActiveChat", userId);

		ChatChannelID = getResources().getString(R.string.app_name) + "_chat";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The chat channel is created only once for each service instance.
			if (mChatChannel == null) {
				CharSequence chatName = getResources().getString(R.string.app_name) + "C";
				String chatDescription = "Chat channel of PTT Service";

				mChatChannel = new NotificationChannel(ChatChannelID, chatName, imp);

				mChatChannel.setDescription(chatDescription);
				mChatChannel.setLightColor(Color.CYAN);
				mChatChannel.canShowBadge();
				mChatChannel.setShowBadge(true);
				mChatChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
				mNotificationManager.createNotificationChannel(mChatChannel);
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// The request code is the chat's id, so each chat keeps its own ActiveChat extra, and
			// FLAG_UPDATE_CURRENT refreshes the extras for a chat that is already showing.
			contentIntent = PendingIntent.getActivity(this, userId, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			this.notificationBuilder =
					(NotificationCompat.Builder) new NotificationCompat.Builder(getApplicationContext(), ChatChannelID)
							.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
							.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
							.setSmallIcon(icon_nw)
							.setContentTitle(userAlias)
							.setContentText(msgText).setAutoCancel(true)
							.setLights(Color.BLUE, 500, 2000)
							.setWhen(timeStamp)
							.setContentIntent(contentIntent);
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			contentIntent = PendingIntent.getActivity(this, userId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			this.notificationBuilder =
					(NotificationCompat.Builder) new NotificationCompat.Builder(getApplicationContext(), ChatChannelID)
							.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
							.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
							.setSmallIcon(icon_nw)
							.setContentTitle(userAlias)
							.setContentText(msgText).setAutoCancel(true)
							.setLights(Color.BLUE, 500, 2000)
							.setWhen(timeStamp)
							.setContentIntent(contentIntent);
		}
		else {
			contentIntent = PendingIntent.getActivity(this, userId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			this.notificationBuilder =
					(NotificationCompat.Builder) new NotificationCompat.Builder(getApplicationContext(), ChatChannelID)
							.setLargeIcon(BitmapFactory.decodeResource(getResources(), icon_nw))
							.setSmallIcon(icon_nw)
							.setContentTitle(userAlias)
							.setContentText(msgText).setAutoCancel(true)
							.setOnlyAlertOnce(true)
							.setLights(Color.BLUE, 500, 2000)
							.setWhen(timeStamp)
							.setContentIntent(contentIntent);
		}

		// The typed reply is stored in the result bundle under this key, so whatever reads the
		// reply must use the same string.
		RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply")
				.setLabel(getResources().getString(R.string.chat_message_reply) + " " + userAlias).build();

		Intent replyIntent = new Intent(this, IntentReceiver.class);
		replyIntent.setAction("com.ptt.send.message");

		replyIntent.putExtra("UserId", userId);
		replyIntent.putExtra("GroupChat", group);
		replyIntent.putExtra("Alias", userAlias);

		PendingIntent replyPendingIntent = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// A PendingIntent carrying a RemoteInput has to be mutable on API 31+ so the system
			// can add the typed reply to the broadcast.
			replyPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), userId, replyIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			replyPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), userId, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			replyPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), userId, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		Log.d(TAG, "no exception trigger reply");

		NotificationCompat.Action action = new NotificationCompat.Action.Builder(
				R.drawable.ic_chat_send, getResources().getString(R.string.chat_message_reply)
				+ " " + userAlias, replyPendingIntent)
				.addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build();

		Notification notes;
		this.notificationBuilder.addAction(action);
		this.notificationBuilder.build();
		notes = this.notificationBuilder.build();

		// Direct chats are posted under the negated sender id and group chats under the group id;
		// cancelChatNotification must be given the same id.
		notifyUser(mNotificationManager, userId, notes);
	}

	public void cancelChatNotification(int userId) {
		mNotificationManager.cancel(userId);
		chatIds.remove(userId);
	}

}
