/*
 * Binds the silence controls to the shared beatManager: two slide wheels set the loud-bar and
 * silent-bar counts, and a checkbox toggles random silence. Each change is written into
 * beatManager, whose settings then go to the beat list before the summary text is rebuilt. WireUp
 * attaches the listeners, SetUiValues pushes the stored values back into the same widgets, and
 * both finish by refreshing the summary label and the checkbox's enabled state.
 */
package mh.knoedelbart.metronomerous.uiwireup;

import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.lists.beatlist.BeatList;
import mh.knoedelbart.metronomerous.playback.BeatManager;
import mh.knoedelbart.metronomerous.util.UIHelper;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;
import mh.knoedelbart.metronomerous.views.ToggleButton;

public class UiWireupSilence extends UiWireupBase {

	public UiWireupSilence(MetronomiconActivity activity) {
		super(activity);
	}

	@Override
	public void WireUp() {
		final BeatList beatList = (BeatList) findViewById(R.id.BeatList);

		final ToggleButton btSilenceCaption = (ToggleButton)findViewById(R.id.btCaption_Silence);	
		btSilenceCaption.init(0, 0, true, imageProvider);

		// Each wheel listener keeps this order: store the value, hand the full settings to the
		// beat list, then refresh the label, so both see the new count.
		initWheel(R.id.sil1Wheel, BeatManager.MIN_SIL1, BeatManager.MAX_SIL1, true, new HorizSlideWheel.ValueChangedEventListener() {
			@Override
			public void handleValueChangedEvent(HorizSlideWheel.ValueChangedEvent e) {
				beatManager.setSil1(e.value);
				beatList.updateBeatManagerSettings(beatManager.getSettings());
				refreshRandomSilenceTextAndCheckbox();
			}
		});
		UIHelper.setMediumTextSizeToTextView(R.id.tvLoudBars);
		initWheel(R.id.sil2Wheel, BeatManager.MIN_SIL2, BeatManager.MAX_SIL2, true, new HorizSlideWheel.ValueChangedEventListener() {
			@Override	
			public void handleValueChangedEvent(HorizSlideWheel.ValueChangedEvent e) {
				beatManager.setSil2(e.value);
				beatList.updateBeatManagerSettings(beatManager.getSettings());
				refreshRandomSilenceTextAndCheckbox();
			}
		});
		UIHelper.setMediumTextSizeToTextView(R.id.tvSilentBars);
		final CheckBox cbRandomSilence = (CheckBox) findViewById(R.id.cbRandomSilence);
		UIHelper.setMediumTextSizeToCheckbox(R.id.cbRandomSilence);
		
		// The state is set before the listener is attached, so loading the stored value does not
		// run the listener.
		cbRandomSilence.setChecked(beatManager.getRandomSilence());
		cbRandomSilence.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				// Returns when the box already matches beatManager, as when SetUiValues calls
				// setChecked with the stored value, so settings are not pushed again.
				if(isChecked==beatManager.getRandomSilence()) return;
				beatManager.setRandomSilence(isChecked); 
				beatList.updateBeatManagerSettings(beatManager.getSettings());
				refreshRandomSilenceTextAndCheckbox();
			}
		});
		refreshRandomSilenceTextAndCheckbox();
		UIHelper.setMediumTextSizeToTextView(R.id.tvSilenceResult);
		UIHelper.setMediumTextSizeToTextView(R.id.tvRandomSilence);
		
		
	}
	
	@Override
	public void SetUiValues() {
		((HorizSlideWheel)findViewById(R.id.sil1Wheel)).setValue(beatManager.getSil1());
		((HorizSlideWheel)findViewById(R.id.sil2Wheel)).setValue(beatManager.getSil2());
		((CheckBox)findViewById(R.id.cbRandomSilence)).setChecked(beatManager.getRandomSilence());
		refreshRandomSilenceTextAndCheckbox();
	}
	
	
	private void refreshRandomSilenceTextAndCheckbox() {
		
		final int sil1 = beatManager.getSil1();			//sil1 is the number of loud bars
		final int sil2 = beatManager.getSil2();			//sil2 is the number of silent bars
		
		Resources resources = activity.getResources();
		
		String txt;
		// With no silent bars a fixed string is shown; otherwise each count gets its singular or
		// plural label, and in random mode a count above one is prefixed by the "to" string, e.g.
		// sil1=3, sil2=1 gives the "to" string, 3 and the plural loud label, then 1 and the
		// singular silent label.
		if(sil2==0) {
			txt = resources.getString(R.string.tvRandomSilenceJustAudible);
		}
		else {
			if(beatManager.getRandomSilence()==false) {
				txt = sil1 + ((sil1==1) ? " " + resources.getString(R.string.tvRandomSilenceOne1) : " " + resources.getString(R.string.tvRandomSilence1));
				txt+= sil2 + ((sil2==1) ? " " + resources.getString(R.string.tvRandomSilenceOne2) : " " + resources.getString(R.string.tvRandomSilence2));
			}
			else {
				txt = ((sil1==1) ? sil1 + " " + resources.getString(R.string.tvRandomSilenceOne1) : resources.getString(R.string.tvRandomSilenceTo) + 
						" " + sil1 + " " + resources.getString(R.string.tvRandomSilence1));
				txt+= ((sil2==1)?sil2 + " " + resources.getString(R.string.tvRandomSilenceOne2) : resources.getString(R.string.tvRandomSilenceTo) + 
						" " + sil2 + " " + resources.getString(R.string.tvRandomSilence2));
			}
		}
		final String text = txt;
		
		final TextView tv = (TextView)findViewById(R.id.tvRandomSilence);
		final View cb = findViewById(R.id.cbRandomSilence);
		
		// Example: sil1=1, sil2=1 disables the box, while sil1=2, sil2=1 enables it.
		final boolean cbEnabled = (sil2<=0 || (sil1<=1 && sil2<=1)) ? false : true;
		

		// The label and checkbox are updated through the view's post, which queues the work on the
		// UI thread, using the final values computed above.
		tv.post(new Runnable() { public void run() {
			tv.setText(text);
			cb.setEnabled(cbEnabled);
		}});

	}
	
	
}
