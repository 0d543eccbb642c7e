/*
 * Callback contract for pushing main menu state, either as text with a relevance level or as a
 * single integer per topic.
 */
package mh.knoedelbart.metronomerous.views.mainmenu;

public interface IMainMenuInfoListener {

   void setInfoString(MainMenuInfoManager.MainMenuInfoStringTopics topic, String value, boolean isRelevant);
   void setInfoString(MainMenuInfoManager.MainMenuInfoStringTopics topic, String value, MainMenuButton.Relevanz relevanz);
   void setSingleInfo(MainMenuInfoManager.MainMenuSingleInfoTopics topic, int value);
}
