/*
 * Robolectric tests drive the finished-works gallery the way a user reaches it, through the home
 * menu's button, and check listing, selection, deletion, preview, sharing and the long-press path
 * dialog. Before each test, setUp empties the save directory and writes four small files with
 * fixed modification times, so the grid positions are known: png at 0, video at 1 and pic at 2.
 * open() clicks the menu entry, builds the activity from the intent that click queued, and lays it
 * out, so that tap, click and the tree searches act on real child views. A test that needs a
 * different listing changes the storage state or the files before it calls open().
 */
package com.syvolin.finishshare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvolin.chuangshi.MenuActivity;
import com.syvolin.finishshare.R;
import com.syvolin.finishshare.data.AllConstanceData;
import com.syvolin.finishshare.view.MyVideoView;
import com.syvolin.finishshare.view.ShowPicturePager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FinishDealActivityTest {
	/**
	 * Every test reads and writes this one directory, and setUp wipes and refills it before each
	 * test.
	 */
	private final File dir = new File(AllConstanceData.SavePath);
	/**
	 * These are the expected gallery entries. Their modification times, 1000, 2000 and 3000, fix
	 * the newest-first order as png, video, pic.
	 */
	private File pic, png, video;

	@Before
	public void setUp() throws IOException {
		// The activity lists the directory only while storage reads as mounted. The selection test
		// switches this to unmounted to get an empty grid.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Only direct children are removed, and the results of delete() are ignored.
		if (dir.exists()) {
			for (File f : dir.listFiles()) f.delete();
		}
		dir.mkdirs();
		pic = put("a.jpg", 1000);
		video = put("c.mp4", 2000);
		png = put("b.png", 3000);
		// d.txt is the newest file, but it is neither a picture nor a video, so the grid is
		// expected to hold only the other three.
		put("d.txt", 4000);
	}

	/**
	 * Writes three bytes to name inside dir and stamps the file with time in milliseconds, so
	 * these values alone set the list order.
	 */
	private File put(String name, long time) throws IOException {
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		f.setLastModified(time);
		return f;
	}

	/** Opens the gallery the way the home menu's 作品 button does. */
	private FinishDealActivity open() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(com.sotao.mengmanxiangji.R.id.work_layout).performClick();
		// Robolectric records the started intent instead of launching it. The assert pins that
		// this menu entry leads to this screen.
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(FinishDealActivity.class.getName(), intent.getComponent().getClassName());
		FinishDealActivity a = Robolectric.buildActivity(FinishDealActivity.class, intent).setup().get();
		layout(a);
		return a;
	}

	/**
	 * Measures and lays out the window at a fixed 480 by 800. This makes adapter views create
	 * their children and gives them real positions, which tap and shownPage read.
	 */
	private static void layout(Activity a) {
		View decor = a.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
	}

	private static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.id_gridView);
	}

	/**
	 * position is a child index of the grid. It matches the adapter position because these tests
	 * never scroll the grid.
	 */
	private static void tap(Activity a, int position) {
		grid(a).getChildAt(position).performClick();
	}

	/**
	 * Idling the main looper runs the work the click posted, such as toasts or task results,
	 * before the caller asserts.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Searches depth-first and returns the first view of type, including v itself, or null when
	 * there is none.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Searches depth-first for the first TextView whose text equals text exactly, and returns null
	 * when there is none.
	 */
	private static View findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void listsPicturesAndVideosNewestFirst() {
		FinishDealActivity a = open();
		GridView g = grid(a);
		// There are three items because d.txt is left out. The items are File objects, ordered by
		// modification time from 3000 down to 1000.
		assertEquals(3, g.getAdapter().getCount());
		assertEquals(png, g.getAdapter().getItem(0));
		assertEquals(video, g.getAdapter().getItem(1));
		assertEquals(pic, g.getAdapter().getItem(2));

		// With the directory gone entirely, opening the gallery gives an empty adapter rather than
		// an error.
		for (File f : dir.listFiles()) f.delete();
		dir.delete();
		assertEquals(0, grid(open()).getAdapter().getCount());
	}

	@Test
	public void fileFilterTakesImageAndMp4SuffixesOnly() throws IOException {
		put("e.jpeg", 1);
		put("f.gif", 1);
		put("g.JPG", 1);
		put("h.avi", 1);
		// Five is the three files from setUp plus two of the four names added here. The rest, like
		// d.txt, are rejected by their suffix.
		assertEquals(5, open().getArrayListFromDirPath(dir.getPath()).size());
	}

	@Test
	public void tapsAndSelectAllToggleTheSelection() {
		FinishDealActivity a = open();
		// With one cell tapped, the title shows selected over total (1/3), and that cell's
		// selection mark becomes visible.
		tap(a, 0);
		assertEquals("我的作品(1/3)", text(a, R.id.picture_title));
		assertEquals(View.VISIBLE, grid(a).getChildAt(0).findViewById(R.id.finish_item_select).getVisibility());
		// Tapping the same cell again deselects it. At zero selected, the count is dropped from
		// the title instead of being shown as 0/3.
		tap(a, 0);
		assertEquals("我的作品", text(a, R.id.picture_title));

		// Select-all selects every item and puts the count in its own label. A second click clears
		// the selection and restores both labels.
		click(a, R.id.img_all);
		assertEquals("全选(3)", text(a, R.id.img_all));
		assertEquals("我的作品(3/3)", text(a, R.id.picture_title));
		click(a, R.id.img_all);
		assertEquals("全选", text(a, R.id.img_all));
		assertEquals("我的作品", text(a, R.id.picture_title));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED); // nothing loads
		FinishDealActivity empty = open();
		click(empty, R.id.img_all);
		assertEquals("全选", text(empty, R.id.img_all));
	}

	@Test
	public void deletesTheSelectedFiles() {
		// AsyncTask bodies run inline on the calling thread, so deletion finishes inside click(),
		// and the posted result runs when click() idles the looper.
		ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			@Override
			public void execute(Runnable r) {
				r.run();
			}
		});
		FinishDealActivity a = open();
		click(a, R.id.img_delete);
		assertEquals("请先选择要删除的作品", ShadowToast.getTextOfLatestToast());

		tap(a, 0);
		click(a, R.id.img_delete);
		// Only the selected file, png at position 0, is deleted. The adapter drops it, and the
		// now-empty selection returns the title to its plain form.
		assertFalse(png.exists());
		assertTrue(pic.exists());
		assertEquals(2, grid(a).getAdapter().getCount());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("我的作品", text(a, R.id.picture_title));
	}

	/** Moves the pager to item and gives back the page that it shows. */
	private static View shownPage(PicturesPreviewActivity p, int item) {
		ShowPicturePager pager = (ShowPicturePager) p.findViewById(R.id.viewpager);
		// Jumps without animation. The 100 ms idle lets the pager run its posted page work before
		// layout places the new pages.
		pager.setCurrentItem(item, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		layout(p);
		// Pager children are not kept in item order, so the shown page is the child whose left
		// edge equals the current scroll. The method returns null if no child lines up.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
		}
		return null;
	}

	/** The shown video page has its own first frame, and its play button plays its own file. */
	private static void assertPlaysOwnVideo(View shown, File file, int frameWidth) {
		ViewGroup page = (ViewGroup) shown;
		ImageButton play = find(page, ImageButton.class);
		MyVideoView videoView = find(page, MyVideoView.class);
		// The frame is expected to be the page's second child. Its bitmap width tells which
		// video's frame was loaded.
		ImageView frame = (ImageView) page.getChildAt(1);
		assertEquals(frameWidth, ((BitmapDrawable) frame.getDrawable()).getBitmap().getWidth());
		assertEquals(View.INVISIBLE, videoView.getVisibility());
		// The first press shows the video view over the frame and sets this page's file as its
		// path. The second press, below, hides the video view and brings the frame back.
		play.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, videoView.getVisibility());
		assertEquals(View.INVISIBLE, frame.getVisibility());
		assertEquals(file.getPath(), shadowOf(videoView).getVideoPath());
		play.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.INVISIBLE, videoView.getVisibility());
		assertEquals(View.VISIBLE, frame.getVisibility());
	}

	@Test
	public void previewShowsTheSelectionAndPlaysVideo() throws IOException {
		// These times give the order png 3000, e.mp4 2500, video 2000, pic 1000, which are grid
		// positions 0 to 3.
		File other = put("e.mp4", 2500);
		// The distinct frame sizes, 40 wide for video and 30 wide for other, let
		// assertPlaysOwnVideo tell which file's frame a page shows.
		ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		ShadowMediaMetadataRetriever.addFrame(other.getPath(), 1, Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888));
		FinishDealActivity a = open();
		click(a, R.id.img_yulan);
		assertEquals("请先选择要预览的作品", ShadowToast.getTextOfLatestToast());

		// Selects pic, video and other in that order. The asserts below find pic on page 0, video
		// on page 1 and other on page 2.
		tap(a, 3);
		tap(a, 2);
		tap(a, 1);
		click(a, R.id.img_yulan);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(PicturesPreviewActivity.class.getName(), intent.getComponent().getClassName());
		PicturesPreviewActivity p = Robolectric.buildActivity(PicturesPreviewActivity.class, intent).setup().get();
		layout(p);
		assertEquals("1/3", text(p, R.id.tv_num_of_images));

		assertPlaysOwnVideo(shownPage(p, 1), video, 40);
		assertEquals("2/3", text(p, R.id.tv_num_of_images));
		assertPlaysOwnVideo(shownPage(p, 2), other, 30);
		assertTrue(shownPage(p, 0) instanceof ImageView); // the picture
		assertEquals("1/3", text(p, R.id.tv_num_of_images));
		// Returning to page 1 after the pager has moved away checks that the page still has its
		// own frame and file.
		assertPlaysOwnVideo(shownPage(p, 1), video, 40);

		click(p, R.id.btn_to_confirm);
		assertTrue(p.isFinishing());
	}

	@Test
	public void sharesPicturesOrOneVideo() {
		// A media store as the app's target SDK (25) knows it: rows are added by file path.
		final List<String> indexed = new ArrayList<String>();
		// Puts this provider under the media store authority in the shadow resolver. Each insert
		// returns an id equal to the row count, so ids 1, 2 and 3 follow insertion order.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) {
				indexed.add(v.getAsString(MediaStore.MediaColumns.DATA));
				return ContentUris.withAppendedId(u, indexed.size());
			}
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		FinishDealActivity a = open();
		click(a, R.id.share_imgs);
		assertEquals("请先选择要分享的作品", ShadowToast.getTextOfLatestToast());

		tap(a, 0);
		tap(a, 2);
		// Positions 0 and 2 are png and pic, two pictures, so they go out as one SEND_MULTIPLE
		// inside a chooser.
		click(a, R.id.share_imgs);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Both files are indexed in grid order, png then pic, which gives them ids 1 and 2 under
		// the images URI.
		assertEquals(Arrays.asList(png.getPath(), pic.getPath()), indexed);
		assertEquals(Arrays.asList(Uri.parse("content://media/external/images/media/1"),
				Uri.parse("content://media/external/images/media/2")), uris);

		// Adding the video makes a mixed selection, which only toasts and starts no activity.
		tap(a, 1);
		click(a, R.id.share_imgs);
		assertEquals("图片和视频不能同时分享", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		tap(a, 0);
		tap(a, 2);
		click(a, R.id.share_imgs);
		chooser = shadowOf(a).getNextStartedActivity();
		assertEquals("分享萌漫相机视频", chooser.getStringExtra(Intent.EXTRA_TITLE));
		send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// After both pictures are deselected, the single video goes out with a plain SEND, a video
		// type and the third inserted row's URI (id 3 under the video URI).
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("video/*", send.getType());
		assertEquals(Uri.parse("content://media/external/video/media/3"), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(video.getPath(), indexed.get(2));
	}

	@Test
	public void longPressShowsThePathUntilClosed() {
		FinishDealActivity a = open();
		// Child 1 is the video. Its long press opens a dialog that shows its absolute path, and
		// the close button dismisses it once the looper has run.
		grid(a).getChildAt(1).performLongClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View decor = dialog.getWindow().getDecorView();
		assertNotNull(findText(decor, video.getAbsolutePath()));
		findText(decor, "关闭").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}
}
