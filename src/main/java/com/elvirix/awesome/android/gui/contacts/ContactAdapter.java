/*
 * Supplies rows for a contact list from a private vector of ClientData. setData refills that
 * vector, and getView draws each row: status text, selection checkbox, status image and alias. The
 * row of the last speaker, as reported by the ContactListActivity instance, is drawn in bold, and
 * its alias is pushed to the tab activity. Item ids are simply positions.
 */
package com.elvirix.awesome.android.gui.contacts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.util.Vector;

public class ContactAdapter extends BaseAdapter {
	
	private final String TAG = this.getClass().getSimpleName();

	private Context mContext;
	/**
	 * Owned by the adapter; setData copies entries into it rather than keeping the caller's
	 * vector.
	 */
	private Vector<ClientData> data = new Vector<ClientData>();
	private PTTService pttService;
	
	public ContactAdapter(Context context, PTTService service) {
		this.mContext = context;
		this.pttService = service;
	}

	/**
	 * Null entries are skipped and logged, so positions count only non-null clients. Callers must
	 * notify the list afterwards, which ContactListActivity does through rebuildUserList.
	 */
	public void setData(Vector<ClientData> data) {
		// clear old data
		this.data.clear();

		for (ClientData clientData : data) {
			if (clientData != null) {
				this.data.add(clientData);
			} else {
				Log.d(TAG, "search result contains null " + data);
			}
		}
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	/**
	 * The id is the row position, not the user id.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// A recycled row is reused as is, so every style set below must also be reset in the other
		// branch.
		if (v == null) {
			// inflate sub view
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.contactlist_item, null);
		}

		// An out-of-range position returns null instead of a row.
		if ((data == null) || (position >= data.size())) {
			return null;
		}

		ClientData userStatus = data.get(position);

		// get status text view
		TextView statusfield = (TextView) v.findViewById(R.id.statusfield);

		// display contact info
		StatusDescriptor status = StatusDescriptor.STATUS_UNKNOWN;
		// Without a service the status stays unknown. The checkbox mirrors the controller's
		// selection set, which ContactListActivity.onCheckboxClicked updates.
		if (pttService != null) {
			status = pttService.getStatusDescriptor(userStatus.getStatusId());
			
			CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox);
			boolean selected = pttService.getClientListController().containedInSelection(userStatus.getUserId());
			checkbox.setChecked(selected);
		}
		statusfield.setText(status.name);

		// show correct image according to status
		((AndroidPTTClient) pttService.getClient()).buildStatusImage(v, pttService, status, userStatus.getUsername());

		TextView username = (TextView) v.findViewById(R.id.username);
		if (username != null) {
			username.setText(userStatus.getAlias());
			// enlarge the user name field
			int textSize = 20;
			// setTextSize with a bare float uses scaled pixels, so this is 20sp.
			username.setTextSize(textSize);

			// Only the row whose user id matches the stored last speaker is highlighted.
			if (ContactListActivity.getInstance() != null &&
					ContactListActivity.getInstance().isLastSpeaker(userStatus.getUserId())) {

				String text = (String) username.getText();
				
				if (ElvirixTabActivity.getInstance() != null) {
					// The alias just set on the row is passed to the tab activity in light gray.
					ElvirixTabActivity.getInstance().setLastSpeaker(text, Color.LTGRAY);
				}

				username.setTypeface(null, Typeface.BOLD);

				// Unless the client type is one of the listed brand types, the last speaker row
				// also gets a light gray background and black text.
				if (!(AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH) ||
							AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT) ||
                            AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_MAGAL_OVERVIEW) ||
                            AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) ||
                            AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM) ||
                            AndroidPTTClient.clientType().equals(PTTClientType.BRAND_GO_TS_OVERVIEW))) {
					v.setBackgroundColor(Color.LTGRAY);
					username.setTextColor(Color.BLACK);
					statusfield.setTextColor(Color.BLACK);
				}

			} else {
				// Typeface and background are reset here because recycled rows may still carry the
				// last speaker styling.
				username.setTypeface(null, Typeface.NORMAL);
				v.setBackgroundColor(Color.TRANSPARENT);

				if (!(AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH)
						|| AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT)
						|| AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)
						|| AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_MAGAL_OVERVIEW)
                        || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)
                        || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_GO_TS_OVERVIEW))
				) {

					// The same brand check as above decides whether normal rows get light gray
					// text.
					username.setTextColor(Color.LTGRAY);
					statusfield.setTextColor(Color.LTGRAY);
				}
			}
		}

		return v;
	}
}
