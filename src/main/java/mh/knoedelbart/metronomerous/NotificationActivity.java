package mh.knoedelbart.metronomerous;

import android.app.Activity;

// SKELETON: to be completed
public class NotificationActivity extends Activity {
}
