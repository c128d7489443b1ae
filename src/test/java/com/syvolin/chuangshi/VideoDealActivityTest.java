/*
 * Robolectric tests of the video cartoon screen. Before each test, a short video file is written
 * and its path is stored where the camera screen leaves its last recording. The screen is expected
 * to show that path. Generating after choosing a filter must write a byte-identical copy to the
 * save folder. Once the free count is used up, generating is refused with the login message even
 * on a new screen, and without a stored path the screen reports that there is no video.
 */
package com.syvolin.chuangshi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sotao.mengmanxiangji.R;
import com.syvolin.finishshare.data.AllConstanceData;
import com.syvolin.utils.DongmanUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.wysaid.myUtils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoDealActivityTest {
	/**
	 * The output file is compared byte for byte with this array.
	 */
	private static final byte[] VIDEO = { 0, 0, 0, 24, 'f', 't', 'y', 'p' };
	private File video;

	/** A recording as the camera leaves it: the video file and its path in lastVideoPathFileName. */
	@Before
	public void setUp() throws IOException {
		video = new File(Environment.getExternalStorageDirectory(), "rec.mp4");
		FileOutputStream out = new FileOutputStream(video);
		out.write(VIDEO);
		out.close();
		// Creates the folder so the path file can be written.
		new File(CameraVideoActivity.lastVideoPathFileName).getParentFile().mkdirs();
		FileUtil.saveTextContent(video.getPath(), CameraVideoActivity.lastVideoPathFileName);
	}

	private static VideoDealActivity open() {
		Intent intent = PictureDealActivityTest.fromMenu(R.id.video_dongman_layout);
		return Robolectric.buildActivity(VideoDealActivity.class, intent).setup().get();
	}

	/**
	 * Generation finishes off the main thread and reports through a toast. So this sleeps in real
	 * time and drains the main looper while the "generating" toast is still the latest one. It
	 * stops after 500 rounds of 10 ms and returns whatever toast is showing then.
	 */
	private static String generate(Activity a) throws InterruptedException {
		a.findViewById(R.id.video_generate_bt).performClick();
		String generating = a.getString(R.string.cartoon_generating);
		for (int i = 0; i < 500 && generating.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void generatesTheLastVideoFreeThenVipRefusesAndHintsWithoutVideo() throws Exception {
		VideoDealActivity a = open();
		// The screen must read the recorded path and show it.
		assertEquals(video.getPath(), ((TextView) a.findViewById(R.id.video_deal_path)).getText().toString());
		((ViewGroup) ((LinearLayout) a.findViewById(R.id.menuLinearLayout)).getChildAt(4)).getChildAt(0).performClick();

		String toast = generate(a);
		// Same prefix trick as in the picture test: formatting with "" gives the text before the
		// output path.
		String out = toast.substring(a.getString(R.string.cartoon_generate_success, "").length());
		assertEquals(a.getString(R.string.cartoon_generate_success, out), toast);
		assertEquals(new File(AllConstanceData.SavePath), new File(out).getParentFile());
		assertArrayEquals(VIDEO, Files.readAllBytes(new File(out).toPath()));
		assertEquals(a.getString(R.string.need_to_login), generate(a));

		// With the path file deleted, a new screen finds no video and says so.
		new File(CameraVideoActivity.lastVideoPathFileName).delete();
		assertEquals(a.getString(R.string.cartoon_no_video), generate(open()));
	}

	@Test
	public void onlyTheFirstVideosAreFree() throws Exception {
		VideoDealActivity a = open();
		generate(a);
		// One generation brings the count to the maximum.
		assertEquals(DongmanUtil.SHIPIN_DONGMAN_HUA_MAX_COUNT, DongmanUtil.getShipinDongmanHuaSaveCount(a));
		int files = new File(AllConstanceData.SavePath).list().length;
		// A new screen instance still refuses, so the count lives outside the activity. The
		// folder's file count stays the same.
		VideoDealActivity again = open();
		assertEquals(a.getString(R.string.need_to_login), generate(again));
		assertEquals(files, new File(AllConstanceData.SavePath).list().length);
		assertEquals(DongmanUtil.SHIPIN_DONGMAN_HUA_MAX_COUNT, DongmanUtil.getShipinDongmanHuaSaveCount(again));
	}
}
