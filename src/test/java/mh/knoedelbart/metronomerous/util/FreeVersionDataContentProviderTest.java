/*
 * Stops the app so that it writes its settings file, then reads that file back. It then queries
 * the provider through the application's content resolver. The query must return one row whose
 * "data" column equals the file text. A query on any other path, here "other", must throw
 * IllegalArgumentException.
 */
package mh.knoedelbart.metronomerous.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mh.knoedelbart.metronomerous.TestHelper;
import mh.knoedelbart.metronomerous.settings.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class FreeVersionDataContentProviderTest {

	@Test
	public void queryReturnsTheSettingsTheAppStored() throws Exception {
		// The app writes settings.xml when it stops.
		TestHelper.start().pause().stop();
		String settingsXml = SettingsManager.readSettingsFile(RuntimeEnvironment.getApplication());
		assertTrue(settingsXml.contains("<MetronomerousSettings"));

		// The provider is registered before the query, so the resolver can find its authority.
		Robolectric.setupContentProvider(FreeVersionDataContentProvider.class);
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.parse("content://mh.knoedelbart.metronomerous.util.FreeVersionDataContentProvider/freeversiondata"), null, null, null, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals(settingsXml, cursor.getString(cursor.getColumnIndexOrThrow("data")));
		cursor.close();
		assertThrows(IllegalArgumentException.class, () -> RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.parse("content://mh.knoedelbart.metronomerous.util.FreeVersionDataContentProvider/other"), null, null, null, null));
	}
}
