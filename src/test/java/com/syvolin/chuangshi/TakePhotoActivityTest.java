/*
 * Robolectric tests of the photo screen, reached the way a user reaches it: home menu, then the
 * picture cartoon screen, then its camera button. One test covers choosing a filter, a first saved
 * shot, the comment dialog that replaces the next shot, and a later saved shot. It also checks
 * that the thumbnail comes back when the screen is opened again. The other test covers the flash
 * cycle, switching camera, the picture size popup, and the works button.
 */
package com.syvolin.chuangshi;

import static com.syvolin.chuangshi.CameraVideoActivityTest.assertPhoto;
import static com.syvolin.chuangshi.CameraVideoActivityTest.camera;
import static com.syvolin.chuangshi.CameraVideoActivityTest.clickText;
import static com.syvolin.chuangshi.CameraVideoActivityTest.idle;
import static com.syvolin.chuangshi.CameraVideoActivityTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.sotao.mengmanxiangji.R;
import com.syvolin.finishshare.ui.FinishDealActivity;
import com.syvolin.utils.DongmanUtil;
import com.syvolin.utils.SharePreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.wysaid.camera.CameraInstance;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TakePhotoActivityTest {

	/** The picture cartoon screen's camera button, reached from the home menu. */
	private static TakePhotoActivity open() {
		MenuActivity menu = CameraVideoActivityTest.menu();
		menu.findViewById(R.id.picture_dongman_layout).performClick();
		PictureDealActivity deal = Robolectric.buildActivity(PictureDealActivity.class,
				shadowOf(menu).getNextStartedActivity()).setup().get();
		deal.findViewById(R.id.picture_camera_bt).performClick();
		Intent started = shadowOf(deal).getNextStartedActivity();
		TakePhotoActivity a = Robolectric.buildActivity(TakePhotoActivity.class, started).setup().get();
		idle(1);
		return a;
	}

	@Test
	public void filteredPhotoIsFreeThenCommentOpensMarket() {
		TakePhotoActivity a = open();
		a.findViewById(R.id.filterPicBtn).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.filter_layout).getVisibility());
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekBar);
		// The bar is moved away from 100 first, so that resetting it on a filter click can be
		// seen.
		bar.setProgress(30);
		((ViewGroup) ((LinearLayout) a.findViewById(R.id.menuLinearLayout)).getChildAt(5)).getChildAt(0).performClick();
		// The chosen filter is read from the private field, which must hold entry 5 of
		// BaseActivity.effectConfigs.
		assertEquals(BaseActivity.effectConfigs[5], ReflectionHelpers.getField(a, "mCurrentConfig"));
		assertEquals(100, bar.getProgress());
		assertTrue(a.findViewById(R.id.custom_filter).performClick()); // bound to customFilterClicked

		View shutter = a.findViewById(R.id.takePicBtn);
		shutter.performClick();
		assertEquals("拍照处理保存成功!", toast());
		String first = assertPhoto(SharePreferenceUtil.getDefaultCurrentCameraPhotoPath(a));
		ImageView thumb = (ImageView) a.findViewById(R.id.have_pic_imageview);
		// The thumbnail's bitmap is as wide as the camera's picture size, so it shows the photo at
		// full width.
		assertEquals(camera().getPictureSize().width, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

		// The next shot opens a comment dialog instead of saving. Cancelling closes the dialog and
		// leaves the comment flag false.
		shutter.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		clickText(dialog.getWindow().getDecorView(), a.getString(R.string.comment_cancel));
		assertFalse(dialog.isShowing());
		assertFalse(DongmanUtil.getComment(a));
		shutter.performClick();
		dialog = ShadowDialog.getLatestDialog();
		clickText(dialog.getWindow().getDecorView(), a.getString(R.string.comment_sure));
		// Confirming opens the market page and sets the comment flag.
		assertEquals("market://details?id=com.dongman.camera", shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(DongmanUtil.getComment(a));

		// With the flag set, shooting saves again. The stored path must differ from the first
		// photo's path.
		shutter.performClick();
		idle(1);
		String second = assertPhoto(SharePreferenceUtil.getDefaultCurrentCameraPhotoPath(a));
		assertNotEquals(first, second);
		// A fresh screen must show the last stored photo as its thumbnail.
		ImageView shown = (ImageView) open().findViewById(R.id.have_pic_imageview);
		assertEquals(camera().getPictureSize().width, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void flashSwitchSizeAndWorksButtons() {
		TakePhotoActivity a = open();
		View flash = a.findViewById(R.id.flash);
		// Each click moves the flash to the next mode in this order.
		for (String mode : new String[] {"auto", "on", "off", "torch"}) {
			flash.performClick();
			assertEquals(mode, camera().getFlashMode());
		}
		// After torch, the button's background comes from the torch drawable.
		assertEquals(R.drawable.ic_camera_top_bar_flash_torch_click, shadowOf(flash.getBackground()).getCreatedFromResId());
		a.findViewById(R.id.switch_camera).performClick();
		// On the other camera the flash button is hidden.
		assertEquals(View.GONE, flash.getVisibility());
		Camera front = CameraInstance.getInstance().getCameraDevice();
		Camera.Parameters params = front.getParameters();
		// Replaces the supported picture sizes of the now active camera with two entries.
		params.set("picture-size-values", "1600x1200,1280x720");
		front.setParameters(params);
		a.findViewById(R.id.size_size).performClick(); // still the back camera's three sizes
		// The popup opens with the earlier list. Only after idling does it hold the two sizes set
		// above.
		idle(3); // the front camera's sizes replace them in the open popup

		ListView sizes = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.picture_size_settings);
		assertEquals(2, sizes.getCount());
		// The chosen row's text appears after "选择了" in the toast, and it must equal the new size
		// written as width x height.
		sizes.performItemClick(null, 1, 1);
		assertEquals("选择了" + sizes.getItemAtPosition(1), toast());
		assertEquals(sizes.getItemAtPosition(1), camera().getPictureSize().width + "x" + camera().getPictureSize().height);
		a.findViewById(R.id.takePicBtn).performClick();
		idle(1);
		assertPhoto(SharePreferenceUtil.getDefaultCurrentCameraPhotoPath(a));

		a.findViewById(R.id.havePicBtn).performClick();
		// The works button opens FinishDealActivity.
		assertEquals(FinishDealActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
