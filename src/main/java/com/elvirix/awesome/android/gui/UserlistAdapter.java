package com.elvirix.awesome.android.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.util.Vector;

/**
 * Backs the user list tab with the members of the current group. The list is read again from the
 * client list controller on each notifyDataSetChanged().
 */
public class UserlistAdapter extends BaseAdapter {

    private final UserlistActivity activity;
    private final PTTService pttService;
    private Vector<ClientData> data = new Vector<ClientData>();

    public UserlistAdapter(UserlistActivity activity, PTTService service) {
        this.activity = activity;
        this.pttService = service;
        loadMembers();
    }

    private void loadMembers() {
        ClientListController controller = pttService.getClientListController();
        if (controller != null && pttService.getClient() != null) {
            data = controller.getAllClients(pttService.getClient().getGroupId(), false);
        } else {
            data = new Vector<ClientData>();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        loadMembers();
        super.notifyDataSetChanged();
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position < data.size() ? data.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * One row: alias, status and status image; the last speaker is shown in bold.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.userlist_item, null);
        }

        ClientData member = data.get(position);
        StatusDescriptor status = pttService.getStatusDescriptor(member.getStatusId());

        TextView statusfield = (TextView) v.findViewById(R.id.statusfield);
        statusfield.setText(status.name);
        ((AndroidPTTClient) pttService.getClient()).buildStatusImage(v, pttService, status, member.getUsername());

        TextView username = (TextView) v.findViewById(R.id.username);
        username.setText(member.getAlias());
        username.setTypeface(null, activity.isLastSpeaker(member.getUserId()) ? Typeface.BOLD : Typeface.NORMAL);
        return v;
    }
}
