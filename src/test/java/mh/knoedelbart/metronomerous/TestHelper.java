package mh.knoedelbart.metronomerous;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import mh.knoedelbart.metronomerous.playback.FillTrackService;

/** Plays the host's part for the tests: the service binder, the launch count, the main looper. */
public class TestHelper {

	/** Creates the playback service and registers its binder, as the Android host would on bindService. */
	public static FillTrackService registerService() {
		Application app = RuntimeEnvironment.getApplication();
		FillTrackService service = Robolectric.buildService(FillTrackService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, FillTrackService.class), service.onBind(null));
		return service;
	}

	/** Marks the app as launched before, so that the intro does not show. */
	public static void notFirstLaunch() {
		RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE)
				.edit().putLong("launch_count", 5).commit();
	}

	/** Starts MetronomiconActivity as the launcher does, intro skipped, posted work run. */
	public static ActivityController<MetronomiconActivity> start() {
		notFirstLaunch();
		ActivityController<MetronomiconActivity> controller = Robolectric.buildActivity(MetronomiconActivity.class).setup();
		idle();
		return controller;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
