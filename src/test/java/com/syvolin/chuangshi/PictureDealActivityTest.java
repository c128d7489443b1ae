/*
 * Robolectric tests that drive the picture cartoon screen from start to finish. They reach the
 * screen through a click on the home menu and pick an image through the library's chooser by
 * ticking the row whose item equals the file's path. They then press one of the filter buttons and
 * save, and check the toast, the written file and the stored save count. The tests share only the
 * emulated external storage and the app's preferences. Each test therefore writes its own images
 * first. One save is expected to succeed, and a later save is expected to be refused with the
 * login message, without writing a file or changing the count.
 */
package com.syvolin.chuangshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sotao.mengmanxiangji.R;
import com.syvolin.finishshare.data.AllConstanceData;
import com.syvolin.utils.DongmanUtil;
import com.xinlan.imageeditlibrary.picchooser.SelectPictureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureDealActivityTest {

	/** Opens the screen the way the home menu's 图片漫画 button does. */
	static Intent fromMenu(int buttonId) {
		// Both storage permissions are granted before the menu is built. StartMenuTest shows that
		// without a storage grant the menu opens its own permission dialog, and a gated button
		// only shows a toast instead of starting a screen.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the menu prepares the folders
		menu.findViewById(buttonId).performClick();
		// The screen under test is then built from the exact intent the menu sends, so it gets the
		// same extras as in the app.
		return shadowOf(menu).getNextStartedActivity();
	}

	private static PictureDealActivity open() {
		return Robolectric.buildActivity(PictureDealActivity.class, fromMenu(R.id.picture_dongman_layout)).setup().get();
	}

	/**
	 * Writes an 8x8 PNG filled with one colour to the root of external storage. Reusing a name
	 * overwrites the earlier file. Tests read pixel (4, 4), which lies inside this square.
	 */
	private static File picture(String name, int color) throws IOException {
		Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		File f = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(f);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	/** 相册, then ticks the picture in the chooser and confirms. */
	private static void pick(PictureDealActivity a, File pic) {
		a.findViewById(R.id.picture_album_bt).performClick();
		// The album button must start the chooser for a result. The same request intent is used to
		// build the chooser and to hand back the result, so the screen sees its own request.
		ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		Activity chooser = Robolectric.buildActivity(SelectPictureActivity.class, request.intent).setup().get();
		// This relies on the chooser's layout. Child 1 of the content root is the list, and child
		// 0 is the confirm button clicked below.
		ViewGroup root = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		ListView list = (ListView) root.getChildAt(1);
		for (int i = 0; i < list.getCount(); i++) {
			// List items are compared with the absolute path as plain strings. If no row matches,
			// nothing is ticked before confirming.
			if (pic.getAbsolutePath().equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
		}
		root.getChildAt(0).performClick();
		// Delivers the chooser's result code and data back to the screen, as the system would do
		// after the chooser finishes.
		shadowOf(a).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	private static Bitmap shown(PictureDealActivity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.picture_deal_imageview)).getDrawable()).getBitmap();
	}

	/**
	 * Filter i is entry i of menuLinearLayout. Each entry is a ViewGroup, and the click goes to
	 * its first child.
	 */
	private static void filter(Activity a, int i) {
		((ViewGroup) ((LinearLayout) a.findViewById(R.id.menuLinearLayout)).getChildAt(i)).getChildAt(0).performClick();
	}

	private static String save(PictureDealActivity a) {
		a.findViewById(R.id.picture_save_bt).performClick();
		// The outcome of a save is only reported through a toast, so the latest toast text is
		// returned.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void picksFiltersSavesFreeThenVipRefusesAndOpensPhotoCamera() throws IOException {
		File red = picture("red.png", Color.RED);
		File blue = picture("blue.png", Color.BLUE);
		PictureDealActivity a = open();
		// The filter bar is expected to have seven entries.
		assertEquals(7, ((LinearLayout) a.findViewById(R.id.menuLinearLayout)).getChildCount());

		pick(a, red);
		Bitmap picked = shown(a);
		assertEquals(Color.RED, picked.getPixel(4, 4));
		filter(a, 3);
		// Applying the filter must put a different Bitmap object on screen, not change the picked
		// one in place.
		assertNotSame(picked, shown(a));
		String toast = save(a);
		// Formatting the success string with "" gives the text before the path, and cutting that
		// off leaves the path. For a template such as "Saved to %s", the rest after "Saved to " is
		// the file name. Formatting again with that rest must rebuild the whole toast, which
		// proves the path is the only thing after the prefix.
		String saved = toast.substring(a.getString(R.string.cartoon_save_success, "").length());
		assertEquals(a.getString(R.string.cartoon_save_success, saved), toast);
		assertEquals(new File(AllConstanceData.SavePath), new File(saved).getParentFile());
		// Because the saved file is a JPEG, the colour is checked with a tolerance rather than for
		// equality.
		int pixel = BitmapFactory.decodeFile(saved).getPixel(4, 4); // a JPEG, so nearly red
		assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);

		pick(a, blue);
		assertEquals(Color.BLUE, shown(a).getPixel(4, 4));
		filter(a, 5);
		// After the first successful save, a save with filter 5 is refused with the login message.
		assertEquals(a.getString(R.string.need_to_login), save(a));

		a.findViewById(R.id.picture_camera_bt).performClick();
		assertEquals(TakePhotoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void onlyTheFirstSavesAreFree() throws IOException {
		PictureDealActivity a = open();
		// Saving with no picture only shows a toast and leaves the count at 0.
		assertEquals(a.getString(R.string.cartoon_no_picture), save(a));
		assertEquals(0, DongmanUtil.getTupianDongmanHuaSaveCount(a));

		pick(a, picture("red.png", Color.RED));
		save(a);
		// A single successful save already brings the count to the maximum.
		assertEquals(DongmanUtil.TUPIAN_DONGMAN_HUA_MAX_COUNT, DongmanUtil.getTupianDongmanHuaSaveCount(a));
		// Counts the saved files so that the refused save below can be shown to write nothing.
		int files = new File(AllConstanceData.SavePath).list().length;
		assertEquals(a.getString(R.string.need_to_login), save(a));
		assertEquals(files, new File(AllConstanceData.SavePath).list().length);
		assertEquals(DongmanUtil.TUPIAN_DONGMAN_HUA_MAX_COUNT, DongmanUtil.getTupianDongmanHuaSaveCount(a));
	}
}
