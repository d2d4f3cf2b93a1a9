package com.elvirix.awesome.android.gui.history;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.gui.PTTServiceActivity;
import com.elvirix.awesome.android.gui.chat.MessageUtils;

import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.calls.IncomingCallHistory;
import de.zaldevex.telco.voip.api.calls.IncomingCallHistoryListener;

/**
 * The direct calls of CallController.getDirectCallHistory(), newest first, each with its caller,
 * its time and whether it came in or went out; a click plays the call again, or stops it while it
 * plays. The list follows the history.
 */
public class HistoryActivity extends PTTServiceActivity implements IncomingCallHistoryListener {
	private final String TAG = getClass().getSimpleName();

	private static HistoryActivity INSTANCE;
	private boolean isInForeground = false;
	private IncomingCallHistory history;
	private ArrayAdapter<IncomingCallData> calls;

	public static HistoryActivity getInstance() {
		return INSTANCE;
	}

	public boolean isInForeground() {
		return isInForeground;
	}

	@Override
	public void onCreateNoService() {
		INSTANCE = this;
		setContentView(R.layout.history);
		setTitle(R.string.HISTORY_TITLE);
		calls = new ArrayAdapter<IncomingCallData>(this, 0) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null)
					view = getLayoutInflater().inflate(R.layout.history_item, parent, false);
				IncomingCallData call = getItem(position);
				((TextView) view.findViewById(R.id.historyTitle)).setText(call.getOriginator().alias);
				((TextView) view.findViewById(R.id.callstatus)).setText(MessageUtils.getFormattedDate(call.getTime()));
				// own calls are outgoing
				boolean own = getService() != null && call.getOriginator().userId == getService().getClient().getUserId();
				((ImageView) view.findViewById(R.id.historyIcon)).setImageResource(own ? R.drawable.out : R.drawable.in);
				return view;
			}
		};
		ListView list = (ListView) findViewById(R.id.history);
		list.setAdapter(calls);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				IncomingCallData call = calls.getItem(position);
				try {
					if (call.isActive())
						call.stopPlayback();
					else
						call.replayCall();
				} catch (Exception e) {
					Log.e(TAG, "playback of " + call + " failed " + e);
				}
			}
		});
	}

	@Override
	public void onCreateService() {
		history = getService().getCallController().getDirectCallHistory();
		history.addListener(this);
		update();
	}

	private void update() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				calls.clear();
				if (history != null)
					calls.addAll(history.getAll());
			}
		});
	}

	@Override
	public void onCallAdded(IncomingCallData call) {
		update();
	}

	@Override
	public void onCallRemoved(IncomingCallData call) {
		update();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isInForeground = true;
	}

	@Override
	protected void onPause() {
		isInForeground = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (history != null)
			history.removeListener(this);
		if (INSTANCE == this) INSTANCE = null;
		super.onDestroy();
	}
}
