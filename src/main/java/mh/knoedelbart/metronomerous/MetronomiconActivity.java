/*
 * Main activity of a metronome app that connects its views to the FillTrackService playback
 * service. It loads the stored settings and creates the beat, sound, vibration and visual
 * managers, or takes them from a service that is already running, then binds the service to start,
 * stop or keep playing. Short-lived ActivityUiHandling instances do the view wiring and read and
 * write this activity's fields, so those fields are the state the two classes share. The order of
 * lifecycle steps matters: onCreate reads settings, initUI runs after the first layout pass,
 * onPause either moves playback to the long track or unbinds, and onStop saves everything through
 * SettingsManager. Backup and restore turn the same settings into XML, zipped or plain, and move
 * it by share id, file, text or mail.
 */
package mh.knoedelbart.metronomerous;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.DataFormatException;

import mh.knoedelbart.metronomerous.VibManager.VibManagerSettingsV3;
import mh.knoedelbart.metronomerous.VisBeatManager.VisualBeatViewSettingsV3;
import mh.knoedelbart.metronomerous.lists.ListBase;
import mh.knoedelbart.metronomerous.lists.ListBase.ListSettingsV3;
import mh.knoedelbart.metronomerous.lists.ListEntryBase;
import mh.knoedelbart.metronomerous.lists.ListEntryForRestoreDialog;
import mh.knoedelbart.metronomerous.lists.arrangement.Arrangement;
import mh.knoedelbart.metronomerous.lists.arrangement.ArrangementEditor;
import mh.knoedelbart.metronomerous.lists.arrangement.ArrangementList;
import mh.knoedelbart.metronomerous.lists.arrangement.ArrangementPlayManager;
import mh.knoedelbart.metronomerous.lists.arrangement.ListEntryArrangement;
import mh.knoedelbart.metronomerous.lists.beatlist.Beat;
import mh.knoedelbart.metronomerous.lists.beatlist.BeatList;
import mh.knoedelbart.metronomerous.lists.beatlist.ListEntryBeat;
import mh.knoedelbart.metronomerous.playback.BeatManager;
import mh.knoedelbart.metronomerous.playback.BeatManager.BeatManagerSettingsV3;
import mh.knoedelbart.metronomerous.playback.BeatToWrite;
import mh.knoedelbart.metronomerous.playback.FillTrackService;
import mh.knoedelbart.metronomerous.playback.FillTrackService.FillTrackServiceBinder;
import mh.knoedelbart.metronomerous.playback.FillTrackService.PlaybackDeviceChangedEvent;
import mh.knoedelbart.metronomerous.playback.MediaSessionHelper;
import mh.knoedelbart.metronomerous.playback.NewBeatStartsSignaler;
import mh.knoedelbart.metronomerous.settings.ApplicationSettingsV3;
import mh.knoedelbart.metronomerous.settings.SettingsManager;
import mh.knoedelbart.metronomerous.settings.SettingsManager.SettingsKeyV3;
import mh.knoedelbart.metronomerous.sound.SoundArranger;
import mh.knoedelbart.metronomerous.sound.SoundArranger.soundMapsEnum;
import mh.knoedelbart.metronomerous.sound.settings.SoundArrangerSettingsV3;
import mh.knoedelbart.metronomerous.util.AppRater;
import mh.knoedelbart.metronomerous.util.ElapsedTimeHelper;
import mh.knoedelbart.metronomerous.util.ImageProvider;
import mh.knoedelbart.metronomerous.util.UIHelper;
import mh.knoedelbart.metronomerous.util.UIHelper.TextSizeEnum;
import mh.knoedelbart.metronomerous.views.ActivityUiHandling;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;
import mh.knoedelbart.metronomerous.views.StandardButton;
import mh.knoedelbart.metronomerous.views.TempoIndicator;
import mh.knoedelbart.metronomerous.views.VisualSpeedView;
import mh.knoedelbart.metronomerous.views.VolChanger;
import mh.knoedelbart.metronomerous.views.mainmenu.IMainMenuInfoListener;
import mh.knoedelbart.metronomerous.views.mainmenu.IMainMenuInfoSender;
import mh.knoedelbart.metronomerous.views.mainmenu.MainMenuButton;
import mh.knoedelbart.metronomerous.views.mainmenu.MainMenuButton.Relevanz;
import mh.knoedelbart.metronomerous.views.mainmenu.MainMenuInfoManager;
import mh.knoedelbart.metronomerous.views.mainmenu.MainMenuInfoManager.MainMenuInfoStringTopics;
import mh.knoedelbart.metronomerous.views.mainmenu.PlayButton;

public class MetronomiconActivity extends Activity 
	implements BeatList.BeatSettingsChangedEventListener, FillTrackService.MediaButtonEventListener,  
	FillTrackService.PlaybackDeviceChangedEventListener, IMainMenuInfoSender
	 {
	
	  /**
	   * Reference to this activity, used inside anonymous listeners and dialogs where `this` would
	   * mean the inner class.
	   */
	  private MetronomiconActivity metronomiconActivity;
	  
	  /**
	   * Package names appended to a market: URI by the donate handlers to open the store page of
	   * each edition.
	   */
	  private static final String APP_PNAME_FREE = "mh.knoedelbart.metronomerous";  
	  private static final String APP_PNAME_PAID = "mh.knoedelbart.metronomerous.se"; 
	  private static final boolean isPaidVersionDefault = false;
	  /**
	   * Read from the "appStatus" shared preferences in onCreate; the free-banner handler is the
	   * only code here that sets it to true.
	   */
	  private boolean isPaidVersion;
	  public boolean getIsPaidVersion() { return isPaidVersion; }
	  private int freeBannerClickCount = 0;
	  /**
	   * Request codes passed to startActivityForResult; onActivityResult uses them to tell a
	   * backup write from a restore read.
	   */
	  public static final int REQUEST_CODE_SAVE_FILE=9842;
	  public static final int REQUEST_CODE_OPEN_FILE=9843;
	  
	  public static final boolean AUTO_SWITCH_SOUND_DELAYS_DEFAULT = true;
	  public static final int DELAY_SOUND_BLUETOOTH_DEFAULT = 560;
	  public static final int DELAY_SOUND_CURRENT_TYPE_DEFAULT = 0;
	  public static final int DELAY_SOUND_DEFAULT = 340;
	  public static final int DELAY_VIB_DEFAULT = 230;
	  public static final int DELAY_VIS_DEFAULT = 230;
	  public static final int ENCODING = 2;
	  /**
	   * Fallback track lengths used when the service is initialised without settings, and the
	   * values the track-length reset button applies.
	   */
	  public static final int LONGFRAMEBUFFER_LENGTH_IN_MS_DEFAULT = 120;
	  /**
	   * Passed with ENCODING to the SoundArranger constructor in initUI.
	   */
	  public static final int SAMPLE_RATE = 22050;
	  public static final int SHORTFRAMEBUFFER_LENGTH_IN_MS_DEFAULT = 120;
	  /**
	   * Set from the current configuration at the start of every initUI, so it follows the latest
	   * orientation; it is static, so other classes can read it without an activity reference.
	   */
	  public static boolean landscape;
	  
	  public FillTrackService getFillTrackService() { return fillTrackService; }
	  public enum ManualTempoDecrIncrMode { BPM, PERCENT, CLASSIC }
	  
	  private ImageProvider imageProvider;
	  private BeatManager beatManager;
	  private SoundArranger soundArranger;
	  private ArrangementPlayManager arrangementPlayManager;
	  private VisBeatManager visBeatManager;
	  private VibManager vibManager;
	  private MainMenuInfoManager mainMenuInfoManager;
	  
	  public ImageProvider getImageProvider() { return imageProvider; }
	  public BeatManager getBeatManager() { return beatManager; }
	  public SoundArranger getSoundArranger() { return soundArranger; }
	  public ArrangementPlayManager getArrangementPlayManager() { return arrangementPlayManager; }
	  public VisBeatManager getVisBeatManager() { return visBeatManager; }
	  public VibManager getVibManager() { return vibManager; }
	  public MainMenuInfoManager getMainMenuInfoManager() { return mainMenuInfoManager; }
	  
	  //##### Einstellungen
	  private SettingsManager setMng; 
	  public SettingsManager getSettingsManager() { return setMng; }
	  private ApplicationSettingsV3 currentSettings;
	  public ApplicationSettingsV3 getCurrentSettings() { return currentSettings; }
	  
	  
	  BeatList beatList;
	  public BeatList getBeatList() { return beatList; } 
	  /**
	   * Longer display side divided by 800, set in onCreate; a 1920x1080 display gives 1920 / 800
	   * = 2.4, and an 800x480 display gives 1.0.
	   */
	  public static float screenFactor = 1.0f;
	  
	  ArrangementList arrangementList;
	  public ArrangementList getArrangementList() { return arrangementList; }
	  ArrangementEditor arrangementEditor;
	  public ArrangementEditor getArrangementEditor() { return arrangementEditor; }
	  
	  //Settings der Akkord Volumen Slider
	  VolChanger[] accVolChanger;
	  public VolChanger[] getAccVolChanger() { return accVolChanger; }
	  public void setAccVolChanger(VolChanger[] value) { this.accVolChanger = value; }
	  
	  NewBeatStartsSignaler beatStartsSignaler;
	  public NewBeatStartsSignaler getNewBeatStartsSignaler() { return beatStartsSignaler; }
	  
	  /**
	   * When true, startArrangementMode keeps the current BPM instead of taking the arrangement's
	   * tempo.
	   */
	  boolean bpmWheelIsSticky = false;
	  public boolean getBpmWheelIsSticky () { return bpmWheelIsSticky; }
	  public void setBpmWheelIsSticky(boolean value) { bpmWheelIsSticky = value; }
	  
	  /**
	   * Tracks arrangement playback for the UI; startArrangementMode and stopArrangementMode also
	   * pass the new value to a bound service.
	   */
	  boolean arrangementMode = false; //for handling gui
	  public boolean getArrangementMode() { return arrangementMode; }
	  public void setArrangementMode(boolean value) { arrangementMode = value; }
		/**
		 * Ids of sub layouts recorded as inflated; onConfigurationChanged clears the list because
		 * setContentView replaces the whole view tree.
		 */
		private ArrayList<Integer> inflatedSubLayoutIds = new ArrayList<Integer>();
		public ArrayList<Integer> getInflatedSubLayoutIds() { return inflatedSubLayoutIds; }
				
	//##### Sounds etc. Zuordnungen
	  HashMap<Integer, SoundArranger.elementSoundType> ViewToSoundType;  
	  public HashMap<Integer, SoundArranger.elementSoundType> getViewToSoundType() { return ViewToSoundType; }
	  public void setViewToSoundType(HashMap<Integer, SoundArranger.elementSoundType> value) { ViewToSoundType = value; }
	  View.OnClickListener soundChangeListener;
	  public View.OnClickListener getSoundChangeListener() { return soundChangeListener; }
	  public void setSoundChangeListener(View.OnClickListener value) { soundChangeListener = value; }
	 
	  //############# Service
	  private FillTrackService fillTrackService;
	  /**
	   * Set by startPlaying so that onServiceConnected starts playback once the binding completes;
	   * onServiceConnected clears it at its end, unless service init throws and it returns early.
	   */
	  private boolean startPlaybackOnNextFillTrackServiceConnected = false;
	  /**
	   * Returns false while no service reference is held, even if a service is still running in
	   * the background and onResume has not reconnected yet.
	   */
	  public boolean getIsPlaying() { 
		  return fillTrackService != null ? fillTrackService.isPlaying() : false; 
		}
	  
	  /**
	   * Builds the runtime objects and wires the freshly inflated views. It runs once after the
	   * first layout in onCreate and again after each configuration change. Managers and the sound
	   * arranger are created only when missing, so a rotation reuses them and keeps their state.
	   */
	  private void initUI() {	
		Log.v("asdf","app initUI start");
		landscape = (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE);
		
		UIHelper.init(this);
		
		// createManagerInstances takes the managers from a bound, initialised service when there
		// is one, and otherwise builds new ones from the stored settings.
		if (beatManager == null) { this.createManagerInstances(); }
		
		if (soundArranger == null) {
			SoundArrangerSettingsV3 soundArrSet = (SoundArrangerSettingsV3)setMng.getSettingFromXml(SettingsKeyV3.soundArrangerSettings, SoundArrangerSettingsV3.class);
			soundArranger = new SoundArranger(SAMPLE_RATE, ENCODING, this.getResources(), soundArrSet);
			// Static field that BeatToWrite reads the arranger from; it must point at the arranger
			// the UI changes.
			BeatToWrite.soundArranger = soundArranger;
		}
		
		// Must run before the views are wired, because the list fields are read by the UI handling
		// and by setMainMenuListInfo.
		updateListInstances();

		ActivityUiHandling ui;    
		
		mainMenuInfoManager = new MainMenuInfoManager(
			(MainMenuButton)findViewById(R.id.btSidebarBeat),
			(MainMenuButton)findViewById(R.id.btSidebarVisualVib),
			(MainMenuButton)findViewById(R.id.btSidebarSound),
			(MainMenuButton)findViewById(R.id.btSidebarAccel),
			(MainMenuButton)findViewById(R.id.btSidebarSilence),
			(MainMenuButton)findViewById(R.id.btSidebarLists),
			(PlayButton)findViewById(R.id.btStartStop),
			getResources()
		);
		
		// All managers report to the one info manager, which was built from the sidebar buttons
		// and the play button.
		beatManager.AddMainMenuInfoListener(mainMenuInfoManager);
		soundArranger.AddMainMenuInfoListener(mainMenuInfoManager);
		vibManager.AddMainMenuInfoListener(mainMenuInfoManager);	
		// Registering the activity also pushes the current list selection at once, because
		// AddMainMenuInfoListener calls setMainMenuListInfo.
		this.AddMainMenuInfoListener(mainMenuInfoManager);
		
		// WireUp runs before SetUiValues fills the views from the settings; the lists get their
		// settings later, and restoreLastUiState runs last so it sees the lists already filled.
		ui = new ActivityUiHandling(this);
		ui.WireUp();
		ui.SetUiValues();
		
		HtmlMsgManager htmlMsgManager = new HtmlMsgManager(this, currentSettings.orientation);
		htmlMsgManager.handleIntroScreens();
	    
		ui.setSettingsToLists();
		
		// Refreshes the lists info because setSettingsToLists may have changed the selection since
		// the first push.
		setMainMenuListInfo();
		
		ui.restoreLastUiState();
		
		initMWebAds();
		
		Log.v("asdf","app initUI end");
	  } 
	  
	  /**
	   * Each helper below creates a fresh ActivityUiHandling per call; the state it works on is
	   * held in this activity.
	   */
	  public void refreshSpeedUis() { 
		  new ActivityUiHandling(this).refreshSpeedUis();
	  }
	  
	  public void refreshVisualSpeedView() {
		  new ActivityUiHandling(this).refreshVisualSpeedView();
	  }
	  
	  /**
	   * The sidebar handlers pass -1 as the help id, and the help, settings and info handlers pass
	   * -1 as the main menu id, so each call marks only one kind of button.
	   */
	  public boolean toggleSubLayout(int layoutId, int mainmenuItemId, int helpMainmenuItemId)
	  {
		  return new ActivityUiHandling(this).toggleSubLayout(layoutId, mainmenuItemId, helpMainmenuItemId);
	  }
	  
	  
	  /**
	   * Sidebar click handlers: each toggles one sub layout paired with its sidebar button id.
	   */
	  public void btMainBeat_Click(View v) { 
		  toggleSubLayout(R.id.layoutBeat, R.id.btSidebarBeat, -1);
	  }
	  
	  public void btMainAccel_Click(View v) {
		  toggleSubLayout(R.id.layoutSpeed, R.id.btSidebarAccel, -1);
	  }
	  
	  public void btMainSilence_Click(View v) {
		  toggleSubLayout(R.id.layoutSilence, R.id.btSidebarSilence, -1);
	  }
	  
	  
	  public void btMainSound_Click(View v) {
		  toggleSubLayout(R.id.layoutSound, R.id.btSidebarSound, -1);
	  }
	  public void btMainVisualVib_Click(View v) {
		  toggleSubLayout(R.id.layoutVisualVib, R.id.btSidebarVisualVib, -1);
	  }
	  public void btMainLists_Click(View v) {
		  toggleSubLayout(R.id.layoutLists, R.id.btSidebarLists, -1);
	  }

	  /**
	   * The target address is kept as the tag of the banner text view and opened in a browser with
	   * ACTION_VIEW.
	   */
	  public void btMWebAdBanner_Click(View v) {
		  String uriStr = findViewById(R.id.tvMWebAdBanner).getTag().toString();
		  Uri uriUrl = Uri.parse(uriStr);
		  Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		  startActivity(launchBrowser);	  
	  }
	  
	  /**
	   * Shows the free edition details on every click. Clicks count only while the tempo is
	   * exactly 345 BPM, and the sixth counted click saves isPaidVersion to "appStatus", which
	   * onCreate reads on the next start. The counter is not reset when the tempo changes, and
	   * clicks after the sixth have no further effect.
	   */
	  public void btFreeBanner_Click(View v) {
		  Toast.makeText(getApplicationContext(), R.string.freeversion_details, Toast.LENGTH_SHORT).show();
		  if (beatManager.getBPM() == 345) {
			  //easter egg f√ºr supporters:
			  freeBannerClickCount++;
			  if (freeBannerClickCount == 6) {
				  isPaidVersion = true;
				  SharedPreferences settings = getSharedPreferences("appStatus", MODE_PRIVATE);
				  SharedPreferences.Editor editor = settings.edit();
				  editor.putBoolean("isPaidVersion", isPaidVersion);  
				  // commit writes synchronously, so the flag is stored before the user restarts as
				  // the toast asks.
				  editor.commit();
				  Toast.makeText(this, "Supporters Edition activated. Please restart.", Toast.LENGTH_LONG).show();
			  }
		  }
		  

	  }
	  
	  public void btHelp_Click(View v) {
		  toggleSubLayout(R.id.layoutHelp, -1, R.id.btHelp); 
	  }


	  public void btSettings_Click(View v) {
		  toggleSubLayout(R.id.layoutSettings, -1, R.id.btSettings); 
	  }
	  
	  public void btDonate_Click(View v) {
		  toggleSubLayout(R.id.layoutDonate, -1, R.id.btInfo); 
	  }
	  
	  /**
	   * Returns from any sub layout to the main view and clears the sidebar and footer marks;
	   * visibleSubViewId 0 records in the settings that no sub view is open.
	   */
	  public void goToMainmenu()
	  {
    	  findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
    	  findViewById(R.id.subLayout).setVisibility(View.GONE);   
    	  
    	  ActivityUiHandling ui = new ActivityUiHandling(this);
    	  ui.hideSublayout();
    	  ui.hideSidebarButtonMarks();
    	  ui.hideFooterSelection();

    	  currentSettings.visibleSubViewId = 0;
	  }

	  /**
	   * Reads the stored state and settings and inflates the layout, but leaves initUI until the
	   * play button has been laid out.
	   */
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		Log.v("asdf","app onCreate start");
		ElapsedTimeHelper lap = new ElapsedTimeHelper();
		lap.lap("onCreate start");
	    super.onCreate(savedInstanceState);
	    lap.lap("onCreate superCall");
	    
	    metronomiconActivity = this;
	    // MODE_PRIVATE preferences; the flag defaults to false when it has never been written.
	    SharedPreferences settings = getSharedPreferences("appStatus", MODE_PRIVATE);
	    isPaidVersion = settings.getBoolean("isPaidVersion", false);

	    Display display = getWindowManager().getDefaultDisplay();
	    Point displaySize = new Point();
	    display.getSize(displaySize);  
	    // Takes the longer side so that screenFactor does not depend on orientation.
	    float longerSide = displaySize.x;
	    if (longerSide < displaySize.y) longerSide = displaySize.y;
	    
	    screenFactor = longerSide / 800f;
	    
	    Resources res = getResources();
	    
	    //Einstellungen aus Datei einlesen
	    setMng = new SettingsManager(getBaseContext());
	    // importSettingsFromFreeVersion returns false, so readSettings always runs here.
	    if (!importSettingsFromFreeVersion())
	    {
	    	setMng.readSettings();
	    }

	    lap.lap("onCreate readSettings");

	    imageProvider = new ImageProvider(getResources());
	    
	    // From API 33 back navigation goes through the dispatcher callback; older versions reach
	    // handleOnBackBackPressed through onBackPressed, so each version handles back once.
	    if (android.os.Build.VERSION.SDK_INT >= 33)
	    {
		    getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
		        handleOnBackBackPressed();
		    });
	    }

	    AppRater.app_launched(this, res);
	    
	    // Stored settings are corrected against the internal XML; when none are stored, a clone of
	    // the defaults is used so changes do not touch the default object.
	    currentSettings = (ApplicationSettingsV3)setMng.getSettingFromXml(SettingsKeyV3.applicationSettings, ApplicationSettingsV3.class);
	    if (currentSettings != null) {
	    	currentSettings.postCorrection(setMng, setMng.getInternXml());
	    }
	    else {	
	    	currentSettings = ApplicationSettingsV3.defaultSettings.clone();
	    }
		
	    // orientation 1 forces portrait, 2 forces landscape, and any other value leaves the choice
	    // to the system.
	    if (currentSettings.orientation == 1) {
	    	setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	    else if (currentSettings.orientation == 2) {
	    	setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    } else {
	    	setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	    }
	    
	    // Keeps the display awake while this window is shown, as long as the setting is on when
	    // the activity is created.
	    if (currentSettings.keepScreenOn) {
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    }
	    
	    lap.lap("onCreate getSettingFromXml");
	    
	    setContentView(R.layout.main);
	    
	    new ActivityUiHandling(this).fixInsetsOnLayout();
	    
	    lap.lap("onCreate setContentView");
	    
	    // initUI needs measured views, so it runs in the first global layout callback; the
	    // listener then removes itself so later layout passes do not run initUI again.
	    findViewById(R.id.btStartStop).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	            @Override 
	            public void onGlobalLayout() {
	            	lap.lap("onCreate before initUI");
	            	initUI();
	            	findViewById(R.id.btStartStop).getViewTreeObserver().removeOnGlobalLayoutListener(this);
	            	lap.lap("onCreate after initUI");
	            }
	    });
	    
	    Log.v("asdf","app onCreate end");
	  }
	 
	  
	  
	  
	  @Override
	  public void onStart() {
		  super.onStart();
	  }

	/**
	 * When the activity has no service reference, for example after it was recreated while
	 * playback went on in the background, it looks for a running FillTrackService and binds to it.
	 * Flags 0 means the bind does not create the service, so this only reconnects to one that
	 * already exists.
	 */
	@Override
	public void onResume() 
	{
		Log.v("asdf","app onResume");
		super.onResume();
		
		if (fillTrackService == null) {
			//wenn im hintergrung Service bereits l√§uft:
			ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service :  manager.getRunningServices(Integer.MAX_VALUE)) {
				if (FillTrackService.class.getName().equals(service.service.getClassName())) {
					Log.v("asdf","app onResume bindService");
					bindService(new Intent(this, FillTrackService.class), fillTrackServiceConnection, 0);
				}			
			}
			
		}
		// Still bound after onPause kept playing on the long track: back to the short one.
		else if (fillTrackService.isPlaying()) {
			fillTrackService.switchTrackLength(false);
		}

	}
	
	/**
	 * Returns false, so onCreate always falls back to readSettings.
	 */
	private boolean importSettingsFromFreeVersion()
	{
		return false;
	}
	  
	  /**
	   * Handles rotation without recreating the activity. Settings are saved first, and the status
	   * of the old VisualSpeedView is read before setContentView replaces it and given to the new
	   * view after initUI. When the play button is not found the branch only inflates and
	   * initialises.
	   */
	  @Override
	  public void onConfigurationChanged(Configuration conf) {
		  Log.v("asdf","app onConfigurationChanged start");
		  // Runs before the new layout is set, so it still finds the old list views; initUI looks
		  // up the new ones afterwards.
		  updateListInstances();
			
		  if (findViewById(R.id.btStartStop) != null) {
			  saveSettings();
			  VisualSpeedView vContainer = (VisualSpeedView)findViewById(R.id.visualSpeedView);
			  setContentView(R.layout.main);	
			  new ActivityUiHandling(this).fixInsetsOnLayout();
			  super.onConfigurationChanged(conf);
			  // The recorded ids belong to the replaced view tree.
			  inflatedSubLayoutIds.clear();
			  initUI();
			  Object status = vContainer.getStatus();
			  ((VisualSpeedView)findViewById(R.id.visualSpeedView)).setStatus(status);
		  }
		  else {
			  setContentView(R.layout.main);
			  new ActivityUiHandling(this).fixInsetsOnLayout();
			  initUI();
			  super.onConfigurationChanged(conf);
		  }
		  
		  Log.v("asdf","app onConfigurationChanged end");
		  
	  }
	  

	/**
	 * If background playback is enabled and sound is playing, the service switches to the long
	 * track and stays bound; onResume or onServiceConnected switch back to the short one. In every
	 * other case the binding is dropped and playback is stopped.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		Log.v("asdf","app onPause start");
		
		if (fillTrackService != null) {
			if (this.currentSettings.keepPlayingInBackground && fillTrackService.isPlaying()) {
				fillTrackService.switchTrackLength(true);
			} else {
				doUnbindServiceAndStopPlayback(true);
			}
		}
		
		Log.v("asdf","app onPause end");
		
	}
	
	
	
	  /**
	   * Saves everything on every stop, so the settings are stored before the activity can be
	   * destroyed.
	   */
	  @Override
	  public void onStop() {
		  Log.v("asdf","app onStop");
		  saveSettings();
		  super.onStop();
	  }
	  
	  /**
	   * Listeners are removed before unbinding so the service does not call into the destroyed
	   * activity; the flag is false, so stopPlayAndDetachFromUi is not called here.
	   */
	  @Override
	  public void onDestroy() {
		  Log.v("asdf","app onDestroy");
		  super.onDestroy();
			
		  if (fillTrackService != null) {
			  fillTrackService.removeMediaButtonEventListener(this);
			  fillTrackService.removePlaybackDeviceChangedListener(this);
		  }
			
		  doUnbindServiceAndStopPlayback(false);
	  }
	  
	  /**
	   * unbindService throws IllegalArgumentException when this connection is not bound; the catch
	   * then skips the rest, so fillTrackService keeps its value. With the flag set, the service
	   * is told to stop and detach before the reference is dropped.
	   */
	  private void doUnbindServiceAndStopPlayback(boolean forceBackgroundPlaybackStop) {
		  try {
			  unbindService(fillTrackServiceConnection);
			  if (forceBackgroundPlaybackStop && fillTrackService != null) {
				  fillTrackService.stopPlayAndDetachFromUi();
			  }
			  Log.v("asdf","app fillTrackService = null");
			  fillTrackService = null;
		  } catch (IllegalArgumentException ex) {
			  //bindService war fehlgeschlagen.
		  }
		  
	  }
	  
	  //Objektinitialisierungen
	  private void createManagerInstances()
	  {   
		  // The visual and vibration delays are reduced by their common part, and the beat
		  // signaler applies that part once for both. For example, delayVis 230 and delayVib 300
		  // give a common 230, an effective visual delay of 0 and a vibration delay of 70; the
		  // signaler also adds the extra bluetooth delay.
		  int additionalBluetoothDelay = calcAdditionalBluetoothDelay();
		  
		  int commonDelayCorrection = Math.min(currentSettings.delayVis, currentSettings.delayVib);
		  this.effectiveDelayVib = currentSettings.delayVib - commonDelayCorrection;
		  this.effectiveDelayVis = currentSettings.delayVis - commonDelayCorrection;
		  
		  // A bound, initialised service already owns the playing managers; using them keeps the
		  // UI in step with the running audio instead of creating a second set.
		  if (fillTrackService != null && fillTrackService.getBeatManager() != null) {
			  beatManager = fillTrackService.getBeatManager();
			  arrangementPlayManager = beatManager.getArrangementPlayManager();
			  vibManager = fillTrackService.getVibManager();
			  beatStartsSignaler = fillTrackService.getNewBeatStartsSignaler();
		  }
		  else {
			  // New managers are built from the stored XML settings, and the vibration manager is
			  // registered on the signaler so it hears about each new beat.
			  arrangementPlayManager = new ArrangementPlayManager();
			  beatManager = new BeatManager(currentSettings.lengthLongTrackMs, currentSettings.countInBars, ((BeatManagerSettingsV3)setMng.getSettingFromXml(SettingsKeyV3.beatManagerSettings, BeatManagerSettingsV3.class)), arrangementPlayManager);
			  vibManager = new VibManager((Vibrator)getSystemService(VIBRATOR_SERVICE), ((VibManagerSettingsV3)setMng.getSettingFromXml(SettingsKeyV3.vibManagerSettings, VibManagerSettingsV3.class)), effectiveDelayVib);
			  beatStartsSignaler = new NewBeatStartsSignaler(commonDelayCorrection + additionalBluetoothDelay);
			  beatStartsSignaler.addNewBeatStartsEventListener(vibManager);
		  }
		  
		  // The visual beat manager is always rebuilt, even when the other managers come from the
		  // service.
		  visBeatManager = new VisBeatManager(((VisualBeatViewSettingsV3)setMng.getSettingFromXml(SettingsKeyV3.visualBeatViewSettings, VisBeatManager.VisualBeatViewSettingsV3.class)));
		  
	  };

	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
			return super.onKeyDown(keyCode, event);
		}
	  
	  @Override
	  public void onBackPressed() { 
		// Only below API 33; newer versions use the callback registered in onCreate instead.
		if (android.os.Build.VERSION.SDK_INT < 33) {
			handleOnBackBackPressed();
		}
	  }
	  
	  /**
	   * Back moves out one level: from the arrangement editor to the lists, from any help page
	   * other than the help start page back to that page, otherwise to the main menu. On the main
	   * view it shows the rating dialog first and finishes only when no dialog was shown.
	   */
	  public void handleOnBackBackPressed() {
		  if (findViewById(R.id.subLayout).getVisibility() == View.VISIBLE) 
		  {
			  // The helper checks for null, so sub layouts that are not in the view tree are
			  // skipped.
			  if (viewIsInflatedAndVisible(R.id.layoutArrangementEdit)) {
				  findViewById(R.id.layoutArrangementEdit).setVisibility(View.GONE);
				  findViewById(R.id.layoutLists).setVisibility(View.VISIBLE);
			  }
			  else if (viewIsInflatedAndVisible(R.id.layoutHelp) && !((WebView)findViewById(R.id.webViewHelp)).getUrl().contains("help.html"))
			  {
				 ((WebView)findViewById(R.id.webViewHelp)).loadUrl(getResources().getString(R.string.helpurl)+"help.html");
			  }
			  else
			  {
				goToMainmenu();
			  }
		  }
		  else {
			  boolean dialogShown = AppRater.showRatingDialogAndClose(MetronomiconActivity.this);
			  if (!dialogShown) finish();
		  }  
	  }
	  
	  /**
	   * Returns false both for ids that findViewById cannot find and for views that are hidden or
	   * gone.
	   */
	  private boolean viewIsInflatedAndVisible(int id)
	  {
		  View view = findViewById(id);
		  if (view == null) return false;
		  if (view.getVisibility() != View.VISIBLE) return false;
		  return true;
	  }

	  
	  /**
	   * Must run after every setContentView, because the list views are replaced; a bound service
	   * is handed the new instances.
	   */
	  private void updateListInstances() {
		  beatList = (BeatList)findViewById(R.id.BeatList);
		  arrangementList = (ArrangementList)findViewById(R.id.ArrangementList); 
		  arrangementEditor = (ArrangementEditor)findViewById(R.id.ArrangementEditor);
		  
		  if (fillTrackService != null) {
			  fillTrackService.setBeatList(beatList);
			  fillTrackService.setArrangementList(arrangementList);
		  }	 
	  }
	  
	  /**
	   * Visual and vibration delays minus their common part; set in createManagerInstances and
	   * setEffectiveDelays.
	   */
	  int effectiveDelayVis = 0;
	  int effectiveDelayVib = 0;
	  public int getEffectiveDelayVis() { return effectiveDelayVis; }
	  public int getEffectiveDelayVib() { return effectiveDelayVib; }
	  
	  /**
	   * 0 when the clear button clears beats, 2 otherwise.
	   */
	  public int getDefaultVolumeForFirstBeatOnClear() {
		  if (currentSettings.clearButtonClearsBeats) {
			  return 0;
		  }
		  return 2;
	  }

	/**
	 * Posting to the play button's queue runs the UI update on the thread that owns the views,
	 * whichever thread raised the event.
	 */
	@Override
	public void handleBeatSettingsChangedEvent(final BeatList.BeatSettingsChangedEvent e) {
		final MetronomiconActivity activity = this;
		findViewById(R.id.btStartStop).post(new Runnable() { 
		    @Override
		    public void run() {
				new ActivityUiHandling(activity).UpdateUiAfterBeatSettingsChanged(e);				
		        return;
		     }
		});

	}

	public boolean isArrangementMode() { return arrangementMode; }
	
	/**
	 * Applies the arrangement's BPM to the beat manager, wheel and tempo indicator unless the
	 * wheel is sticky, then updates which buttons are enabled and the speed view.
	 */
	public void startArrangementMode(Arrangement arrangement) {
		this.arrangementMode = true;
		
		if (fillTrackService != null) fillTrackService.setArrangementMode(true);
		
		int bpm = arrangement.getBpm();
		if (!bpmWheelIsSticky) {
			beatManager.setBPM(bpm);
			((HorizSlideWheel)(findViewById(R.id.bpmWheel))).setValue(bpm);
			((TempoIndicator)(findViewById(R.id.tempoIndicator))).redraw(bpm);	
		}
		
		ActivityUiHandling ui = new ActivityUiHandling(this);
		ui.setButtonsEnabledForArrangementMode(this.arrangementMode);

		refreshVisualSpeedView();
	}
	
	/**
	 * Leaving arrangement mode always stops playback as well.
	 */
	public void stopArrangementMode() {
		this.arrangementMode = false;
	      
		if (fillTrackService != null) fillTrackService.setArrangementMode(false);
		stopPlaying();
		
		ActivityUiHandling ui = new ActivityUiHandling(this);
		ui.setButtonsEnabledForArrangementMode(this.arrangementMode);

		refreshVisualSpeedView();
	}


	/**
	 * Start: in arrangement mode it reacts only when the selected arrangement contains at least
	 * one beat, and it shows the arrangement toast only when the lists sub layout or the
	 * arrangement list is gone. Stop resets the play button, ends temporary silence and hides the
	 * full screen visual beat view. Tempo steps only bring the wheel and indicator in line with
	 * the beat manager's BPM.
	 */
	@Override
	public void handleMediaButtonEvent(final FillTrackService.MediaButtonEvent e) {
		findViewById(R.id.btStartStop).post(new Runnable() { 
		    @Override
		    public void run() {
		    	if (e.Action == MediaSessionHelper.NotificationActions.Start) {
			    	if (!MetronomiconActivity.this.arrangementMode || ((Arrangement)MetronomiconActivity.this.arrangementList.getSelectedEntry().getObject()).containsAtLeastOneBeat()) {
						setStartStopButton(true);
						if (arrangementMode) {
							Arrangement currentArr = (Arrangement)arrangementList.getSelectedEntry().getObject();
							if (findViewById(R.id.layoutLists).getVisibility() == View.GONE || arrangementList.getVisibility() == View.GONE) {
								String msg = currentArr.getName() + " " + getResources().getString(R.string.msg_arr_startPlaying);
								Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
							}
						}
						// The toast names the first beat that will sound: with 3 skipped beats it
						// shows "4.".
						if (currentSettings.startPlaybackOnBeat && currentSettings.startPlaybackOnBeatSkipFirstBeats) {
							int beatsToSkip = beatManager.getNumberOfSkippedBeats();
							String msg = getResources().getString(R.string.settingsPlaybackOnBeatSkipfirstToast1) + " " + (beatsToSkip + 1) + ". " + getResources().getString(R.string.settingsPlaybackOnBeatSkipfirstToast2);
							Toast.makeText(metronomiconActivity, msg, Toast.LENGTH_SHORT).show();
						}
			    	}
		    	}
		    	else if (e.Action == MediaSessionHelper.NotificationActions.Stop) {
		    		setStartStopButton(false);
		    		soundArranger.setTemporarySilent(false);
		    		findViewById(R.id.flVisualBeatViewFullScreen).setVisibility(View.GONE);
		    	}
		    	else if (e.Action == MediaSessionHelper.NotificationActions.DecrTempo || e.Action == MediaSessionHelper.NotificationActions.IncrTempo) {
		    		((HorizSlideWheel)(findViewById(R.id.bpmWheel))).setValue(beatManager.getBPM());
					((TempoIndicator)(findViewById(R.id.tempoIndicator))).redraw(beatManager.getBPM());	
		    	}
		        return;
		     }
		});
	}
	
	
	/**
	 * Connection used by every bind call in this activity, so any bind path ends in the same
	 * setup.
	 */
	ServiceConnection fillTrackServiceConnection = new ServiceConnection() {
	  
			@Override
	        public void onServiceDisconnected(ComponentName className) {
				Log.v("asdf","app onServiceDisconnected");
	        	// The reference is cleared so that getIsPlaying and the lifecycle methods treat
	        	// the service as unbound.
	        	fillTrackService = null;
	        }

	        @Override
	        public void onServiceConnected(ComponentName className,
	                IBinder binder) {  
	            Log.v("asdf","app onServiceConnected start");

	        	FillTrackServiceBinder fillTrackBinder = (FillTrackServiceBinder)binder;  	            
	            fillTrackService = fillTrackBinder.getService();
	            // Removing before adding avoids registering this activity twice when it binds
	            // again to the same service.
	            fillTrackService.removeMediaButtonEventListener(MetronomiconActivity.this);
	            fillTrackService.removePlaybackDeviceChangedListener(MetronomiconActivity.this);
	            fillTrackService.addMediaButtonEventListener(MetronomiconActivity.this);
	            fillTrackService.addPlaybackDeviceChangedListener(MetronomiconActivity.this);
	            
	            	// Falls back to the stored settings and then to a clone of the defaults when
	            	// none are loaded yet.
	            	if (currentSettings == null)  { 
		    			currentSettings = (ApplicationSettingsV3)setMng.getSettingFromXml(SettingsKeyV3.applicationSettings, ApplicationSettingsV3.class);
		    	
		    			if (currentSettings == null) currentSettings = ApplicationSettingsV3.defaultSettings.clone();
	            	}
	            	
	            	fillTrackService.setCurrentSettings(currentSettings); 
	            
	            updateListInstances(); 

	            // Only a service that still needs init receives this activity's managers and
	            // lists; a running one keeps its own, which createManagerInstances then takes
	            // over.
	            if (fillTrackService.serviceNeedsInit()) {
		            //Einstellungen f√ºr LongTrackLength und ShortTrackLength
		    		int lengthShortTrackMs = SHORTFRAMEBUFFER_LENGTH_IN_MS_DEFAULT;
					int lengthLongTrackMS = LONGFRAMEBUFFER_LENGTH_IN_MS_DEFAULT;
					if (currentSettings != null) { 
	                    lengthShortTrackMs = currentSettings.lengthShortTrackMs;
	                    lengthLongTrackMS = currentSettings.lengthLongTrackMs;
	                }
		            
	                try {
	                    fillTrackService.init(beatManager, beatStartsSignaler, vibManager, beatList, arrangementList, arrangementMode, lengthShortTrackMs, lengthLongTrackMS, MetronomiconActivity.this);
	                } catch (Exception ex) {
	                    Log.e("", "service init failed", ex);
	                    UIHelper.showMessageDialog(R.string.dialog_playback_initError, MetronomiconActivity.this);
	                    return;
	                }
                }
	            
	            // A service that kept playing in the background goes back to the short track; an
	            // idle one starts only when startPlaying asked for it.
	            if (fillTrackService.isPlaying()) {
	            	fillTrackService.switchTrackLength(false);
	            }
	            else if (startPlaybackOnNextFillTrackServiceConnected) {
	            	fillTrackService.startPlaying();
	            }
	            startPlaybackOnNextFillTrackServiceConnected = false;
	            
	            Log.v("asdf","app onServiceConnected end");
	        }
	};
	
	@Override
	public void handlePlaybackDeviceChangedEvent(final PlaybackDeviceChangedEvent e) {
		ActivityUiHandling ui = new ActivityUiHandling(this);
		ui.handlePlaybackDeviceChangedEvent(e);
	}
	
	  /**
	   * writeSettings is skipped when any object failed to serialize.
	   */
	  private void saveSettings() {
		  boolean ok = writeAllSettingsToSettingsManager();
		  
		  if (!ok) return;
		  
		  setMng.writeSettings();
	  }
	  
	  //returns true if no error occured, false otherwise
	  private boolean writeAllSettingsToSettingsManager()
	  {  
		  // Returns false without touching the manager when no settings are loaded. Any exception
		  // from a manager or list is logged and reported as false, and the entries set before it
		  // stay in the manager.
		  ApplicationSettingsV3 settings = getApplicationSettings();
		  if (settings == null) return false;
		  
		  boolean noErrors = true;
		  
		  try {
			  setMng.setXml(SettingsKeyV3.applicationSettings, settings);
			  setMng.setXml(SettingsKeyV3.beatManagerSettings, beatManager.getSettings());
			  setMng.setXml(SettingsKeyV3.soundArrangerSettings, soundArranger.getSettings());
			  setMng.setXml(SettingsKeyV3.visualBeatViewSettings, visBeatManager.getSettings());
			  setMng.setXml(SettingsKeyV3.vibManagerSettings, vibManager.getSettings());
			  setMng.setXml(SettingsKeyV3.beatListSettings, beatList.getSettings());
			  setMng.setXml(SettingsKeyV3.arrListSettings, arrangementList.getSettings());
		  } catch (Exception e) {
			  Log.v("", "Exception in writeAllSettingsToSettingsManager: " + e.getMessage());
			  noErrors = false;
		  }
		  
		  return noErrors;
	  }
	
	/**
	 * Returns a clone, so the running settings are unchanged. The progress view state is read from
	 * the live view, and three flags are always saved as false; returns null when nothing is
	 * loaded.
	 */
	public ApplicationSettingsV3 getApplicationSettings() {			  
		  if (currentSettings == null) return null;
			
		  ApplicationSettingsV3 settings = currentSettings.clone();
		  		  
		  if (arrangementList != null) {
			  settings.viewArrangementProgressViewExpanded = !arrangementList.getArrangementProgressView().getPreviewMode();
		  }
		  else {
			  settings.viewArrangementProgressViewExpanded = false;
		  }
		  settings.hideCountIn = false;
		  settings.activate57Accents = false;
		  settings.showWheelTapInfo = false;
		  
		  return settings;
	  }
	  
	  public boolean getEnableAdvancedSpeedStepMode() { return currentSettings.enableAdvancedSpeedStepMode; }
	
	public BeatManagerSettingsV3 getBeatManagerSettings() {
		return beatManager.getSettings();
	}

	public SoundArrangerSettingsV3 getSoundArrangerSettings() {
		return soundArranger.getSettings();
	}
	
	/**
	 * After the switch, the sound views are refreshed in editable mode when the arranger reports
	 * an editable map.
	 */
	public void createAndSwitchToBeatSettingSoundMap() {
		soundArranger.createAndSwitchToBeatSettingSoundMap();
		ActivityUiHandling ui = new ActivityUiHandling(this);
		ui.refreshSoundChangeViews(soundArranger.editableSoundMapSelected());
	}

	public void setStartStopButton(boolean enable) {
		((PlayButton)findViewById(R.id.btStartStop)).setStatus(enable);
	}	
	
	/**
	 * Playback starts indirectly: the service is started and bound, and onServiceConnected starts
	 * it because the flag is set. A bound but idle service is unbound first, so the new connection
	 * goes through that path. From API 26 the service is started with startForegroundService,
	 * posted to the main looper together with the bind.
	 */
	public void startPlaying() {
		if (fillTrackService != null && fillTrackService.isPlaying()) return;
		
		if (fillTrackService != null) {
			doUnbindServiceAndStopPlayback(false);
		}
		
		startPlaybackOnNextFillTrackServiceConnected = true;
		final Intent serviceIntent = new Intent(this, FillTrackService.class);
		
		if (Build.VERSION.SDK_INT >= 26) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
			    @Override
			    public void run() {
			    	startForegroundService(serviceIntent);
			    	bindService(serviceIntent, fillTrackServiceConnection, 0);
			    }
			});
		} else {
			startService(serviceIntent);
			bindService(serviceIntent, fillTrackServiceConnection, 0);
		}
		
		// The speed countdown view starts only outside arrangement mode.
		if (!arrangementMode) {
			((VisualSpeedView)findViewById(R.id.visualSpeedView)).startCountdownThreadIfNecessary();
		}
	}
	
	public void stopPlaying() {
		// Does nothing while no service is bound.
		if (fillTrackService == null) return;
		
		doUnbindServiceAndStopPlayback(true);
	}

	//---------START PAUSE BUTTON-------------------------
	public void btStartStop_Click(View v) {		
		// A playing service is stopped with the force flag, so background playback ends too.
		if (fillTrackService != null && fillTrackService.isPlaying()) { 
			Log.v("asdf","app btStartStop_Click stopPlaying");
			stopPlaying();
			return;
		}
		
		Log.v("asdf","app btStartStop_Click startPlaying");
		startPlaying();
	}
	
	public void btDonate_getMetronomerousSE_Click(View v) {
		try {
		    // Opens the store page of an edition; any exception, such as no app handling market:
		    // URIs, is ignored.
		    metronomiconActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+APP_PNAME_PAID)));
		}
		catch (Exception e) {
		}  
	}
	
	public void btDonate_rateOnGooglePlay_Click(View v) {
		try {
		    metronomiconActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+APP_PNAME_FREE)));
		}
		catch (Exception e) {
		}  

	}
	
	public void btDonate_visitOnFacebook_visit_Click(View v) {
		// Opens a fixed web page in a browser.
		Uri uriUrl = Uri.parse("https://www.facebook.com/example-page/");
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		startActivity(launchBrowser);
	}
	public void btDonate_visitKnoedelbart_visit_Click(View v) {
		Uri uriUrl = Uri.parse("https://www.app-maker.example");
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		startActivity(launchBrowser);
	}
	
	
	/**
	 * Maps the pressed button to one of six preset maps or three individual maps; an unknown id
	 * falls back to preset p1 as non-individual. The beat list then gets the arranger's new
	 * settings, and the sound views switch between preset and individual mode.
	 */
	public void soundMapButtonListener(View button)
	{
		int id = button.getId();
		
		SoundArranger.soundMapsEnum selectedMap = soundMapsEnum.p1;
		boolean isIndividual = false;
		
		if (id == R.id.btSoundMapPreset1) {
			selectedMap = soundMapsEnum.p1;
			isIndividual = false;
		}
		else if (id == R.id.btSoundMapPreset2) {
			selectedMap = soundMapsEnum.p2;
			isIndividual = false;
		}
		else if (id == R.id.btSoundMapPreset3) {
			selectedMap = soundMapsEnum.p3;
			isIndividual = false;
		}
		else if (id == R.id.btSoundMapPreset4) {
			selectedMap = soundMapsEnum.p4;
			isIndividual = false;
		}
		else if (id == R.id.btSoundMapPreset5) {
			selectedMap = soundMapsEnum.p5;
			isIndividual = false;
		}
		else if (id == R.id.btSoundMapPreset6) {
			selectedMap = soundMapsEnum.p6;
			isIndividual = false;
		}
		else if (id == R.id.btSoundMapIndividual1) {
			selectedMap = soundMapsEnum.i1;
			isIndividual = true;
		}
		else if (id == R.id.btSoundMapIndividual2) {
			selectedMap = soundMapsEnum.i2;
			isIndividual = true;
		}
		else if (id == R.id.btSoundMapIndividual3) {
			selectedMap = soundMapsEnum.i3;
			isIndividual = true;
		}
		
		
		this.soundArranger.changeSoundMap(selectedMap);
		beatList.updateSoundArrangerSettings(this.soundArranger);
		new ActivityUiHandling(this).refreshSoundChangeViews(isIndividual);	

		//Update 5/7-Image:
		View imgView = this.findViewById(R.id.sound57Image);
		imgView.setVisibility(View.GONE);
		imgView.setVisibility(View.VISIBLE);
	} 
	
	
	/**
	 * First copies all settings into the manager, so every backup option serializes the current
	 * state, and stops if that fails. Each option first clicks the dialog's empty positive button
	 * to close the chooser and then runs.
	 */
	public void btBackup_Click(View view) {
		boolean ok = writeAllSettingsToSettingsManager();
		if (!ok) return;
		
		final MetronomiconActivity context = this;
		
		Resources resources = getResources();
		LinearLayout mainLayout = new LinearLayout(metronomiconActivity); 
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		UIHelper.setDefaultPadding(mainLayout);
		mainLayout.setBackgroundColor(resources.getColor(R.color.dialogBackground));
		
		AlertDialog backupDialog = (new android.app.AlertDialog.Builder(this)).create();
		backupDialog.setView(mainLayout, 0, 0, 0, 0);
		// The button has an empty label and a no-op listener; the options click it from code.
		backupDialog.setButton(AlertDialog.BUTTON_POSITIVE , "", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { } } );
		backupDialog.show();		
		
		TextView textView = new TextView(this);
		mainLayout.addView(textView);
		textView.setText(resources.getString(R.string.dialog_backup_by));
		textView.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
		textView.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);	
		UIHelper.setViewMarginLayoutAware(textView, 5, 1, 5, 15);
		
		StandardButton backupButtonShare = new StandardButton(this);
		mainLayout.addView(backupButtonShare); //display the button
		backupButtonShare.setText(resources.getString(R.string.dialog_backup_share));	
		backupButtonShare.setMarginLayoutAware(1, 1, 1, 20);
		backupButtonShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backupDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				int i = 0;
				// BackupViaShare is called up to three times while it returns null or empty; i
				// counts the calls, so a third empty result falls through to the unknown-error
				// dialog. An IOException shows the network error at once, with no retry.
				while (true) {
					try {
						String shareId = setMng.BackupViaShare();
						i++;
						// retry up to three times while no id is returned
						if ((shareId == null || shareId.length() == 0) && i < 3) { 
							continue;
						}					
						
						final String backupId = shareId;
						
						if (backupId != null && backupId.length() > 0) {
							LinearLayout mainLayout = new LinearLayout(context);
							mainLayout.setOrientation(LinearLayout.VERTICAL);
							UIHelper.setDefaultPadding(mainLayout);
							UIHelper.AddTextViewToDialog(mainLayout, R.string.dialog_backup_shareSuccess);
							EditText settingsDataView = new EditText(context);
							settingsDataView.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
							mainLayout.addView(settingsDataView);
							settingsDataView.setText(backupId); 
							
							StandardButton backupButton = new StandardButton(context);
							mainLayout.addView(backupButton);
							backupButton.setText(resources.getString(R.string.dialog_backup_copyToClipboard));
							backupButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									UIHelper.clipBoardWrapSetText(backupId, context);
									Toast.makeText(metronomiconActivity, resources.getString(R.string.dialog_backup_copiedToClipboard), Toast.LENGTH_SHORT).show();
								}
							});
			
							UIHelper.ShowOkDialog(0, mainLayout, context, null);
						}
						else {
							UIHelper.showMessageDialog(R.string.dialog_backup_shareUnknownError, context);
						}
						break;
					}
					catch (IOException e) {	
						UIHelper.showMessageDialog(R.string.dialog_backup_shareNetworkError, context);
						break;
					}					
				}
			}
		});
		
		StandardButton backupButtonFile = new StandardButton(this);
		mainLayout.addView(backupButtonFile);
		backupButtonFile.setText(resources.getString(R.string.dialog_backup_byfile));	
		backupButtonFile.setMarginLayoutAware(1, 1, 1, 20);
		
		backupButtonFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backupDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();			
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("text/plain");
				// The suggested file name carries a yyyyMMdd_HHmmss timestamp; the data is written
				// in onActivityResult after the user picks a location.
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
				String currentDateAndTime = format.format(new Date());
				String filename = "metronomerous_backup" + currentDateAndTime + ".txt";
				intent.putExtra(Intent.EXTRA_TITLE, filename);
				startActivityForResult(intent, REQUEST_CODE_SAVE_FILE);
			}
		});
		
		
		StandardButton backupButtonText = new StandardButton(this);
		mainLayout.addView(backupButtonText);
		backupButtonText.setText(resources.getString(R.string.dialog_backup_bytext));	
		backupButtonText.setMarginLayoutAware(1, 1, 1, 20);
		backupButtonText.setOnClickListener(new View.OnClickListener() {
			@Override  
			public void onClick(View v) {
				backupDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				String settingsData = "";
				try {
					// Zipped settings XML, shown in a five-line scrolling field with a copy
					// button.
					settingsData = setMng.createSettingsXmlZipped();
				} catch (Exception ex)
				{
					UIHelper.showMessageDialog(R.string.dialog_backup_serialzeError, context);
					return;
				}
				
				final String settingsDataFinal = settingsData;
				
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.VERTICAL);
				UIHelper.setDefaultPadding(layout);
				UIHelper.AddTextViewToDialog(layout, R.string.dialog_backup_bytext_manual);
				EditText settingsDataView = new EditText(context);
				settingsDataView.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
				layout.addView(settingsDataView);
				
				settingsDataView.setText(settingsData);
				settingsDataView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE); 
				settingsDataView.setMinLines(5);
				settingsDataView.setMaxLines(5);
				settingsDataView.setHorizontallyScrolling(false);
				settingsDataView.setVerticalScrollBarEnabled(true);	
				settingsDataView.setMovementMethod(new ScrollingMovementMethod());	
				
				StandardButton backupButton = new StandardButton(context);
				layout.addView(backupButton);
				backupButton.setText(resources.getString(R.string.dialog_backup_copyToClipboard));
				backupButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UIHelper.clipBoardWrapSetText(settingsDataFinal, context);
						Toast.makeText(metronomiconActivity, resources.getString(R.string.dialog_backup_copiedToClipboard), Toast.LENGTH_SHORT).show();
					}
				});

				UIHelper.ShowOkDialog(0, layout, context, null);
			}
		});
		
		StandardButton backupButtonMail = new StandardButton(this);
		mainLayout.addView(backupButtonMail);
		backupButtonMail.setText(resources.getString(R.string.dialog_backup_bymail));
		UIHelper.setViewMarginLayoutAware(backupButtonMail, 1, 1, 1, 1);
		backupButtonMail.setMarginLayoutAware(1, 1, 1, 1);
		
		backupButtonMail.setOnClickListener(new View.OnClickListener() {
			@Override  
			public void onClick(View v) {
				backupDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				String settingsData = "";
				try {
					// Builds the same zipped text; the mail intent is only sent from the dialog's
					// create-mail button.
					settingsData = setMng.createSettingsXmlZipped();
				} catch (Exception ex)
				{
					UIHelper.showMessageDialog(R.string.dialog_backup_serialzeError, context);
					return;
				}
				
				final String settingsDataFinal = settingsData;
				
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.VERTICAL);
				UIHelper.setDefaultPadding(layout);
				UIHelper.AddTextViewToDialog(layout, R.string.dialog_backup_bymail_manual);
				
				final DialogInterface.OnClickListener emailListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						// An empty recipient list leaves the address for the user to fill in.
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {});	
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, resources.getString(R.string.dialog_backup_bymail_subject));
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, settingsDataFinal);
						context.startActivity(Intent.createChooser(emailIntent, resources.getString(R.string.dialog_backup_bymail_intentTitle)));	
					}
				};
	
				UIHelper.ShowOkDialog(0, layout, R.string.dialog_backup_bymail_createMail, context, emailListener);
			}
		});
	
	}
	
	public void btRestore_Click(View v) {
		new ActivityUiHandling(this).btRestore_ClickImpl();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{       	
		// Only results for the two request codes with RESULT_OK and data are handled. Save writes
		// plain XML as UTF-8 to the chosen document; open reads the document and hands it to the
		// restore dialog.
		if ((requestCode == REQUEST_CODE_OPEN_FILE || requestCode == REQUEST_CODE_SAVE_FILE) && resultCode == RESULT_OK && resultIntent != null)
		{
			Uri uri = resultIntent.getData();
	    	if (requestCode == REQUEST_CODE_SAVE_FILE)
	    	{
				String data;
				
				try {
					data = this.setMng.createSettingsXml();
				}
				catch (Exception ex) {
					UIHelper.showMessageDialog(R.string.dialog_backup_serialzeError, this);
					return;
				}
	    		
	    		OutputStream outputStream = null;
	    		BufferedWriter bufferedWriter = null;
	    		try {
	    			outputStream = getContentResolver().openOutputStream(uri, "w");

	    			// A null stream is turned into an exception so the shared catch shows the
	    			// write error.
	    			if (outputStream == null) { throw new Exception(); }
	    			
	    			bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
	    			
	    			bufferedWriter.write(data);
	    			bufferedWriter.flush();
				}
				catch (Exception ex) {
					UIHelper.showMessageDialog(R.string.dialog_restore_byfile_write_error, this);
				}
				finally {
					try {
						if (bufferedWriter != null) bufferedWriter.close();
						if (outputStream != null) outputStream.close();
					} catch (IOException e) {
						
					}
				}
	    	}
	    	else if (requestCode == REQUEST_CODE_OPEN_FILE)
	    	{
		        ContentResolver resolver = getContentResolver();
		        
		        InputStream inputStream = null;
		        BufferedReader reader = null;
	            StringBuilder builder = new StringBuilder();
	            String data;
	            
	            try {
	            	inputStream = resolver.openInputStream(uri);
	            	
	    			if (inputStream == null) { throw new Exception(); }
	    			
	    			String line;
		        	reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		        	// readLine removes line endings, and each line is joined again with '\n', so
		        	// the text always ends with a newline.
		        	while ((line = reader.readLine()) != null) {
		                builder.append(line).append('\n');
		            }
		            
		            data = builder.toString();
				} catch (Exception e) {
					UIHelper.showMessageDialog(R.string.dialog_restore_byfile_read_error, this);
					return;
				} finally {
					 try {
						 if (reader != null) reader.close();
		                 if (inputStream != null) inputStream.close();
					} catch (IOException e) {
					}
				}
	            
	            // Both parse failures show the same invalid-data message; read errors returned
	            // earlier.
	            try {
	            	RestoreSettingsFromRestoreData(data, this);
	            } catch (DataFormatException e) {
	            	UIHelper.showMessageDialog(R.string.dialog_restore_invalidData, this);
	            } catch (ParseException e) {
	            	UIHelper.showMessageDialog(R.string.dialog_restore_invalidData, this);
	            }
	    	}
	    }
	}
	
	/**
	 * Accepts zipped or plain XML and checks it before anything changes; the lists are deselected
	 * and every settings object is parsed first. A dialog then offers a checkbox to replace the
	 * app settings and a per-list choice of entries, and nothing is applied until OK is pressed.
	 */
	public void RestoreSettingsFromRestoreData(String settingsData, Context context) throws ParseException, DataFormatException {
    	String settingsXml = SettingsManager.getXmlFromZippedOrUnzippedContent(settingsData);
    	
		boolean xmlIsValid = SettingsManager.xmlDataIsValid(settingsXml);
    	if (!xmlIsValid) { throw new ParseException("xml not valid", -1);	}
		
    	Resources r = getResources();
    	
		beatList.deselect();
		arrangementList.deselect();
		
		final ApplicationSettingsV3 applicationSettings = (ApplicationSettingsV3)setMng.getSettingFromXml(SettingsKeyV3.applicationSettings, ApplicationSettingsV3.class, settingsXml);
		applicationSettings.postCorrection(setMng, settingsXml);
		final BeatManagerSettingsV3 beatManagerSettings = (BeatManagerSettingsV3)setMng.getSettingFromXml(SettingsKeyV3.beatManagerSettings, BeatManagerSettingsV3.class, settingsXml);
		final SoundArrangerSettingsV3 soundArrangerSettings = (SoundArrangerSettingsV3)setMng.getSettingFromXml(SettingsKeyV3.soundArrangerSettings, SoundArrangerSettingsV3.class, settingsXml);
		final VisualBeatViewSettingsV3 visBeatViewSettings = (VisualBeatViewSettingsV3)setMng.getSettingFromXml(SettingsKeyV3.visualBeatViewSettings, VisualBeatViewSettingsV3.class, settingsXml);
		final VibManagerSettingsV3 vibManagerSettings = (VibManagerSettingsV3)setMng.getSettingFromXml(SettingsKeyV3.vibManagerSettings, VibManagerSettingsV3.class, settingsXml);
		
		final ListSettingsV3 beatListSettings = (ListSettingsV3)setMng.getSettingFromXml(SettingsKeyV3.beatListSettings, ListSettingsV3.class, settingsXml);
		if (beatListSettings != null) beatListSettings.initListEntriesFromXml(setMng, SettingsKeyV3.beatListSettings, Beat.class, settingsXml);
		
		final ListSettingsV3 arrListSettings = (ListSettingsV3)setMng.getSettingFromXml(SettingsKeyV3.arrListSettings, ListSettingsV3.class, settingsXml);
		if (arrListSettings != null) arrListSettings.initListEntriesFromXml(setMng, SettingsKeyV3.arrListSettings, Arrangement.class, settingsXml);
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		UIHelper.setDefaultPadding(layout);
		
		final CheckBox cbResetSettings = new CheckBox(context);
		UIHelper.AddCheckBoxToDialog(layout, cbResetSettings, r.getString(R.string.dialog_restoreselect_settings), TextSizeEnum.Medium);
		
		ArrayList<ListEntryForRestoreDialog> beatsToRestore = beatListSettings.getListEntriesToRestore();
		int beatCount = 0;
		// Folders are left out of the count: 2 folders and 5 beats show 5 for both format
		// arguments.
		for (ListEntryForRestoreDialog entry : beatsToRestore) { if (!entry.IsFolder) beatCount++;  }
		String beatCountText = r.getString(R.string.dialog_restoreselect_beatFormat);
		final TextView tvBeatCount = UIHelper.AddTextViewToDialog(layout, String.format(beatCountText, beatCount , beatCount));

		Button btBeatsMoveAuswahl = new Button(context);

		if (beatCount == 0) { btBeatsMoveAuswahl.setEnabled(false); beatsToRestore.clear(); } /* Clearing the list seems strange in a way but we want make sure, no folders are contained that 
																								* then might be restored by accident. */ 
		
		UIHelper.AddButtonToDialog(layout, btBeatsMoveAuswahl, r.getString(R.string.dialog_restoreselect_beatChange), TextSizeEnum.Medium);

		btBeatsMoveAuswahl.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		ListBase.showRestoreAuswahlDialog(beatsToRestore, tvBeatCount, beatCountText, context);
        	}
		});
		
		
		ArrayList<ListEntryForRestoreDialog> arrsToRestore = arrListSettings.getListEntriesToRestore();
		int arrCount = 0;
		for (ListEntryForRestoreDialog entry : arrsToRestore) { if (!entry.IsFolder) arrCount++; }
		
		String arrCountText = r.getString(R.string.dialog_restoreselect_arrFormat);
		final TextView tvArrCount = UIHelper.AddTextViewToDialog(layout, String.format(arrCountText, arrCount, arrCount));
		Button btArrMoveAuswahl = new Button(context);
		if (arrCount == 0) { btArrMoveAuswahl.setEnabled(false); arrsToRestore.clear(); } /* Clearing the list seems strange in a way but we want make sure, no folders are contained that 
																							* then might be restored by accident. */
		UIHelper.AddButtonToDialog(layout, btArrMoveAuswahl, r.getString(R.string.dialog_restoreselect_arrChange), TextSizeEnum.Medium);

		btArrMoveAuswahl.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		ListBase.showRestoreAuswahlDialog(arrsToRestore, tvArrCount, arrCountText, context);
        	}
		});
		

		
		// On OK, the app settings are applied only when the checkbox is set. Entries marked
		// Restore are added next to the existing ones, then each list finishes initialization and
		// refreshes its views.
		DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (cbResetSettings.isChecked()) {
					// A clone is kept, so later changes do not alter the parsed object;
					// SetUiValues then brings the views in line with the new manager settings.
					currentSettings = applicationSettings.clone();
					beatManager.setSettings(beatManagerSettings);
					soundArranger.setSettings(soundArrangerSettings);
					visBeatManager.setSettings(visBeatViewSettings);
					vibManager.setSettings(vibManagerSettings);
					new ActivityUiHandling(MetronomiconActivity.this).SetUiValues();
				}
			
				beatList.deselect();
				for (ListEntryForRestoreDialog entry : beatsToRestore) {
					if (entry.Restore) {
						beatList.addNewEntryFromObject(entry.Element);
					}															
				}       				
				beatList.refreshFolderStructure();
				beatList.getLogic().finishInitialization(-1);
				
				arrangementList.deselect();
				for (ListEntryForRestoreDialog entry : arrsToRestore) {
					if (entry.Restore) {
						arrangementList.addNewEntryFromObject(entry.Element);
					}															
				}       				
				arrangementList.getLogic().finishInitialization(-1);
				arrangementList.recreateChildViews();				
			}
		};
		
		UIHelper.ShowOkDialog(0, layout, MetronomiconActivity.this, dlgListener); 

	}
	
	public void btReset_Click(View view) {
		new ActivityUiHandling(this).btReset_ClickImpl();
	}
	
	public void btCalcDelaySound_Click(View view) {
		new ActivityUiHandling(this).btCalcDelaySound_ClickImpl();
	}
	
	/**
	 * The wheels get 34, 56, 23 and 23, a tenth of DELAY_SOUND_DEFAULT,
	 * DELAY_SOUND_BLUETOOTH_DEFAULT, DELAY_VIS_DEFAULT and DELAY_VIB_DEFAULT.
	 */
	public void btDelaysDefault_Click(View view) {
		((HorizSlideWheel)findViewById(R.id.wheelDelaySound)).setValueAndFireValueChangedEvent(34);
		((HorizSlideWheel)findViewById(R.id.wheelDelaySoundBluetooth)).setValueAndFireValueChangedEvent(56);
		((HorizSlideWheel)findViewById(R.id.wheelDelayVis)).setValueAndFireValueChangedEvent(23);
		((HorizSlideWheel)findViewById(R.id.wheelDelayVib)).setValueAndFireValueChangedEvent(23);
	}
	
	public void btTrackLengthsDefault_Click(View view) {
		((HorizSlideWheel)findViewById(R.id.wheelTrackLengthShort)).setValueAndFireValueChangedEvent(SHORTFRAMEBUFFER_LENGTH_IN_MS_DEFAULT);
		((HorizSlideWheel)findViewById(R.id.wheelTrackLengthLong)).setValueAndFireValueChangedEvent(LONGFRAMEBUFFER_LENGTH_IN_MS_DEFAULT);
	}
	
	
	/**
	 * Extra delay applies only when delaySoundCurrentType is 1 and never goes below 0: bluetooth
	 * 560 with sound 340 gives 220, while bluetooth 300 with sound 340 gives 0.
	 */
	private int calcAdditionalBluetoothDelay() {
		int additionalBluetoothDelay = 0;
		// type 1: bluetooth playback
		if (currentSettings.delaySoundCurrentType == 1) {
			additionalBluetoothDelay = currentSettings.delaySoundBluetooth - currentSettings.delaySound;
			if (additionalBluetoothDelay < 0) additionalBluetoothDelay = 0;
		}  
		
		return(additionalBluetoothDelay);
	}

	/**
	 * Recomputes the same split as createManagerInstances and pushes it to the live objects; needs
	 * initUI to have run, so that the signaler, the visual manager and the arrangement list exist.
	 */
	public void setEffectiveDelays() {
		int commonDelayCorrection = Math.min(currentSettings.delayVis, currentSettings.delayVib);
		int additionalBluetoothDelay = calcAdditionalBluetoothDelay();
		this.effectiveDelayVis = currentSettings.delayVis - commonDelayCorrection;
		this.effectiveDelayVib = currentSettings.delayVib - commonDelayCorrection;
		
		beatStartsSignaler.setCommonDelay(commonDelayCorrection + additionalBluetoothDelay);
		
		visBeatManager.setEffectiveDelayVis(effectiveDelayVis);
		arrangementList.getArrangementProgressView().setEffectiveDelayVis(effectiveDelayVis);
		vibManager.setEffectiveDelayVib(effectiveDelayVib);
	}
	
	//f√ºr die Signalisierung an MainMenu
	@Override
	synchronized public void AddMainMenuInfoListener(IMainMenuInfoListener value) { 
		mainMenuInfoListener.add(value);
		setMainMenuListInfo();
	}
	
	private List<IMainMenuInfoListener> mainMenuInfoListener = new ArrayList<IMainMenuInfoListener>(); 
	
    /**
     * The arrangement list is checked second, so a selected arrangement overrides a selected beat.
     * Beat names are cut to 7 characters ("Bossa Nova" becomes "Bossa N"), arrangement names are
     * kept whole. Relevance is Important when the list's setting is editable, Relevant when an
     * entry is only selected, and None with an empty text when nothing is selected.
     */
    public void setMainMenuListInfo() {
    	Relevanz relevanz = Relevanz.None;
    	String infoText = "";

    	if (beatList != null) {
    		ListEntryBase selectedEntry = beatList.getSelectedEntry();
    		if (selectedEntry != null && selectedEntry instanceof ListEntryBeat) {
    			relevanz = Relevanz.Relevant;
    			if (beatList.isSettingEditable()) relevanz = Relevanz.Important;
    			infoText = ((ListEntryBeat)selectedEntry).getName();
        		infoText = infoText.substring(0, Math.min(7,infoText.length()));
    		}
    	}
    	
    	if (arrangementList != null) {
    		ListEntryBase selectedEntry = arrangementList.getSelectedEntry();
    		if (selectedEntry != null && selectedEntry instanceof ListEntryArrangement) {
    			relevanz = Relevanz.Relevant;
    			if (arrangementList.isSettingEditable()) relevanz = Relevanz.Important;
    			infoText = ((ListEntryArrangement)selectedEntry).getName();
    		}
    	}
    	
    	for (IMainMenuInfoListener listener : mainMenuInfoListener) {
    		listener.setInfoString(MainMenuInfoStringTopics.Lists, infoText, relevanz);
    	} 
    }
    
    
    private void initMWebAds()
    { 
    	// Keeps the web ad banner hidden; the banner's click handler is only reachable while it is
    	// shown.
    	findViewById(R.id.layoutMWebAdBanner).setVisibility(View.GONE);
    }

}
