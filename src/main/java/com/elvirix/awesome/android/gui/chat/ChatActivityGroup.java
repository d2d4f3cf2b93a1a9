/*
 * Hosts the chat tab as an ActivityGroup. It keeps a small stack of decor views: the chat list at
 * the bottom and, above it, at most one chat view. onResume opens the chat that PTTService marks
 * as current, and the back handling closes it. File-chooser and camera results are passed to
 * ChatActivity.instance. The static group field is set in onCreate and read by the static
 * fileButton listener, and it points at the latest instance.
 */
package com.elvirix.awesome.android.gui.chat;

import android.Manifest;
import android.app.ActivityGroup;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.ipaulpro.afilechooser.utils.FileUtils;

import de.zaldevex.telco.voip.api.messaging.Chat;

import java.io.File;
import java.util.ArrayList;

public class ChatActivityGroup extends ActivityGroup
{
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Stack of child decor views. replaceView and back keep it at no more than two entries: index
	 * 0 is the ChatListActivity root and index 1 is the current chat view.
	 */
	private ArrayList<View> 		history;
	private ElvirixTabActivity 	parent;
	/**
	 * Request code that onActivityResult matches to route a chosen file to the open chat.
	 */
	protected static final int REQUEST_CODE_FILE_SELECTOR = 4712;
	/**
	 * Static so the static fileButton listener can read it; it holds the app name once onCreate
	 * has run.
	 */
	private static String fileChooserDialogTitle = "";
	/**
	 * Null until onCreate runs; fileButton and onBackPressed go through this reference rather than
	 * through this.
	 */
	public static ChatActivityGroup group;	// Singleton
	/**
	 * Set from outside through setActiveChat; while it is null, fileButton ignores clicks.
	 */
	private Chat activeChat = null;
	private boolean debugLogging = false;
	private ChatAdapter chatAdapter = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		if (debugLogging) Log.d(TAG, "OnCreate ");
		super.onCreate(savedInstanceState);

		View rootView = findViewById(android.R.id.content);
		// Pads the root by the combined status-bar and navigation-bar insets and consumes them, so
		// child views do not apply the same insets again.
		ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(
					WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.statusBars()
			);
			rootView.setPadding(insets.left, insets.top, insets.right, insets.bottom);
			return WindowInsetsCompat.CONSUMED;
		});


		this.history = new ArrayList<View>();
		// Assigned before the first child activity is started, so the static reference is already
		// in place while ChatListActivity is being created.
		group = this;

		// Key events are passed to this parent tab activity; it is null if the group is not hosted
		// there.
		parent = (ElvirixTabActivity) this.getParent();

		// The list activity's decor view becomes history entry 0, since history is empty when
		// replaceView is called here.
		View view = getLocalActivityManager().startActivity( "ChatListActivity", new Intent(this, ChatListActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		replaceView(view);

		fileChooserDialogTitle = getString(R.string.app_name);
	}


	/**
	 * Replaces the top entry but never the root. Trace: sizes go 0 → 1 (root added) → 2 (chat
	 * added); opening another chat removes index 1 first, so the size stays 2.
	 */
	public void replaceView(View view)
	{
		// Remove last entry if its not the root Activity,
		// thusly the actual activity is removed, not just hidden.
		if(history.size() > 1) 

			history.remove(history.size() - 1);

		history.add(view);

		setContentView(view);
	}


	/**
	 * Member method that reinitializes the
	 * active showed activity.
	 */
	public void back(boolean fallBackToParentGroup)
	{
		if (debugLogging) Log.d(TAG, "going back");

		// Only a chat view above the root is popped. When only the root is left, the group
		// finishes only if fallBackToParentGroup is true.
		if(history.size() > 1)
		{
			ChatActivity chatActivity = (ChatActivity)getLocalActivityManager().getActivity("show_chat");
			if (chatActivity != null)
			{
				chatActivity.setInactive();
			}
			// Clears the current chat to 0; otherwise onResume would find the chat still set and
			// open it again.
			PTTService.getInstance().setChat(0L);
			history.remove(history.size() - 1);
			setContentView(history.get(history.size() - 1));
			// Refreshes the list so the unread counter of the chat just left is updated.
			ChatListActivity.list.updateList(); // remove unread counter from list view

		} else if (fallBackToParentGroup)
		{
			// Used solely by onBackPressed()
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (debugLogging) Log.d(TAG, "going back onBackPressed");
		// Passing true lets Back finish the group once only the list is shown.
		group.back(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// For the Back key, the currentBrandingEasytalk branch returns on every path, switching to
		// the overview tab when that branding is set. The other branch saves the tab, pops a chat
		// view without ever finishing the group, and returns true.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if( PTTService.currentBrandingEasytalk)

				if(PTTService.currentBrandingOverview)
				{
					ElvirixTabActivity.getInstance().switchTabByTag("overview");
					return true;
				}

				// Fallback -  just in case some other mods didn't get defined
				else if (parent != null)

					return parent.onKeyDown(keyCode, event);
				else
				{
					return false;
				}

			else
			{
				if(ElvirixTabActivity.getInstance() != null)
					ElvirixTabActivity.getInstance().saveCurrentTab(); // To make sure old tab is saved!

				if (debugLogging) Log.i(TAG, "chat tab keycode back");

				back(false);
			}
			return true;
		} else 

			return parent.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Every key-up goes to the parent, so parent must be non-null here.
		return parent.onKeyUp(keyCode, event);
	} 

	public void setChatAdapter(ChatAdapter adapter)
	{
		chatAdapter = adapter;
	}

	public ChatAdapter getChatAdapter()
	{
		return chatAdapter;
	}

	@Override
	protected void onResume()
	{
		// 0 stands for "no chat", including when PTTService is not running.
		long currentChat =  PTTService.getInstance() != null ? PTTService.getInstance().getChat() : 0;

		if (debugLogging) Log.d(TAG, "onResume chatId "+currentChat);
		// PTTService reports no chat, yet a chat view is still on the stack, so it is popped.
		if(PTTService.getInstance() != null && currentChat == 0 && history.size() > 1) // no chat set but a chat view is shown
		{
			if (debugLogging) Log.i(TAG, "chat tab back currentChat 0");

			back(false);
		} else if (PTTService.getInstance() != null && PTTService.getInstance().getOpenChats().get(currentChat) != null) // chat exists
		{
			if (debugLogging) Log.d(TAG, "start chat "+currentChat);

			// A negative id is a one-to-one chat with user -id, and a non-negative id is a group
			// chat. For example, -42 gives ActiveChat 42 and GroupChat false, while 7 gives 7 and
			// true.
			int chat 	= (int) (currentChat < 0 ? (-currentChat) : currentChat);

			boolean isChatGroup = true ? currentChat >= 0 : false;

			Intent intent = new Intent(this, ChatActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			intent.putExtra("ActiveChat", 	chat);

			intent.putExtra("GroupChat", 	isChatGroup);

			// Reusing the id "show_chat" lets back and onPause look the chat activity up, and
			// replaceView swaps out any previous chat view.
			View view = getLocalActivityManager()

					.startActivity("show_chat",	intent)
					.getDecorView();

			replaceView(view);
		}
		super.onResume();
	}


	@Override
	protected void onPause()
	{
		if (debugLogging) Log.d(TAG, "onPause");
		// The hosted chat is marked inactive whenever the tab pauses, the same as when leaving it
		// with back.
		ChatActivity chatActivity = (ChatActivity)getLocalActivityManager().getActivity("show_chat");
		if (chatActivity != null)
		{
			chatActivity.setInactive();
		}
		super.onPause();
	}
	/**
	 * Marks the active chat read, refreshes the tab badge and opens a file chooser. If no app can
	 * handle the request, the click does nothing.
	 */
	static public View.OnClickListener fileButton = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{	
			if (group.getActiveChat() == null)
			{
				return;
			}
			group.getActiveChat().setRead();
			ElvirixTabActivity.getInstance().updateChatTab();

			Intent intent = Intent.createChooser(FileUtils.createGetContentIntent(), 
					fileChooserDialogTitle);

			try {
				group.startActivityForResult(intent, REQUEST_CODE_FILE_SELECTOR);
			} catch (ActivityNotFoundException ex) 
			{ 
			}
		}
	};


	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) 
	{
		// A file-chooser result always reaches ChatActivity.instance: the Uri on success, or null
		// on cancel or error.
		if (requestCode == REQUEST_CODE_FILE_SELECTOR)
		{
			if (resultCode == RESULT_OK && data != null) 

				try
			{
					if (debugLogging) Log.d(TAG, "file selected: "+data.getDataString());

					ChatActivity.instance.attachFile(data.getData());
			}
			catch (Exception e) 
			{
				Log.e(TAG, "File select error", e);
				ChatActivity.instance.attachFile(null);
			}
			else
			{
				if (debugLogging) Log.d(TAG, "no file selected");
				ChatActivity.instance.attachFile(null);
			}

		} else if (requestCode == 74569) // image taken by the camera

		{
			// A cancelled capture attaches nothing.
			if (resultCode == RESULT_OK && PTTService.imageUri != null) {
				ChatActivity.instance.attachFile(PTTService.imageUri);
			}
		}
		else if(requestCode == 74568) // photo requested
		{
			if(ContextCompat.checkSelfPermission(getParent(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				// The photo goes to a new JPEG named by the current millis in the app's external
				// Pictures directory. It is shared through a FileProvider whose authority is the
				// package name, and the write grant lets the camera app fill it.
				Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				// the camera writes the photo to PTTService.imageUri, which the 74569 branch attaches
				PTTService.imageUri = FileProvider.getUriForFile(this, getPackageName(), new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_" + System.currentTimeMillis() + ".jpg"));
				intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, PTTService.imageUri).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				startActivityForResult(intent, 74569);
			}
		}
	}
	public Chat getActiveChat(){
		return activeChat;
	}

	public void setActiveChat(Chat activeChat){
		this.activeChat = activeChat;
	}

}
