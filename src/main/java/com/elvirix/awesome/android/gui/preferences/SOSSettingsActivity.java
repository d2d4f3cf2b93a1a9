package com.elvirix.awesome.android.gui.preferences;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;

/**
 * Learns the hardware key of the SOS function ("elvirix" preference "sosbutton").
 */
public class SOSSettingsActivity extends PTTButtonSettingsActivity {

	@Override
	protected int getLayout() {
		return R.layout.sos;
	}

	@Override
	protected String getKey() {
		return "sosbutton";
	}

	@Override
	protected void apply(int keyCode) {
		PTTService.sosButton = keyCode;
	}
}
