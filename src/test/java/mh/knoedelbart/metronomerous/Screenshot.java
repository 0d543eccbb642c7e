/*
 * Renders the started main screen with native graphics and saves it as a PNG, doing nothing unless
 * the screenshot.file system property names a target file. It lays the decor view out at its
 * current size, draws it into an ARGB bitmap and compresses it at quality 100 into that file.
 */
package mh.knoedelbart.metronomerous;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Writes the started main screen as a PNG to the file named by the system property screenshot.file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Screenshot {

	@Test
	public void writeMainScreen() throws Exception {
		String file = System.getProperty("screenshot.file", "");
		// Without the property the test returns at once and passes, so normal runs write no file.
		if (file.isEmpty()) return;

		Activity activity = TestHelper.start().get();
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, decor.getWidth(), decor.getHeight());

		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
