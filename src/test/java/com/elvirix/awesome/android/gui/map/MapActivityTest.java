package com.elvirix.awesome.android.gui.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppHarness;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;

import java.time.Duration;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The map tab (A8): tiles from the PTT server, bob's marker, following him. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
	@Rule
	public AppHarness app = new AppHarness();

	/** Lets the map's clock run on (its redraws are posted with a delay), then looks at its centre. */
	private static boolean near(MapView map, double latitude, double longitude) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return Math.abs(map.getMapCenter().getLatitude() - latitude) < 0.001
				&& Math.abs(map.getMapCenter().getLongitude() - longitude) < 0.001;
	}

	private static OverlayItem marker(Activity map) {
		return ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(map, "positions"), "createItem",
				ClassParameter.from(int.class, 0));
	}

	/** Taps bob's marker and returns the dialog it opens. */
	private static AlertDialog tapMarker(Activity map) {
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(map, "positions"), "onTap",
				ClassParameter.from(int.class, 0));
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void tilesMarkersAndFollowingAUser() throws Exception {
		InMemoryClient bob = app.peer("bob", "bob123");
		ElvirixTabActivity tabs = app.login("alice", "alice123");
		bob.sendPacket(new PTTPositionUpdate(false, 1, 13.405, 52.52));
		AppHarness.waitFor("bob's position", () -> app.service.getClientListController().getClientData(3).hasPosition());
		// the client list reports the users there at the start as added, with their first moves
		AppHarness.waitFor("bob reported", () -> ReflectionHelpers.<Vector<?>>getField(
				app.service.getClientListController(), "addedClients").isEmpty());

		// the user list's "show position" opens the map on bob
		tabs.getTabHost().setCurrentTab(0);
		ListView users = tabs.getCurrentActivity().findViewById(R.id.userlist);
		AppHarness.waitFor("users", () -> users.getAdapter() != null && users.getAdapter().getCount() == 2);
		int row = ((ClientData) users.getAdapter().getItem(0)).getUserId() == 3 ? 0 : 1;
		users.performItemClick(null, row, row);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
		assertEquals(1, tabs.getTabHost().getCurrentTab());
		assertEquals(3, app.service.getUserIdToFollow());
		Activity map = tabs.getCurrentActivity();
		MapView view = (MapView) ((ViewGroup) map.findViewById(R.id.mapview)).getChildAt(0);
		AppHarness.waitFor("centred on bob", () -> near(view, 52.52, 13.405));
		assertEquals(1, (int) ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(map, "positions"), "size"));

		// drawing the map asks the PTT server for its tiles
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		AppHarness.waitFor("tiles", () -> view.getTileProvider().getTileCache().getSize() > 0);

		// bob's marker: followed, he moves and the map follows; unfollowed, it stays
		AlertDialog marker = tapMarker(map);
		assertEquals(map.getString(R.string.users_context_menu_unfollow), marker.getListView().getAdapter().getItem(2));
		bob.sendPacket(new PTTPositionUpdate(false, 1, 13.5, 52.6));
		AppHarness.waitFor("following bob", () -> near(view, 52.6, 13.5));
		shadowOf(marker).clickOnItem(2);
		assertEquals(0, app.service.getUserIdToFollow());
		bob.sendPacket(new PTTPositionUpdate(false, 1, 13.6, 52.7));
		AppHarness.waitFor("bob's marker moved", () -> near(view, 52.6, 13.5) && marker(map).getPoint().getLatitude() > 52.65);
		assertTrue(near(view, 52.6, 13.5));
		marker = tapMarker(map);
		assertEquals(map.getString(R.string.users_context_menu_follow), marker.getListView().getAdapter().getItem(2));
		shadowOf(marker).clickOnItem(2);
		assertEquals(3, app.service.getUserIdToFollow());
		AppHarness.waitFor("following bob again", () -> near(view, 52.7, 13.6));
	}
}
