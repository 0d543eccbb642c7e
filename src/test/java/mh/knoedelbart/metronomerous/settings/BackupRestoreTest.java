/*
 * Runs the backup and restore dialogs from the settings screen end to end: by share key against a
 * local ShareServer, by file through document intents backed by in-memory content-resolver
 * streams, by text and the clipboard, and by mail intent. It also checks that reset restores
 * defaults and that settings XML is validated. The helpers at the bottom find views by their
 * visible text in the newest dialog, so each click acts on whatever dialog the previous step
 * opened.
 */
package mh.knoedelbart.metronomerous.settings;

import static mh.knoedelbart.metronomerous.TestHelper.find;
import static mh.knoedelbart.metronomerous.TestHelper.findEditText;
import static mh.knoedelbart.metronomerous.TestHelper.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.TestHelper;
import mh.knoedelbart.metronomerous.lists.arrangement.Arrangement;
import mh.knoedelbart.metronomerous.lists.arrangement.ListEntryArrangement;
import mh.knoedelbart.metronomerous.lists.beatlist.Beat;
import mh.knoedelbart.metronomerous.playback.BeatManager;
import mh.knoedelbart.metronomerous.sound.SoundArranger;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;
import stubs.ShareServer;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
	private ShareServer server;
	private MetronomiconActivity activity;

	@Before
	public void setUp() throws Exception {
		server = new ShareServer(0);
		server.start();
		// Share requests go to the URL in this system property; the test changes it later to
		// produce errors.
		System.setProperty("metronomerous.shareUrl", server.getBaseUrl());
		TestHelper.registerService();
		activity = TestHelper.start().get();
		// Every test starts with the settings screen open.
		clickView(R.id.btSettings);
	}

	@After
	public void tearDown() {
		server.stop();
		// The property is cleared so later tests do not use the URL of a server that has been
		// stopped.
		System.clearProperty("metronomerous.shareUrl");
	}

	@Test
	public void backupAndRestoreByShareId() {
		activity.getBeatList().addNewEntryFromObject(new Beat("beat one", activity.getBeatManagerSettings(), activity.getSoundArrangerSettings()));
		activity.getBeatList().addNewEntryFromObject(new Beat("beat two", activity.getBeatManagerSettings(), activity.getSoundArrangerSettings()));
		activity.getArrangementList().addNewEntryFromObject(new Arrangement("arrangement", 90, false));
		// The tempo of 137 is saved in the backup, and the restore must bring it back.
		activity.getBeatManager().setBPM(137);
		clickView(R.id.btBackup);
		click(R.string.dialog_backup_share);
		String key = dialogEditText().getText().toString();
		// The share dialog shows the key the server returned, five characters long.
		assertEquals(5, key.length());

		// Changing the tempo to 80 means that only the restore can set it back to 137.
		activity.getBeatManager().setBPM(80);
		restoreByShare(key);
		// The selection dialog is kept because the beat-choice dialog opened next becomes the
		// newest one, and the selection's OK is clicked after it closes.
		Dialog selection = ShadowDialog.getLatestDialog();
		click(R.string.dialog_restoreselect_settings);
		click(R.string.dialog_restoreselect_beatChange);
		// Only "beat two" is picked from the backed-up beats.
		click("beat two");
		click(R.string.dialogButtonOK);
		click(selection, activity.getString(R.string.dialogButtonOK));
		assertEquals(137, activity.getBeatManager().getBPM());
		assertEquals(3, activity.getBeatList().getLogic().getEntries().size());
		assertEquals(2, activity.getArrangementList().getLogic().getEntries().size());

		restoreByShare("nokey");
		// A key the server does not know gives the invalid-key message.
		assertMessage(R.string.dialog_restore_shareInvalidKey);

		// the server answers only on /sharing/: elsewhere the client tries three times, then gives up
		System.setProperty("metronomerous.shareUrl", server.getBaseUrl() + "missing/");
		restoreByShare(key);
		assertMessage(R.string.dialog_restore_shareUnknownError);
		clickView(R.id.btBackup);
		click(R.string.dialog_backup_share);
		assertMessage(R.string.dialog_backup_shareUnknownError);

		server.stop();
		// With the server stopped, the connection itself fails, which is a network error and not
		// the unknown error caused by a wrong path.
		restoreByShare(key);
		assertMessage(R.string.dialog_restore_shareNetworkError);
		clickView(R.id.btBackup);
		click(R.string.dialog_backup_share);
		assertMessage(R.string.dialog_backup_shareNetworkError);
	}

	@Test
	public void backupAndRestoreByFile() throws Exception {
		activity.getBeatManager().setBPM(137);
		clickView(R.id.btBackup);
		click(R.string.dialog_backup_byfile);
		// The backup asks for a file to write by starting an activity for a result and continues
		// only once the result arrives.
		Intent picked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, picked.getAction());
		Uri document = Uri.parse("content://documents/backup.txt");
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Registering an output stream for the URI makes the app's write land in memory, where the
		// test can read it.
		shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
		shadowOf(activity).receiveResult(picked, Activity.RESULT_OK, new Intent().setData(document));
		// A file backup is plain XML, while the text backup below is not.
		assertTrue(written.toString("UTF-8").startsWith("<?xml version='1.0' "));

		activity.getBeatManager().setBPM(80);
		clickView(R.id.btRestore);
		click(R.string.dialog_restore_byfile);
		picked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picked.getAction());
		// The same bytes are served back as the content of the same URI.
		shadowOf(activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(written.toByteArray()));
		shadowOf(activity).receiveResult(picked, Activity.RESULT_OK, new Intent().setData(document));
		// The selection dialog is looked up only after idling, so the work of reading the file
		// runs first.
		TestHelper.idle();
		click(R.string.dialog_restoreselect_settings);
		click(R.string.dialogButtonOK);
		assertEquals(137, activity.getBeatManager().getBPM());
	}

	@Test
	public void backupAndRestoreByText() {
		activity.getBeatManager().setBPM(137);
		clickView(R.id.btBackup);
		click(R.string.dialog_backup_bytext);
		String zipped = dialogEditText().getText().toString();
		// The text backup is the zipped form, so it does not start with an XML tag.
		assertFalse(zipped.startsWith("<"));
		click(R.string.dialog_backup_copyToClipboard);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(zipped, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		activity.getBeatManager().setBPM(80);
		clickView(R.id.btRestore);
		click(R.string.dialog_restore_bytext);
		click(R.string.dialog_restore_getFromClipboard);
		// The text comes from the clipboard, where the copy button put it.
		click(R.string.dialogButtonContinue);
		click(R.string.dialog_restoreselect_settings);
		click(R.string.dialogButtonOK);
		assertEquals(137, activity.getBeatManager().getBPM());

		// a cut short or mistyped backup is no backup either
		for (String text : new String[] { "no backup", zipped.substring(0, 40), "abcde" }) {
			clickView(R.id.btRestore);
			click(R.string.dialog_restore_bytext);
			dialogEditText().setText(text);
			click(R.string.dialogButtonContinue);
			assertMessage(R.string.dialog_restore_invalidData);
		}
	}

	@Test
	public void backupByMail() throws Exception {
		clickView(R.id.btBackup);
		click(R.string.dialog_backup_bymail);
		click(R.string.dialog_backup_bymail_createMail);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The started intent is a chooser that wraps the mail intent in its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail body may be zipped or not; it is turned into XML before it is validated.
		String xml = SettingsManager.getXmlFromZippedOrUnzippedContent(mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(SettingsManager.xmlDataIsValid(xml));
	}

	@Test
	public void resetReturnsDefaults() {
		BeatManager beatManager = activity.getBeatManager();
		HorizSlideWheel bpmWheel = (HorizSlideWheel) activity.findViewById(R.id.bpmWheel);
		// The wheel is set through its value-changed event, so both the wheel and the beat manager
		// hold 171.
		bpmWheel.setValueAndFireValueChangedEvent(171);
		beatManager.setBeatsPerBar(7);
		beatManager.setSpeedActivate(true);
		beatManager.setSil2(3);
		activity.getSoundArranger().changeSoundMap(SoundArranger.soundMapsEnum.p4);
		((HorizSlideWheel) activity.findViewById(R.id.countinWheel)).setValueAndFireValueChangedEvent(2);
		clickView(R.id.btReset);
		// Confirms the reset in the dialog.
		click(R.string.btResetShort);
		assertEquals(100, beatManager.getBPM());
		assertEquals(100, bpmWheel.getValue());
		clickView(R.id.btIncrBpm);
		// One press after the reset raises 100 to 105.
		assertEquals(105, beatManager.getBPM());
		assertEquals(4, beatManager.getBeatsPerBar());
		assertFalse(beatManager.getSpeedActivate());
		assertEquals(0, beatManager.getSil2());
		assertEquals(SoundArranger.soundMapsEnum.p1, activity.getSoundArranger().getCurSoundMapEnum());
		assertEquals(0, activity.getCurrentSettings().countInBars);
	}

	@Test
	public void settingsXmlMustBeVersion3MetronomerousSettings() throws Exception {
		String xml = activity.getSettingsManager().createSettingsXml();
		assertTrue(SettingsManager.xmlDataIsValid(xml));
		// Only a root with version 3 is accepted: an older version, another root element and an
		// empty string are all rejected.
		assertFalse(SettingsManager.xmlDataIsValid(xml.replace("version=\"3\"", "version=\"2\"")));
		assertFalse(SettingsManager.xmlDataIsValid("<?xml version='1.0' ?><OtherSettings version=\"3\" />"));
		assertFalse(SettingsManager.xmlDataIsValid(""));
	}

	@Test
	public void shareArrangement() throws Exception {
		activity.getArrangementList().addNewEntryFromObject(new Arrangement("arrangement", 90, false));
		ViewGroup entry = (ViewGroup) find(activity.getArrangementList(), v -> v instanceof ListEntryArrangement);
		// the entry's button bar reads share, edit, delete, close, open
		ViewGroup buttonBar = (ViewGroup) find(entry, v -> v instanceof LinearLayout);
		// The last button opens the entry, and the first one then shares it.
		buttonBar.getChildAt(buttonBar.getChildCount() - 1).performClick();
		TestHelper.click(buttonBar.getChildAt(0));
		click(R.string.dialog_arr_shareThis);
		String key = dialogEditText().getText().toString();
		assertEquals(5, key.length());
		// Fetching the data back from the server by its key shows that the shared data holds the
		// arrangement.
		assertTrue(SettingsManager.GetRestoreDataViaShare(key).contains("arrangement"));
	}

	private void restoreByShare(String key) {
		// Opens the restore dialog, enters the key and submits it.
		clickView(R.id.btRestore);
		click(R.string.dialog_restore_share);
		dialogEditText().setText(key);
		click(R.string.dialog_restore_shareThis);
	}

	private void clickView(int id) {
		TestHelper.click(activity.findViewById(id));
	}

	private void click(int stringId) {
		click(activity.getString(stringId));
	}

	private void click(String text) {
		click(ShadowDialog.getLatestDialog(), text);
	}

	private void click(Dialog dialog, String text) {
		// The view is found by its visible text in the newest dialog, so a string must appear
		// there exactly once for the right view to be clicked.
		View view = findText(dialog.getWindow().getDecorView(), text);
		assertNotNull(text, view);
		TestHelper.click(view);
	}

	private EditText dialogEditText() {
		return findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private void assertMessage(int stringId) {
		String text = activity.getString(stringId);
		// Passes only if the newest dialog shows the given message.
		assertNotNull(text, findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
	}
}
