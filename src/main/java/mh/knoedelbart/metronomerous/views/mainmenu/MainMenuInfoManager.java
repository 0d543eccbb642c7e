/*
 * Receives menu info updates and routes them to the matching tile, turning raw integers into
 * display text for the beat tile and the play button. Text topics pass straight through to one
 * MainMenuButton each, with null or empty values shown as "-". Integer topics are stored in
 * fields, and the dependent label is rebuilt from all of its stored inputs on every update, so the
 * order in which those values arrive does not matter.
 */
package mh.knoedelbart.metronomerous.views.mainmenu;

import android.content.res.Resources;

import mh.knoedelbart.metronomerous.R;

public class MainMenuInfoManager implements IMainMenuInfoListener {

   private final Resources resources;
   private MainMenuButton btVisualVib;
   private MainMenuButton btSound;
   private MainMenuButton btSilence;
   private MainMenuButton btBeat;
   private MainMenuButton btSpeed;
   private MainMenuButton btLists;
   private PlayButton btStartStop;

   private int beatVolInfo;
   private int beatBpbInfo;
   private String noValueString = "-";
   private int countInBars;
   private int startPlaybackOnBeatSkipFirstBeats;


   public MainMenuInfoManager(MainMenuButton btBeat, MainMenuButton btVisualVib, MainMenuButton btSound, MainMenuButton btSpeed, MainMenuButton btSilence, MainMenuButton btLists, PlayButton btStartStop, Resources resources) {

      this.btBeat = btBeat;
      this.btVisualVib = btVisualVib;
      this.btSound = btSound;
      this.btSpeed = btSpeed;
      this.btSilence = btSilence;
      this.btLists = btLists;
      this.btStartStop = btStartStop;
      this.resources = resources;
   }

   /**
    * A boolean can only produce Relevant or None; Important is reachable only through the other
    * overload.
    */
   @Override
   public void setInfoString(MainMenuInfoStringTopics topic, String value, boolean isRelevant) {
      setInfoString(topic, value, isRelevant ? MainMenuButton.Relevanz.Relevant : MainMenuButton.Relevanz.None);
   }

   @Override
   public void setInfoString(MainMenuInfoStringTopics topic, String value, MainMenuButton.Relevanz relevanz) {

      // Both null and "" become noValueString, so this path never gives a button blank info.
      if (value == null || value.equals("")) {
         value = noValueString;
      }

      if (topic == MainMenuInfoStringTopics.Visualvib) {
         btVisualVib.SetInfo(value, relevanz);
      }

      if (topic == MainMenuInfoStringTopics.Silence) {
         btSilence.SetInfo(value, relevanz);
      }

      if (topic == MainMenuInfoStringTopics.Speed) {
         btSpeed.SetInfo(value, relevanz);
      }

      if (topic == MainMenuInfoStringTopics.SoundMap) {
         btSound.SetInfo(value, relevanz);
      }


      if (topic == MainMenuInfoStringTopics.Lists) {
         btLists.SetInfo(value, relevanz);
      }

   }

   @Override
   public void setSingleInfo(MainMenuSingleInfoTopics topic, int value) {
      if (topic == MainMenuSingleInfoTopics.BeatVolMap) {
         beatVolInfo = value;
         this.SetBtBeatInfo();
      }

      if (topic == MainMenuSingleInfoTopics.BeatBPB) {
         beatBpbInfo = value;
         this.SetBtBeatInfo();
      }

      if (topic == MainMenuSingleInfoTopics.CountInBars) {
         countInBars = value;
         this.setPlayButtonInfo();
      }
      if (topic == MainMenuSingleInfoTopics.StartPlaybackOnBeatSkipFirstBeats) {
         startPlaybackOnBeatSkipFirstBeats = value;
         this.setPlayButtonInfo();
      }
   }

   /**
    * Builds the label from both stored fields, e.g. countInBars 2 and a skip count of 1 give "CI 2
    * SKIPFIRST", while both at zero give "" and clear the label.
    */
   private void setPlayButtonInfo() {
      String info = "";

      if (countInBars > 0) {
         info += "CI " + countInBars + "  ";
      }
      if (startPlaybackOnBeatSkipFirstBeats > 0) {
         info += "SKIPFIRST";
      }

      btStartStop.setInfo(info);
   }

   /**
    * Shows "-" with no relevance when beatVolInfo is not -1 and does not exceed beatBpbInfo, e.g.
    * 3 against 4. A value of -1, or e.g. 5 against 4, shows the warning string as Relevant. Both
    * fields start at 0, which passes the check.
    */
   private void SetBtBeatInfo() {
      if (beatVolInfo != -1 && beatVolInfo <= beatBpbInfo) {
         btBeat.SetInfo(noValueString, MainMenuButton.Relevanz.None);
      } else {
         btBeat.SetInfo(resources.getString(R.string.warningSilence), MainMenuButton.Relevanz.Relevant);
      }
   }

   /**
    * setInfoString routes each constant to one button; the beat tile is fed through
    * MainMenuSingleInfoTopics instead.
    */
   public enum MainMenuInfoStringTopics {
      Visualvib,
      SoundMap,
      Speed,
      Silence,
      Lists
   }

   /**
    * The first two feed SetBtBeatInfo and the last two feed setPlayButtonInfo.
    */
   public enum MainMenuSingleInfoTopics {
      BeatBPB,
      BeatVolMap,
      CountInBars,
      StartPlaybackOnBeatSkipFirstBeats
   }
}
