package mh.knoedelbart.metronomerous;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import mh.knoedelbart.metronomerous.playback.FillTrackService;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;

/**
 * Plays the host's part for the tests: the service binder, the launch count, the main looper.
 * Also the user's part the tests share: clicks, taps, wheel turns, dialog answers, view lookups.
 */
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

	/** Runs posted work until the condition holds, for at most 20 s (other threads write the sound). */
	public static boolean waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idle();
		}
		return condition.getAsBoolean();
	}

	/**
	 * Robolectric's manifest parser drops android:enableOnBackInvokedCallback, so the activity's
	 * callback would be refused; this sets what the manifest says. Call before starting.
	 */
	public static void enableOnBackInvokedCallback() {
		RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
	}

	/** Back as API 33+ delivers it: to the top callback of the window's dispatcher. */
	public static void back(MetronomiconActivity activity) {
		activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
		idle();
	}

	public static void click(View view) {
		view.performClick();
		idle();
	}

	/** A touch down and up at (x, y) in the view. */
	public static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	public static void tap(View view) {
		tap(view, 1, 1);
	}

	public static void turn(MetronomiconActivity activity, int wheelId, int value) {
		((HorizSlideWheel) activity.findViewById(wheelId)).setValueAndFireValueChangedEvent(value);
		idle();
	}

	/** Types the text into the latest dialog's edit field (if given) and presses its OK button. */
	public static void answerDialog(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null) findEditText(dialog.getWindow().getDecorView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The first view, root or below it in tree order, that is wanted; null if none is. */
	public static View find(View root, Predicate<View> wanted) {
		if (wanted.test(root)) return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), wanted);
				if (found != null) return found;
			}
		return null;
	}

	public static TextView findText(View root, String text) {
		return (TextView) find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
	}

	public static EditText findEditText(View root) {
		return (EditText) find(root, v -> v instanceof EditText);
	}

	/** The texts a view and its descendants show, e.g. a main menu tile's caption and info. */
	public static String texts(View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + " ";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}
}
