/*
 * Decides when to ask the user to rate the app. It keeps a launch counter, the first-launch time
 * and an opt-out flag in the "apprater" shared preferences. app_launched must run before
 * showRateDialog, because it sets the static Resources from which the dialog reads all its
 * strings. showRatingDialogAndClose shows the dialog once both the launch and day thresholds are
 * met. Each dialog button dismisses the dialog and finishes the activity. reset removes all stored
 * values, so counting starts over.
 */
package mh.knoedelbart.metronomerous.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;

public class AppRater {
	/**
	 * Set only by app_launched. showRateDialog reads its strings through it.
	 */
	private static Resources res;
	
	private final static String APP_TITLE = "Metronomerous"; // App Name
    private final static String APP_PNAME = "mh.knoedelbart.metronomerous";// Package Name

    private final static int DAYS_UNTIL_PROMPT = 7;//Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 6;//Min number of launches

    public static void reset(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
        SharedPreferences.Editor editor = prefs.edit();
        
        editor.clear();
        editor.commit();
    	
    }
    
    
    public static void app_launched(Context mContext, Resources resrcs) {
        res = resrcs;
    	SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        // Once the user has opted out, launches are no longer counted.
        if (prefs.getBoolean("dontshowagain", false)) { return ; }
        
        SharedPreferences.Editor editor = prefs.edit();
        
        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch has been recorded yet, so the time is stored only on the
        // first counted launch and kept after that.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }
        
        editor.commit();
    }   
    
    public static boolean showRatingDialogAndClose(final Activity mContext) {   
    	SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        if (prefs.getBoolean("dontshowagain", false)) { return false; }
        
        SharedPreferences.Editor editor = prefs.edit();
        
        // Get launch counter
        long launch_count = prefs.getLong("launch_count", 0);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // Both thresholds must hold: at least 6 launches, and 7 days since the first launch.
            // The delay is 7*24*60*60*1000 = 604,800,000 ms, which fits in an int before it is
            // added to the long time.
            if (System.currentTimeMillis() >= date_firstLaunch + 
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(mContext, editor);
                editor.commit();
                // True tells the caller that the dialog was shown and will finish the activity
                // itself.
                return true;
            }
        }
        
        
        return false;
    }
    
    public static void showRateDialog(final Activity mContext, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle(res.getString(R.string.appRateTitle) + APP_TITLE);

        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(mContext);
        tv.setText(res.getString(R.string.appRateText));
        // The text width of 350 is scaled by the activity's screen factor, so a factor of 2 gives
        // 700 pixels.
        tv.setWidth((int)(MetronomiconActivity.screenFactor * 350));
        tv.setPadding(10, 0, 10, 20);
        ll.addView(tv);

        Button b1 = new Button(mContext);
        b1.setText(res.getString(R.string.appRateBtRate));
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the app's store page and then sets the opt-out flag, so the dialog is not
                // offered again.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, 
                        Uri.parse("market://details?id=" + APP_PNAME)));
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
                mContext.finish();
            }
        });        
        ll.addView(b1);

        Button b2 = new Button(mContext);
        b2.setText(res.getString(R.string.appRateBtLater));
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // "Later" stores nothing, so the dialog appears again at the next check while the
                // thresholds still hold.
                dialog.dismiss();
                mContext.finish();
            }
        });
        ll.addView(b2);

        Button b3 = new Button(mContext);
        b3.setText(res.getString(R.string.appRateBtNo));
        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
	            // "No" sets the same opt-out flag as rating, without opening the store.
	            if (editor != null) {
	                editor.putBoolean("dontshowagain", true);
	                editor.commit();
	            }
	            dialog.dismiss();
	            mContext.finish();
            }
        });
        ll.addView(b3);

        dialog.setContentView(ll);        
        dialog.show();        
    }
}
