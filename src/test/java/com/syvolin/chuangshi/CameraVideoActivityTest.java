/*
 * Drives CameraVideoActivity under Robolectric with native graphics, so saved photos and
 * thumbnails can be decoded and measured. menu() registers a back and a front camera and grants
 * four permissions before MenuActivity is built, and open() follows the home camera button into
 * CameraVideoActivity. Every test starts from open() except recordTimerFormat. After clicks, the
 * helpers advance the main looper by simulated seconds so that toasts, the size list and the
 * record timer have run before the assertions read them.
 */
package com.syvolin.chuangshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sotao.mengmanxiangji.R;
import com.syvolin.finishshare.data.AllConstanceData;
import com.syvolin.finishshare.ui.FinishDealActivity;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.SYWUser;
import com.syvolin.utils.DongmanUtil;
import com.syvolin.utils.SecurityUtil;
import com.syvolin.utils.SharePreferenceUtil;

import net.sourceforge.simcpux.MD5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.wysaid.camera.CameraInstance;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraVideoActivityTest {

	/**
	 * Advances the main looper's clock by whole seconds, running everything posted up to that
	 * time.
	 */
	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** A phone with a back and a front camera, all permissions granted; the menu prepares the folders. */
	static MenuActivity menu() {
		// Camera ids 0 and 1 face back and front; the switch test expects id 1 to be open after
		// switching.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, info);
		}
		// Granted before the menu is built so the camera screen can proceed without asking.
		// flashSwitchSizeAndWorksButtons later denies read access to reach the refusal path.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		idle(1);
		return menu;
	}

	/** The home menu's camera button; the size list is read a second after the camera opens. */
	static CameraVideoActivity open() {
		MenuActivity menu = menu();
		menu.findViewById(R.id.main_camera).performClick();
		Intent started = shadowOf(menu).getNextStartedActivity();
		CameraVideoActivity a = Robolectric.buildActivity(CameraVideoActivity.class, started).setup().get();
		idle(1);
		return a;
	}

	/**
	 * Clicks every TextView in the tree whose text matches exactly, not just the first. Hidden
	 * views are not skipped.
	 */
	static void clickText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			v.performClick();
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				clickText(((ViewGroup) v).getChildAt(i), text);
			}
		}
	}

	static String toast() {
		idle(1);
		return ShadowToast.getTextOfLatestToast();
	}

	static Camera.Parameters camera() {
		return CameraInstance.getInstance().getCameraDevice().getParameters();
	}

	/** Asserts a JPEG of the camera's picture size under SavePath, stored as the latest photo. */
	static String assertPhoto(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// A bounds-only decode reads the size and MIME type without loading pixels. A file that is
		// not an image leaves outMimeType null and fails the first check.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		assertEquals("image/jpeg", o.outMimeType);
		assertEquals(camera().getPictureSize().width, o.outWidth);
		// Compared as File objects, so a trailing separator in SavePath makes no difference.
		assertEquals(new File(AllConstanceData.SavePath), new File(path).getParentFile());
		return path;
	}

	@Test
	public void filterButtonsSetConfigAndIntensity() {
		CameraVideoActivity a = open();
		a.findViewById(R.id.filterCameraVideoBtn).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.filter_camera_video_layout).getVisibility());
		LinearLayout menu = (LinearLayout) a.findViewById(R.id.menuLinearLayout);
		assertEquals(BaseActivity.effectTitle.length, menu.getChildCount());
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekBar);
		// Progress maps to intensity as progress / 100, so 40 gives 0.4. Picking a filter then
		// resets the bar to 100 and the intensity to 1.
		bar.setProgress(40);
		assertEquals(0.4f, (Float) ReflectionHelpers.getField(a, "intensity"), 1e-6);

		// Each item is a group with the clickable button as child 0 and the title as child 1;
		// clicking item 3 selects effectConfigs[3].
		ViewGroup item = (ViewGroup) menu.getChildAt(3);
		assertEquals(BaseActivity.effectTitle[3], ((TextView) item.getChildAt(1)).getText().toString());
		assertTrue(item.getChildAt(1).getZ() >= item.getChildAt(0).getZ()); // the name is drawn over its button
		item.getChildAt(0).performClick();
		assertEquals(BaseActivity.effectConfigs[3], ReflectionHelpers.getField(a, "mCurrentConfig"));
		assertEquals(100, bar.getProgress());
		assertEquals(1f, (Float) ReflectionHelpers.getField(a, "intensity"), 1e-6);

		// performClick returns true only when a click listener is set, so this proves the button
		// is bound.
		assertTrue(a.findViewById(R.id.custom_filter).performClick()); // bound to customFilterClicked
		idle(1);
	}

	@Test
	public void firstPhotoIsFreeThenCommentUnlocksEvenWithoutMarket() {
		CameraVideoActivity a = open();
		// The shutter is shared with video, so photo mode is selected first.
		a.findViewById(R.id.take_photo_bt).performClick();
		View shutter = a.findViewById(R.id.camera_recordBtn);
		shutter.performClick();
		// The first photo is saved unconditionally. Its thumbnail shows it at full picture width,
		// with the play icon hidden.
		assertEquals("拍照处理保存成功!", toast());
		String first = assertPhoto(SharePreferenceUtil.getDefaultCurrentCameraPhotoPath(a));
		ImageView thumb = (ImageView) a.findViewById(R.id.have_video_imageview);
		assertEquals(camera().getPictureSize().width, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		assertEquals(View.GONE, a.findViewById(R.id.play_icon).getVisibility());

		// The second press shows the comment dialog instead of shooting, so the stored path still
		// names the first photo.
		shutter.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(first, SharePreferenceUtil.getDefaultCurrentCameraPhotoPath(a));
		// With checkActivities(true), starting an intent that no installed activity handles
		// throws. The market link therefore fails and the app shows its no-market toast, yet the
		// comment still counts.
		shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true); // no market app
		clickText(dialog.getWindow().getDecorView(), a.getString(R.string.comment_sure));
		assertEquals(a.getString(R.string.no_market_installed), toast());
		assertTrue(DongmanUtil.getComment(a));

		// Once getComment is true, the shutter shoots again and stores a new path.
		shutter.performClick();
		idle(1);
		assertNotEquals(first, assertPhoto(SharePreferenceUtil.getDefaultCurrentCameraPhotoPath(a)));
	}

	@Test
	public void firstVideoIsFreeThenLoginAndVipAreNeeded() throws Exception {
		CameraVideoActivity a = open();
		a.findViewById(R.id.take_video_bt).performClick();
		View shutter = a.findViewById(R.id.camera_recordBtn);
		// In video mode the first press starts recording. The thumbnail goes to VideoPath, the
		// recording goes to SavePath as the thumbnail's name plus .mp4, and the play icon appears.
		shutter.performClick();
		assertEquals("开始录制...", toast());
		File thumb = new File(SharePreferenceUtil.getDefaultCurrentCameraVideoPath(a));
		assertEquals(new File(AllConstanceData.VideoPath), thumb.getParentFile());
		assertTrue(thumb.isFile());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play_icon).getVisibility());
		File video = new File(AllConstanceData.SavePath, thumb.getName() + ".mp4");
		assertTrue(video.isFile());
		a.current_start_time_ms -= 65000; // the timer counts from the start time, once a second
		idle(1);
		// Moving the start time back 65 seconds makes the next tick read 01:05 or slightly more,
		// hence the pattern 01:0 plus one digit.
		assertTrue(((TextView) a.findViewById(R.id.record_textview)).getText().toString().matches("01:0\\d")); // mm:ss
		// Back is refused with a toast while recording, and the screen stays open.
		a.findViewById(R.id.back_record_video).performClick();
		assertEquals("先结束录制才能退出！", toast());
		assertFalse(a.isFinishing());

		// The second press stops recording and clears the timer text.
		shutter.performClick();
		assertEquals("录制成功，结束", toast());
		assertEquals("", ((TextView) a.findViewById(R.id.record_textview)).getText().toString());

		// The third press is refused twice: first because no one is logged in, then after a system
		// login because the user is not a VIP. The unchanged SavePath file count shows neither
		// press recorded.
		int files = new File(AllConstanceData.SavePath).list().length;
		shutter.performClick();
		assertEquals(a.getString(R.string.need_to_login), toast());
		stubserver.StubServer.reset();
		SYWUser.Instance().setUserName("test").setPassword(SecurityUtil.encrypt("test123", MD5.getMessageDigest("test".getBytes())));
		assertTrue(LoginUserManager.sywLogin(SYWUser.Instance()));
		try {
			shutter.performClick();
			assertEquals(a.getString(R.string.need_to_vip), toast());
		} finally {
			// Clears the user even if the assertion fails, so no logged-in singleton is left for
			// later tests in the same JVM.
			SYWUser.Instance().clear(a);
		}
		assertEquals(files, new File(AllConstanceData.SavePath).list().length);
		// With recording stopped, back finishes the screen.
		a.findViewById(R.id.back_record_video).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void flashSwitchSizeAndWorksButtons() {
		CameraVideoActivity a = open();
		View flash = a.findViewById(R.id.camera_video_flash);
		int[] icons = {R.drawable.ic_camera_top_bar_flash_auto_click, R.drawable.ic_camera_top_bar_flash_on_click,
				R.drawable.ic_camera_top_bar_flash_off_click, R.drawable.ic_camera_top_bar_flash_torch_click};
		// Five presses cycle auto, on, off, torch and back to auto. icons[i % 4] picks the
		// matching icon, so the fifth press (i = 4) expects icons[0] again.
		String[] modes = {"auto", "on", "off", "torch", "auto"};
		for (int i = 0; i < modes.length; i++) {
			flash.performClick();
			assertEquals(modes[i], camera().getFlashMode());
			assertEquals(icons[i % 4], shadowOf(flash.getBackground()).getCreatedFromResId());
		}

		// The front camera (id 1) hides the flash button and switching back shows it again; three
		// seconds let the delayed work after reopening run.
		a.findViewById(R.id.camera_video_switch).performClick();
		assertEquals(View.INVISIBLE, flash.getVisibility());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		a.findViewById(R.id.camera_video_switch).performClick();
		assertEquals(View.VISIBLE, flash.getVisibility());
		idle(3);

		a.findViewById(R.id.size_size).performClick();
		// The size list lives in the latest popup window. Picking its first entry, 320x240, sets
		// the picture width to 320 while the preview width is 640.
		ListView sizes = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.picture_size_settings);
		assertEquals("320x240", sizes.getItemAtPosition(0));
		sizes.performItemClick(null, 0, 0);
		assertEquals("选择了320x240", toast());
		assertEquals(320, camera().getPictureSize().width);
		assertEquals(640, camera().getPreviewSize().width);
		// A photo taken after the change must be 320 wide, which assertPhoto checks against the
		// camera's picture size.
		a.findViewById(R.id.take_photo_bt).performClick();
		a.findViewById(R.id.camera_recordBtn).performClick();
		idle(1);
		assertPhoto(SharePreferenceUtil.getDefaultCurrentCameraPhotoPath(a));

		// haveVideoBtn opens FinishDealActivity while read access is granted; once it is denied,
		// the same button only toasts.
		a.findViewById(R.id.haveVideoBtn).performClick();
		assertEquals(FinishDealActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		a.findViewById(R.id.haveVideoBtn).performClick();
		assertEquals("没有获取【存储读出】权限，无法获取内容，请到【我的】授权", toast());
	}

	@Test
	public void recordTimerFormat() {
		// Milliseconds become mm:ss below an hour and hh:mm:ss from an hour up, with partial
		// seconds dropped. For example, 999 gives 00:00, and 3725000 is 1 h 2 min 5 s, which gives
		// 01:02:05.
		assertEquals("00:00", CameraVideoActivity.convertLongTimeToStr(999));
		assertEquals("01:05", CameraVideoActivity.convertLongTimeToStr(65000));
		assertEquals("12:34", CameraVideoActivity.convertLongTimeToStr(754000));
		assertEquals("01:02:05", CameraVideoActivity.convertLongTimeToStr(3725000));
		assertEquals("10:00:00", CameraVideoActivity.convertLongTimeToStr(36000000));
	}
}
