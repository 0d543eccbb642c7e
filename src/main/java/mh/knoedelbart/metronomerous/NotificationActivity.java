package mh.knoedelbart.metronomerous;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the notification's content intent. It shows nothing: started on top of the app's
 * running task it just finishes, which brings the app forward; alone in a new task (the app's UI
 * is gone) it starts the main activity first.
 */
public class NotificationActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isTaskRoot()) {
			startActivity(new Intent(this, MetronomiconActivity.class));
		}
		finish();
	}
}
