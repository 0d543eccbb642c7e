/*
 * Lets a source register a listener for main menu info updates.
 */
package mh.knoedelbart.metronomerous.views.mainmenu;

public interface IMainMenuInfoSender {

   void AddMainMenuInfoListener(IMainMenuInfoListener listener);
}
