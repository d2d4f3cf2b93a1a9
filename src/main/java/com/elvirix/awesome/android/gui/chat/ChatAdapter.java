/*
 * Feeds a ListView with one of two kinds of rows: chats, or the messages of a chat. The data
 * vector holds whichever kind the last setData call supplied, and getView picks the row builder by
 * the item's type. Chat rows show an avatar, the unread count and a delete control. Message rows
 * show delivery state, sender status, an attachment preview that opens the file, copy on
 * long-press and delete, and they mark incoming messages as read in ChatActivityGroup.group's
 * active chat. The frame colouring reuses drawables cached per colour.
 */
package com.elvirix.awesome.android.gui.chat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessagePart;
import de.zaldevex.telco.voip.api.messaging.GenericMessageTypeHandler;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ChatAdapter extends BaseAdapter
{
	private final String TAG = this.getClass().getSimpleName();

	// ////
	// debugging
	// ////

	static boolean debugLogging = false;

	/**
	 * The eight frame pieces around a message row. colorFrame walks them in this order and caches
	 * one drawable per index.
	 */
	int[] FRAME_PART_IDS = new int[]{R.id.statusFrameTopLeft, R.id.statusFrameTop, R.id.statusFrameTopRight, R.id.statusFrameLeft, R.id.statusFrameRight, R.id.statusFrameBottomLeft, R.id.statusFrameBottom, R.id.statusFrameBottomRight};

	///////////////////
	// members
	///////////////////

	private Vector<Object> data 		= new Vector<Object>();

	private Context context 		= null;

	private PTTService pttService 	= null;

	/**
	 * Indexed by GroupDescriptor.type. Slot 0 is also the fallback image.
	 */
	private Drawable[] groupTypeImages = null;

	/**
	 * Colour int → tinted frame drawables, in FRAME_PART_IDS order.
	 */
	private SparseArray<BitmapDrawable[]> frames = new SparseArray<BitmapDrawable[]>();

	///////////////////
	// methods
	///////////////////

	public ChatAdapter(Context context, PTTService pttService) 
	{
		this.context = context;
		this.pttService = pttService;

		initGroupTypeImages();
	}


	/**
	 * Five slots, with types 3 and 4 sharing the ad-hoc image; getChatView keeps any type index
	 * below this length.
	 */
	private void initGroupTypeImages()
	{
		this.groupTypeImages = new Drawable[5];
		groupTypeImages[0] = context.getResources().getDrawable(R.drawable.groups_unlocked);
		groupTypeImages[1] = context.getResources().getDrawable(R.drawable.groups_locked);
		groupTypeImages[2] = context.getResources().getDrawable(R.drawable.groups_protected);
		groupTypeImages[3] = context.getResources().getDrawable(R.drawable.groups_adhoc);
		groupTypeImages[4] = context.getResources().getDrawable(R.drawable.groups_adhoc);
	}

	public void setData(Hashtable<Long,Chat> value)
	{
		// Neither setData overload notifies observers; callers refresh the list themselves. Order
		// follows the Hashtable enumeration.
		data.clear();
		Enumeration<Chat> elements = value.elements();

		while (elements.hasMoreElements())
		{
			Chat element = elements.nextElement();

			try

			{
				// Chats with an empty group name are left out. A chat whose getGroupName() throws,
				// including by returning null, is skipped silently by the catch below.
				if (!element.getGroupName().equalsIgnoreCase(""))

					data.add(element);
			}catch(Exception e){}

		}
	}


	public void setData(GenericMessage[] unreadMessages)
	{
		data.clear();
		// Keeps the array's order; a null array throws here.
		data.addAll(Arrays.asList(unreadMessages));
	}

	@Override
	public int getCount()
	{
		return data.size();
	}

	@Override
	public Object getItem(int position)
	{
		return data.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Gives the chat id (negative for one-to-one chats) or the message id. It gives 0 for
		// another item type or, through the catch, for a position Vector.get rejects.
		long ret = 0;
		try
		{
			// will throw if no data is available or ret in case its not a chat or message
			Object item = data.get(position);
			if (item instanceof Chat)
			{
				ret = ((Chat)item).getChatId();
			}
			else if (item instanceof GenericMessage)
			{
				ret = ((GenericMessage)item).getMessageId();
			}
		}
		catch (ArrayIndexOutOfBoundsException e) {}

		return ret;
	}

	/**
	 * method returning the view of a cell. It either returns a MessageCell or a ChatCell depending on the type of the data
	 * 
	 * @param position
	 *            int
	 * @param convertView
	 *            View
	 * @param parent
	 *            ViewGroup
	 * @return View
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A position past the data gives an empty message row instead of throwing. An item of any
		// other type makes getView return null.
		if (position >= data.size())
		{
			//return an empty message view
			Log.e(TAG, "position "+position+" requested, data size "+data.size());
			return this.getMessageView(null, parent);
		}
		else
		{
			Object item = data.get(position);
			if (item instanceof Chat)
			{
				return this.getChatView((Chat)item, parent);
			}
			if (item instanceof GenericMessage)
			{
				return this.getMessageView((GenericMessage)item, parent);
			}
		}

		return null;
	}


	/**
	 * private method returning a view for one ChatCell.
	 * 
	 * @param parent
	 *            ViewGroup
	 * @return View
	 */
	private View getChatView(final Chat chat, ViewGroup parent)
	{
		long startTime = System.currentTimeMillis();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View chatEntry = inflater.inflate(R.layout.chatlist_item, parent, false);

		// With no service or no chat, the row keeps its layout defaults.
		if ( (pttService != null) && (chat != null) )
		{
			// The person branch is taken for one-to-one chats, and also when no group controller
			// exists or the group is not one of the user's groups. A one-to-one chat id is the
			// negated partner id: -42 → user 42.
			if ( !chat.isGroupChat() || (pttService.getGroupListController() == null) || (pttService.getGroupListController().getMyGroup((int)chat.getChatId()) == null) )
			{
				int userId					 = (int)-chat.getChatId();
				// Looks in the contact list, then in search results. As a last resort it builds a
				// placeholder from the chat name so a status image can still be drawn.
				ClientData clientData = pttService.getClientListController().getClientData(userId);
				if (clientData == null)
				{
					clientData = pttService.getClientListController().getClientDataFromSearch(userId);
				}
				if (clientData == null)
				{
					clientData						 = new ClientData(new ClientDescriptor(userId, pttService.getClient().getCustomerId(), 0, -1, chat.getName(), chat.getName()));
					if (debugLogging) Log.i(TAG, "chat partner "+clientData.getAlias()+" not in contact list");
				}

				int statusId		= clientData.getStatusId();
				StatusDescriptor status = StatusDescriptor.STATUS_UNKNOWN;
				status  			= pttService.getStatusDescriptor(statusId);
				((AndroidPTTClient)pttService.getClient()).buildStatusImage(chatEntry, pttService, status, chat.getName());
			}
			else
			{
				if (debugLogging) Log.d(TAG, ""+chat.getName());
				GroupDescriptor mygroup = null;
				if (pttService.getGroupListController().getMyGroup((int)chat.getChatId()) != null)
				{
					mygroup = pttService.getGroupListController().getMyGroup((int)chat.getChatId()).group;
				}
				ImageView groupImage = (ImageView)chatEntry.findViewById(R.id.avatar);

				if (groupImage != null)
				{
					// Only types 1 to 4 with a loaded drawable get their own image. Type 0, a
					// missing group, a negative type or a type of 5 or more falls back to slot 0;
					// for example, type 2 shows protected and type 7 shows unlocked.
					if ( (mygroup != null) 
							&& (this.groupTypeImages.length > mygroup.type) 
							&& (mygroup.type > 0) 
							&& (this.groupTypeImages[mygroup.type] != null) )
					{
						groupImage.setImageDrawable(this.groupTypeImages[mygroup.type]);
					}
					else
					{
						groupImage.setImageDrawable(this.groupTypeImages[0]);
					}
				}
			}

			TextView name 		= (TextView)chatEntry.findViewById(R.id.chatname);
			TextView status		= (TextView)chatEntry.findViewById(R.id.chatstatus);

			// set contact name
			name.setText(chat.getName());
			if (debugLogging) Log.d(TAG, "ChatView cell name generated in "+(System.currentTimeMillis() - startTime)+"ms");

			int unreadCount = chat.getUnreadCount();
			if (debugLogging) Log.d(TAG, "ChatView cell status generated in "+(System.currentTimeMillis() - startTime)+"ms");

			// The count is put in front of the resource text, for example 3 followed by that
			// suffix. An unread count of 0 clears the field.
			if (unreadCount > 0)
			{
				// set chat status
				String unreadMessages = unreadCount+context.getResources().getString(R.string.chat_unread_messages);
				status.setText(unreadMessages);
			}
			else
				status.setText("");


			// waste bin icon
			ImageView wasteBin = (ImageView)chatEntry.findViewById(R.id.wasteBin);
			// Hidden for chats with no messages. Otherwise the click removes the chat by the id
			// captured when the row was built, hides the icon and refreshes the tab badge.
			if (chat.getMessageCount()<1)
			{
				wasteBin.setVisibility(View.GONE);
			}
			else
			{
				final long chatId = chat.getChatId();
				wasteBin.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (pttService == null) return;
						pttService.removeChat(chatId);
						v.setVisibility(View.GONE);
						ElvirixTabActivity.getInstance().updateChatTab();
					}
				});
			}
		}
		if (debugLogging) Log.d(TAG, "ChatView cell generated in "+(System.currentTimeMillis() - startTime)+"ms");

		return chatEntry;
	}


	/**
	 * private method returning a view for one MessageCell.
	 * 
	 * @param message
	 *            GenericMessage
	 * @param parent
	 *            ViewGroup
	 * @return View
	 */
	private View getMessageView(final GenericMessage message, ViewGroup parent)
	{
		long startTime = System.currentTimeMillis();

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View messageEntry;

		// If inflation fails, the row is null, which getView passes on as is.
		try
		{
			messageEntry =  inflater.inflate(R.layout.chat_message_item, parent, false);
		}
		catch (InflateException e)
		{
			Log.e(TAG, "error inflating chat message "+e);
			return null;
		}

		// This is reached from getView's out-of-range path, and the bare layout is returned.
		if (message == null)
		{
			Log.e(TAG, "position invalid message empty");
			return messageEntry;
		}

		View 		userIcon 	= messageEntry.findViewById(R.id.userIcon);
		ImageView	syncIcon 	= (ImageView)	messageEntry.findViewById(R.id.sync);
		View 		sent 		= messageEntry.findViewById(R.id.chat_sent);
		View 		received 	= messageEntry.findViewById(R.id.chat_received);
		View 		read 		= messageEntry.findViewById(R.id.chat_read);
		TextView 	sender 		= (TextView)messageEntry.findViewById(R.id.message_sender);
		TextView 	timestamp 	= (TextView)messageEntry.findViewById(R.id.message_timestamp);
		final TextView 	text 		= (TextView)messageEntry.findViewById(R.id.message_text);
		View	 	 side_bar 	= messageEntry.findViewById(R.id.status);
		final TextView  attachment_name = (TextView)  messageEntry.findViewById(R.id.attachment_name);
		ImageView 		attachment_image = (ImageView) messageEntry.findViewById(R.id.attachment_image);

		// All filling happens inside one try. An exception anywhere leaves the rest of the row at
		// its defaults and is only logged.
		if (pttService != null)
		{
			int senderId = message.getSenderId();
			int userId = pttService.getClient().getUserId();
			try {
				// Own messages show exactly one state, by priority: read, received, failed (a
				// retry icon that resends through ChatActivity), then sent. INVISIBLE keeps the
				// icons' space reserved, while incoming rows use GONE to collapse it.
				if (senderId == userId)
				{
					userIcon	.setVisibility(View.GONE);
					syncIcon	.setVisibility(View.GONE);
					read		.setVisibility(View.INVISIBLE);
					received	.setVisibility(View.INVISIBLE);
					sent		.setVisibility(View.INVISIBLE);

					if      (message.isRead())				read		.setVisibility(View.VISIBLE);
					else if (message.isReceived())				received	.setVisibility(View.VISIBLE);
					else if (message.getAttributes().getTextParam(90) != null) // sending failed
					{
						final ImageView imageView = syncIcon;
						imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.retry_90x90));
						imageView.setVisibility(View.VISIBLE);
						imageView.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								ChatActivity.getInstance().resend(message);
							}
						});
					}
					else										sent		.setVisibility(View.VISIBLE);

				}
				else
				{
					userIcon	.setVisibility(View.VISIBLE);
					syncIcon	.setVisibility(View.GONE);
					side_bar	.setVisibility(View.GONE);
					sent		.setVisibility(View.GONE);
					received	.setVisibility(View.GONE);
					read		.setVisibility(View.GONE);

					// The sender is looked up the same way as in getChatView, with a placeholder
					// built from the message's username and alias.
					ClientData clientData = pttService.getClientListController().getClientData(message.getSenderId());
					if (clientData == null)
					{
						clientData = pttService.getClientListController().getClientDataFromSearch(message.getSenderId());
					}

					if (clientData == null)
					{
						if (debugLogging) Log.i(TAG, "chat partner unknown, not in contact list");
						clientData = new ClientData(new ClientDescriptor(message.getSenderId(), pttService.getClient().getCustomerId(), 0, -1, message.getSenderUsername(), message.getSenderAlias()));
					}
					int statusId				 = clientData.getStatusId();
					StatusDescriptor status 	 = StatusDescriptor.STATUS_UNKNOWN;
					status  					 = pttService.getStatusDescriptor(statusId);
					((AndroidPTTClient)pttService.getClient()).buildStatusImage(messageEntry, pttService, status, message.getSenderUsername());
					// A blue frame marks unread messages and messages read in the last 15 s. For
					// example, read 10 s ago gives a frame and read 20 s ago gives none. A read
					// message with no read date throws here and ends up in the outer catch.
					if (!message.isRead() || message.getReadDate().after(new Date(System.currentTimeMillis()-15000)))
						colorFrame(messageEntry, Color.BLUE);
				}

				final GenericMessagePart attachmentNamePart = message.getPart(2);	// attachment name part
				if (attachmentNamePart != null)
				{
					// Only the last name segment is kept, so a stored dir/a.pdf becomes a.pdf
					// under MessageUtils.getPublicPath.
					String fileName = new File(attachmentNamePart.getText()).getName();
					String path = MessageUtils.getPublicPath(context, fileName);
					final File file = new File(path);
					if (debugLogging) Log.d(TAG, "Attachment: "+file.getName());

					// The content of part 3 is written only when the file is missing, so showing
					// the row again does not rewrite it. The permission check runs only on API 23
					// to 29; other levels count as granted.
					if (!file.exists()) {
						boolean granted = true;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
							int permission = ElvirixTabActivity.getInstance().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
							if(permission != PackageManager.PERMISSION_GRANTED)
								granted = false;
						}

						if (granted) {
							// If writing fails, the stream is closed, the partial file is deleted
							// and the error is rethrown to the outer catch, so no half-written
							// file is left to be opened later.
							FileOutputStream oWriter = new FileOutputStream(file);
							try {
								oWriter.write(message.getPart(3).getFile());	// attachment content part
								oWriter.close();
							} catch (Exception e) {
								try { oWriter.close(); } catch (Exception closeException) {}
								file.delete();
								throw e;
							}
						} else {
							try {
								Log.e(TAG, "Write external storage permission not yet granted!");
								// Without permission it only asks for it, and then goes on to
								// build the open intent for a file that is not there yet.
								ElvirixTabActivity.getInstance().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 284280);
							} catch (Exception e) {
								Log.e(TAG, "requestPermission failed " + e);
							}
						}
					}

					Intent intent = null;
					final  Uri fileUri;
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

						//Setting the intent for opening the file

						intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file),MessageUtils.getFileType(file.getName()));
						fileUri = Uri.fromFile(file);
					} else {
						String applicationId = PTTService.getInstance().getApplicationContext().getPackageName();
						fileUri = FileProvider.getUriForFile(
								PTTService.getInstance(),
								applicationId,
								file);
						intent = (ShareCompat.IntentBuilder.from(ElvirixTabActivity.getInstance()))
								.getIntent()
								.setAction(Intent.ACTION_VIEW)
								.setDataAndType(fileUri, MessageUtils.getFileType(file.getName()))
								.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}

					// Asks MessageUtils for a preview, passing 400 as its size argument; when that
					// gives null, the layout's default image stays.
					final Bitmap preview = MessageUtils.getPreview(pttService.getApplicationContext(), file, 400, fileUri);
					if(preview != null)
						attachment_image.setImageBitmap(preview);

					final Intent finalIntent = intent;
					// Tries to open the file directly and falls back to a chooser on any failure.
					// A second failure is ignored.
					attachment_image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {

								ElvirixTabActivity.getInstance().startActivity(finalIntent);
							}
							catch (Exception e) {
								Intent chooserIntent = Intent.createChooser(finalIntent, context.getResources().getString(R.string.dialog_title_file_open));
								try {
									ElvirixTabActivity.getInstance().startActivity(chooserIntent);
								} catch (Exception chooserIntentException) {
								}
							}
						}
					});

					attachment_name.setText(attachmentNamePart.getText());
					attachment_name.setVisibility(View.VISIBLE);
					attachment_image.setVisibility(View.VISIBLE);
				}

				// set formatted date
				timestamp.setText(MessageUtils.getFormattedDate(message.getCreationDate()));
				// set sender name
				sender.setText(message.getSenderAlias());

				// set the message text
				String messageText = message.getTextBody() == null ? "" : message.getTextBody().getText();
				text.setText(messageText);
				// A long press copies the text shown to the clipboard and confirms with a toast.
				text.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View View) {
						ElvirixTabActivity.getInstance().getClipBoard().setText(text.getText());
						android.widget.Toast.makeText(ElvirixTabActivity.getInstance(), R.string.chat_message_copy, android.widget.Toast.LENGTH_SHORT).show();
						return true;
					}
				});
				text.setLongClickable(true);
				if (debugLogging) Log.d(TAG, "MessageView cell content generated in "+(System.currentTimeMillis() - startTime)+"ms");

				// waste bin icon
				ImageView wasteBin = (ImageView)messageEntry.findViewById(R.id.wasteBin);
				// The handler is chosen by message type when the row is built. A failed delete,
				// including one with no handler, is only logged.
				final GenericMessageTypeHandler chatHandler = pttService.getMessageTypeHandler(message.getType());
				wasteBin.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							chatHandler.deleteMessage(message);
						}
						catch (Exception e)
						{
							Log.e(TAG, "could not delete message", e);
						}
					}
				});

				if (debugLogging) Log.d(TAG, "MessageView cell waste bin generated in "+(System.currentTimeMillis() - startTime)+"ms");


				// Rendering an incoming message marks it read. This needs ChatActivityGroup.group
				// and its active chat to be non-null, or the outer catch takes the exception.
				if ( (message.getSender() != null) && (message.getSender().getUserId() != pttService.getClient().getUserId()) )
				{
					(ChatActivityGroup.group.getActiveChat()).setRead(message);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "error ", e);
			}
		}

		if (debugLogging) Log.d(TAG, "MessageView cell generated in "+(System.currentTimeMillis() - startTime)+"ms");

		return messageEntry;
	}

	private void colorFrame(View messageEntry, int color)
	{
		// On the first use of a colour, this row's eight frame drawables are mutated, multiplied
		// by the colour and cached. mutate keeps the tint off other users of the same resource.
		BitmapDrawable[] drawables = frames.get(color);
		if (drawables == null)
		{
			drawables = new BitmapDrawable[FRAME_PART_IDS.length];
			for (int i = 0; i < FRAME_PART_IDS.length; i++)
			{
				ImageView image = (ImageView) messageEntry.findViewById(FRAME_PART_IDS[i]);
				BitmapDrawable background = (BitmapDrawable) image.getDrawable().mutate();

				background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				image.setImageDrawable(background);

				drawables[i] = background;
			}
			frames.put(color, drawables);
		}
		else
		{
			// Later rows with a cached colour reuse the same drawable instances instead of tinting
			// again.
			for (int i = 0; i < FRAME_PART_IDS.length; i++)
			{
				((ImageView) messageEntry.findViewById(FRAME_PART_IDS[i])).setImageDrawable(frames.get(color)[i]);
			}
		}
	}

}
