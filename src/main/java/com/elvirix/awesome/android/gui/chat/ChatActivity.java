package com.elvirix.awesome.android.gui.chat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.PTTServiceActivity;

import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The open chat inside ChatActivityGroup: the chat of the extras ActiveChat (group or user id)
 * and GroupChat, its messages through ChatAdapter, a text to send, a file (ChatActivityGroup's
 * chooser) or photo (camera, request 74569) to attach. Inactive, it leaves the group's active
 * chat, so shown messages are no longer marked read.
 */
public class ChatActivity extends PTTServiceActivity implements GenericMessageListener {
	private final String TAG = getClass().getSimpleName();

	/** message part codes of an attachment's name and content, as ChatAdapter reads them */
	private static final int PART_ATTACHMENT_NAME = 2;
	private static final int PART_ATTACHMENT = 3;
	/** message attribute that marks a failed sending, as ChatAdapter reads it */
	private static final int SEND_FAILED = 90;

	/** the chat shown last, which ChatActivityGroup hands the chosen files */
	public static ChatActivity instance;

	private Chat chat;
	private ChatAdapter adapter;
	private boolean active;

	public static ChatActivity getInstance() {
		return instance;
	}

	@Override
	public void onCreateNoService() {
		instance = this;
		setContentView(R.layout.chat_view);
	}

	@Override
	public void onCreateService() {
		int id = getIntent().getIntExtra("ActiveChat", 0);
		long chatId = getIntent().getBooleanExtra("GroupChat", false) ? id : -id;
		chat = getService().getOpenChats().get(chatId);
		if (chat == null) {
			Log.e(TAG, "no open chat " + chatId);
			return;
		}
		((TextView) findViewById(R.id.ChatActive)).setText(chat.getName());
		adapter = new ChatAdapter(this, getService());
		((ListView) findViewById(R.id.ChatListView)).setAdapter(adapter);
		chat.getTypeHandler().addListener(this);

		final EditText input = (EditText) findViewById(R.id.ChatViewInput);
		findViewById(R.id.ChatViewButtonOkay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = input.getText().toString();
				if (text.trim().length() == 0) return;
				input.setText("");
				GenericMessage message = chat.newMessage();
				try {
					message.addPart(GenericMessage.PART_TEXT).setText(text);
				} catch (IOException e) {
					Log.e(TAG, "text not encoded " + e);
					return;
				}
				submit(message);
			}
		});
		findViewById(R.id.ChatViewButtonFile).setOnClickListener(ChatActivityGroup.fileButton);
		findViewById(R.id.ChatViewButtonPhoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
		setActive();
	}

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		if (chat != null) setActive();
	}

	@Override
	protected void onDestroy() {
		if (chat != null) chat.getTypeHandler().removeListener(this);
		if (instance == this) instance = null;
		super.onDestroy();
	}

	private void setActive() {
		active = true;
		ChatActivityGroup.group.setActiveChat(chat);
		getService().setChat(chat.getChatId());
		update();
	}

	/**
	 * Leaves the group's active chat: messages that arrive now stay unread.
	 */
	public void setInactive() {
		active = false;
		if (ChatActivityGroup.group != null && ChatActivityGroup.group.getActiveChat() == chat)
			ChatActivityGroup.group.setActiveChat(null);
	}

	private void update() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!active || chat == null) return;
				adapter.setData(chat.getMessages().toArray(new GenericMessage[0]));
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Shows the message in the chat and sends it off the UI thread, as sending waits for the
	 * server. If that fails, the message stays, marked with the reason (attribute 90) for
	 * ChatAdapter's resend button.
	 */
	private void submit(final GenericMessage message) {
		message.getAttributes().setTextParam(SEND_FAILED, null);
		chat.onMessageCreatedOrChanged(message);
		update();
		getService().getExecutorService().execute(new Runnable() {
			public void run() {
				try {
					chat.getTypeHandler().submitMessage(message);
				} catch (IOException | InterruptedException e) {
					Log.w(TAG, "message not sent " + e);
					message.getAttributes().setTextParam(SEND_FAILED, String.valueOf(e.getMessage()));
				}
				update();
			}
		});
	}

	/**
	 * Sends the file as an attachment of a message to this chat; null (nothing chosen) sends
	 * nothing.
	 */
	public void attachFile(Uri uri) {
		if (uri == null || chat == null) return;
		GenericMessage message = chat.newMessage();
		try {
			message.addPart(PART_ATTACHMENT_NAME).setText(fileName(uri));
			message.addPart(PART_ATTACHMENT).setFile(read(uri));
		} catch (IOException e) {
			Log.e(TAG, "cannot attach " + uri, e);
			return;
		}
		submit(message);
	}

	private String fileName(Uri uri) {
		try (Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
				return cursor.getString(0);
		} catch (RuntimeException e) {
			// no provider columns for this uri: its last segment names it
		}
		return uri.getLastPathSegment();
	}

	private byte[] read(Uri uri) throws IOException {
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			if (in == null) throw new IOException("cannot open " + uri);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
			return out.toByteArray();
		}
	}

	/**
	 * Sends the message again after its sending failed.
	 */
	public void resend(GenericMessage message) {
		submit(message);
	}

	/**
	 * The camera writes the photo to PTTService.imageUri; ChatActivityGroup attaches it when the
	 * camera returns (request 74569).
	 */
	private void takePhoto() {
		File photo = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_" + System.currentTimeMillis() + ".jpg");
		PTTService.imageUri = FileProvider.getUriForFile(this, getPackageName(), photo);
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, PTTService.imageUri)
				.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		try {
			ChatActivityGroup.group.startActivityForResult(capture, PTTService.CAMERA_PICTURE_REQUEST);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no camera app " + e);
		}
	}

	@Override
	public void onControllerLoadOrReset() {
	}

	@Override
	public void onMessageArrived(GenericMessage message) {
	}

	@Override
	public void onMessageCreatedOrChanged(GenericMessage message, boolean sent) {
		update();
	}

	@Override
	public void onMessageDeleted(GenericMessage message, boolean deleted) {
		update();
	}
}
