/*
 * Checks ImageUtil decoding under Robolectric's native graphics mode, so real PNG encoding and
 * decoding run. A 40×30 PNG written to external storage decodes with its width of 40, while a text
 * file named .jpg decodes to null rather than throwing.
 */
package com.syvolin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilTest {

	@Test
	public void bigBitmapIsDecodedAndANonImageGivesNull() throws Exception {
		File png = new File(Environment.getExternalStorageDirectory(), "big.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertEquals(40, ImageUtil.getBigBitmap(png.getPath()).getWidth());

		File text = new File(Environment.getExternalStorageDirectory(), "note.jpg");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("not a picture".getBytes("UTF-8"));
		}
		assertNull(ImageUtil.decodeBitmap(text.getPath()));
	}
}
