package com.elvirix.awesome.android;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tabs and embedded activities under Robolectric (robolectric.properties names these shadows).
 * Robolectric's own TabActivity, TabHost and TabSpec shadows keep tabs in a list on a TabHost
 * outside the layout and start no tab activity: the first three run the platform's code instead.
 * The platform's LocalActivityManager needs an ActivityThread that Robolectric lacks:
 * EmbeddedActivities starts each embedded activity with Robolectric, with its parent set, and
 * moves it with its host's lifecycle.
 */
public class TabShadows {
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class EmbeddedActivities {
		@RealObject
		private LocalActivityManager manager;
		private final Map<String, ActivityController<? extends Activity>> activities = new LinkedHashMap<>();
		private String currentId;
		private boolean resumed, stopped;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> c = activities.get(id);
			// as the platform: an activity with another intent, or asked with CLEAR_TOP, starts anew
			if (c != null && ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
					|| !intent.filterEquals(c.get().getIntent()))) {
				destroyActivity(id, true);
				c = null;
			}
			if (resumed && currentId != null && !currentId.equals(id) && activities.containsKey(currentId)) {
				activities.get(currentId).pause();
			}
			if (c == null) {
				Activity parent = ReflectionHelpers.getField(manager, "mParent");
				c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName(), true,
						parent.getClass().getClassLoader()).asSubclass(Activity.class), intent);
				ReflectionHelpers.setField(c.get(), "mParent", parent);
				Shadows.shadowOf(c.get()).setParent(parent);
				// as the platform's attach does for a child: its window has no title or action bar
				c.get().getWindow().setContainer(parent.getWindow());
				ReflectionHelpers.setField(c.get(), "mEmbeddedID", id);
				c.create().start().postCreate(null);
				activities.put(id, c);
			}
			currentId = id;
			if (resumed) {
				c.resume();
			}
			return c.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> c = activities.get(id);
			return c == null ? null : c.get();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return currentId == null ? null : getActivity(currentId);
		}

		@Implementation
		protected String getCurrentId() {
			return currentId;
		}

		@Implementation
		protected Window destroyActivity(String id, boolean finish) {
			ActivityController<? extends Activity> c = activities.remove(id);
			if (c == null) {
				return null;
			}
			if (resumed && id.equals(currentId)) {
				c.pause();
			}
			c.stop().destroy();
			return c.get().getWindow();
		}

		@Implementation
		protected void dispatchResume() {
			if (stopped) {
				activities.values().forEach(c -> c.restart());
			}
			stopped = false;
			resumed = true;
			if (getCurrentActivity() != null) {
				activities.get(currentId).resume();
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (resumed && getCurrentActivity() != null) {
				activities.get(currentId).pause();
			}
			resumed = false;
		}

		@Implementation
		protected void dispatchStop() {
			activities.values().forEach(c -> c.stop());
			stopped = true;
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (String id : activities.keySet().toArray(new String[0])) {
				destroyActivity(id, finishing);
			}
		}

		@Implementation
		protected void removeAllActivities() {
			dispatchDestroy(true);
		}
	}
}
