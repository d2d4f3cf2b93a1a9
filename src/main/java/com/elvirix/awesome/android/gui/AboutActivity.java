package com.elvirix.awesome.android.gui;

import android.content.Intent;
import android.widget.TextView;

import com.elvirix.awesome.R;

import de.zaldevex.telco.voip.protocol.PTTVersion;

/**
 * Shows the app, client API and server versions and the account that ElvirixTabActivity hands
 * over in the extras alias, customer and imsi. Started from the login menu no extras come, and
 * those fields stay empty.
 */
public class AboutActivity extends PTTServiceActivity {

	@Override
	public void onCreateNoService() {
		setContentView(R.layout.about);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.about_alias_data)).setText(intent.getStringExtra("alias"));
		((TextView) findViewById(R.id.about_customer_data)).setText(intent.getStringExtra("customer"));
		((TextView) findViewById(R.id.about_imsi_data)).setText(intent.getStringExtra("imsi"));
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.app_name) + " "
				+ getString(R.string.about_version) + " " + getString(R.string.versionName));
		((TextView) findViewById(R.id.about_clientapi_data)).setText(PTTVersion.VERSION_IMPL.getVersionString());
		((TextView) findViewById(R.id.about_revision_data)).setText(String.valueOf(PTTVersion.VERSION_IMPL.getRevision()));
		// The server version is known only after a login.
		if (PTTVersion.SERVER_VERSION != null)
			((TextView) findViewById(R.id.about_server_version_data)).setText(PTTVersion.SERVER_VERSION.getVersionString());
	}

	@Override
	public void onCreateService() {
	}
}
