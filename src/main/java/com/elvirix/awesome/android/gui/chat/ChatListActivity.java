/*
 * Shows the user's open chats in a ListView inside the chat tab's activity group and refreshes the
 * list when chat messages are created or changed. Setup comes in two stages: onCreateNoService
 * sets the layout and the static list reference, and onCreateService registers for direct and
 * group chat messages and builds a ChatAdapter, which it also hands to the parent
 * ChatActivityGroup. onDestroy removes both listeners again. Tapping a row makes that chat the
 * service's current chat and replaces the group's view with a ChatActivity.
 */
package com.elvirix.awesome.android.gui.chat;

import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.PTTServiceActivity;

import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageListener;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;

public class ChatListActivity extends PTTServiceActivity implements GenericMessageListener {
	
	private final String TAG = this.getClass().getSimpleName();
	private static boolean debugLogging = false;
	
	/**
	 * Points at the most recently created instance; assigned in onCreateNoService.
	 */
	public static ChatListActivity list;
	/**
	 * Stays null until onCreateService runs, which is why onResume checks it before refreshing.
	 */
	private ChatAdapter chatAdapter = null;
	
	@Override
    protected void onResume() {
		if(debugLogging)
			Log.d(TAG, "onResume");
		super.onResume();
		// Makes the hardware volume keys act on the stream named by
		// AndroidAudioManager.audioStream while this screen is shown.
		setVolumeControlStream(AndroidAudioManager.audioStream);
		if (chatAdapter != null)
			updateList();
	}
	
	@Override
	protected void onDestroy() {
		PTTService pttService = getService();
		// The listeners can only be removed while the service is reachable, so a null service
		// skips that step.
		if (pttService != null) {
			pttService.getMessageTypeHandler(PTTMessageConstants.DIRECT_CHAT_TYPE).removeListener(this);
			pttService.getMessageTypeHandler(PTTMessageConstants.GROUP_CHAT_TYPE).removeListener(this);
		}
		super.onDestroy();
	}
	
	@Override
	public void onCreateNoService() {
		if(debugLogging)
			Log.d(TAG, "onCreateNoService");
		list = this;
		setContentView(R.layout.chatlist);
	}
	
	@Override
	public void onCreateService() {
		if(debugLogging)
		Log.d(TAG, "onCreate");
		
		// Registering with both handlers sends changes in direct chats and in group chats to
		// onMessageCreatedOrChanged.
		getService().getMessageTypeHandler(PTTMessageConstants.DIRECT_CHAT_TYPE).addListener(this);
		getService().getMessageTypeHandler(PTTMessageConstants.GROUP_CHAT_TYPE).addListener(this);
		
		// define the ListView
		ListView lv = (ListView) findViewById(R.id.chatlist);
		chatAdapter = new ChatAdapter(this, getService());
		lv.setAdapter(chatAdapter);
		((ChatActivityGroup)getParent()).setChatAdapter(chatAdapter);
		
		lv.setOnItemClickListener(listItemClickListener);
		
		// chatAdapter was assigned just above, so the list is always filled once the service is
		// available.
		if (chatAdapter != null)
			updateList();
	}
	
	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row's chat is read from the adapter held by the parent group. If the row holds a
			// chat, its id becomes the service's current chat, and startChatWindow opens whatever
			// chat the service then reports.
			Chat chat = (Chat) ((ChatActivityGroup)getParent()).getChatAdapter().getItem(position);
			if (chat != null)
				getService().setChat(chat.getChatId());
			
			startChatWindow();
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
	    // Back key: without Easytalk branding the chat group steps back. With Easytalk and
	    // overview branding, the overview tab is shown instead. In every other case the default
	    // handling applies.
	    if(keyCode == KeyEvent.KEYCODE_BACK) {
	    	if (!PTTService.currentBrandingEasytalk) {
	    		if(debugLogging) Log.i(TAG, "chat tab keycode back");
	    		ChatActivityGroup.group.back(false);
	    		return true;
	    	} else if (PTTService.currentBrandingOverview) {
	    		ElvirixTabActivity.getInstance().switchTabByTag("overview");
	    		return true;
	    	}
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onMessageArrived(GenericMessage msg) {}

	@Override
	public void onMessageCreatedOrChanged(GenericMessage msg, boolean fromReplica) {
		// A message without a sender is logged and dropped. Messages whose sender id equals the
		// client's own user id are also skipped, so only other users' messages refresh the list.
		if (msg.getSender() == null) {
			Log.e(TAG, "received message from sender 'null' ");
			return;
		}
		// ignore own messages
		if (msg.getSenderId() == getService().getClient().getUserId())
			return;
		updateList();
	}

	@Override
	public void onMessageDeleted(GenericMessage msg, boolean deleted) {}
	
	/**
	 * Returns true only when a ChatActivity was started for the service's current chat.
	 */
	private boolean startChatWindow() {
		PTTService pttService = getService();
		if (pttService == null) return false;
		
		long chatId = getService().getChat();
		if(debugLogging)
		Log.d(TAG, "start chat " + chatId);
		// The current chat must be among the open chats. Otherwise nothing opens and false is
		// returned.
		if (getService().getOpenChats().get(chatId) != null) {
			// The sign of the chat id picks the chat kind, and the extra carries its absolute
			// value. For example, -42 gives ActiveChat 42 with GroupChat false, while 42 gives
			// ActiveChat 42 with GroupChat true.
			long activeChat = (chatId >= 0) ? (int) chatId : (int) -chatId;
			Intent chatIntent = new Intent(this, ChatActivity.class);
			chatIntent.putExtra("ActiveChat", (int)activeChat);
			boolean isGroupChat = (chatId >= 0);
			chatIntent.putExtra("GroupChat", isGroupChat);
			// Starts the activity in the group's local activity manager under the id "show_chat"
			// with FLAG_ACTIVITY_CLEAR_TOP, then shows its decor view in place of the list.
			View view = ChatActivityGroup.group.getLocalActivityManager()
					.startActivity("show_chat", chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView();
			ChatActivityGroup.group.replaceView(view);
			if(debugLogging)
			Log.d(TAG, "start chat " + chatId + " successfull ");
			return true;
		} else {
			if(debugLogging)
			Log.e(TAG, "start chat " + chatId + " failed ");
		}
		return false;
	}
	
	@Override
	public void onControllerLoadOrReset() {
	}
	
	/**
	 * Swaps in the service's open chats on the calling thread and posts only notifyDataSetChanged
	 * to the UI thread. This lets the method be called both from message callbacks and from
	 * lifecycle methods.
	 */
	public void updateList() {
		chatAdapter.setData(getService().getOpenChats());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				chatAdapter.notifyDataSetChanged();
				
			}
		});
	}
}
