package com.elvirix.awesome.android.gui.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.PTTClient;

/**
 * Learns the hardware key of the PTT function: the next key pressed here (back aside) is stored
 * under the "elvirix" preference "button" and used at once; the delete button stores -1, no key.
 * A key that already serves another function is refused. SOSSettingsActivity ("sosbutton") and
 * DispatcherSettingsActivity ("dbutton") do the same for their functions.
 */
public class PTTButtonSettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());
		findViewById(R.id.button_hotkey_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (store(-1))
					Toast.makeText(PTTButtonSettingsActivity.this, R.string.prefs_button_hotkey_delete, Toast.LENGTH_SHORT).show();
			}
		});
	}

	protected int getLayout() {
		return R.layout.pttbutton;
	}

	protected String getKey() {
		return "button";
	}

	/**
	 * Sets the key in PTTService, which reads it on every key event.
	 */
	protected void apply(int keyCode) {
		PTTService.pttButton = keyCode;
	}

	private boolean store(int keyCode) {
		PTTClient client = PTTService.getInstance() == null ? null : PTTService.getInstance().getClient();
		if (client == null) {
			Toast.makeText(this, R.string.prefs_button_error, Toast.LENGTH_SHORT).show();
			return false;
		}
		client.setIntProperty(getKey(), keyCode);
		apply(keyCode);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		if (event.getRepeatCount() > 0) {
			return true;
		}
		int used = 0;
		if (keyCode == PTTService.pttButton && !getKey().equals("button")) used = R.string.prefs_button_useptt;
		else if (keyCode == PTTService.sosButton && !getKey().equals("sosbutton")) used = R.string.prefs_button_usesos;
		else if (keyCode == PTTService.dButton && !getKey().equals("dbutton")) used = R.string.prefs_button_usedis;
		if (used != 0) {
			Toast.makeText(this, getString(R.string.prefs_button_error) + ": " + getString(used), Toast.LENGTH_SHORT).show();
			return true;
		}
		if (store(keyCode))
			Toast.makeText(this, getString(R.string.prefs_button_s) + ": " + KeyEvent.keyCodeToString(keyCode), Toast.LENGTH_SHORT).show();
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return keyCode != KeyEvent.KEYCODE_BACK || super.onKeyUp(keyCode, event);
	}
}
