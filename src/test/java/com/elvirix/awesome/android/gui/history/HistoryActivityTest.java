package com.elvirix.awesome.android.gui.history;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

	@Test
	public void aDirectCallShowsWithItsCaller() {
		PTTService service = Robolectric.buildService(PTTService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), PTTService.class), service.onBind(new Intent()));
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		assertSame(history, HistoryActivity.getInstance());
		assertTrue(history.isInForeground());

		service.getCallController().getDirectCallHistory().addCall(
				new IncomingCallData(null, null, new ClientDescriptor(42, 1, 0, 1, "bob", "Bob"), 1, null, null, "Bob"));
		ShadowLooper.idleMainLooper();

		ListView list = (ListView) history.findViewById(R.id.history);
		shadowOf(list).populateItems();
		assertEquals(1, list.getChildCount());
		assertEquals("Bob", ((TextView) list.getChildAt(0).findViewById(R.id.historyTitle)).getText().toString());
	}
}
