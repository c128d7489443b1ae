/*
 * Robolectric tests with native graphics cover the style-transfer screen opened from the home
 * menu. They check a screen-wide square default picture with 26 style thumbnails in three columns,
 * and a style tap that renders on a worker thread behind a waiting dialog. They also check that
 * picked pictures are padded to a square and cropped back after rendering, and that saving is
 * gated first by login and then by VIP. Rendering runs on a real thread, so waitForRender polls in
 * wall-clock time while idling the main looper. The login state lives in the SYWUser singleton,
 * which logOut resets after each test.
 */
package com.syvolin.imageedit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.widget.ImageView;

import com.blankj.utilcode.util.ScreenUtils;
import com.syvolin.chuangshi.MenuActivity;
import com.syvolin.imageedit.R;
import com.syvolin.imageedit.utils.FileUtils;
import com.syvolin.model.SYWUser;
import com.syvolin.utils.SecurityUtil;
import com.xinlan.imageeditlibrary.picchooser.SelectPictureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainStylizeTensorActivityTest {

    /** Opens the screen the way the home menu's 风格化 does. */
    private MainStylizeTensorActivity open() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(com.sotao.mengmanxiangji.R.id.stylize_layout).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainStylizeTensorActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainStylizeTensorActivity.class, intent).setup().get();
    }

    /**
     * Returns the bitmap currently shown, which the screen is expected to hold in a
     * BitmapDrawable.
     */
    private static Bitmap shown(Activity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imageShow)).getDrawable()).getBitmap();
    }

    private static void tapStyle(Activity a, int position) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recyclerView);
        // findViewByPosition returns a view only for laid-out positions. The tests use positions 0
        // to 3.
        list.getLayoutManager().findViewByPosition(position).performClick();
    }

    /** Taps a style and idles the main looper until the worker's message closes the waiting dialog. */
    private static void render(Activity a, int position) throws InterruptedException {
        tapStyle(a, position);
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        waitForRender(waiting);
    }

    private static void waitForRender(Dialog waiting) throws InterruptedException {
        // The worker is a real thread, so idling alone would not wait for it. The loop sleeps 20
        // ms and then runs whatever the worker posted, until the dialog closes or 20 seconds pass.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (waiting.isShowing()) {
            assertTrue("render timed out", System.nanoTime() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String picture(String name, int w, int h) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The picture is solid green, so any pixel of another colour in the shown bitmap is
        // padding.
        b.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getAbsolutePath();
    }

    private static void pick(MainStylizeTensorActivity a, String... paths) {
        // The bottom button starts the picture chooser. Its result, the list of paths under
        // imgPathList, is delivered by hand.
        a.findViewById(R.id.bottom_stylize_layout).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(SelectPictureActivity.class.getName(), chooser.getComponent().getClassName());
        ArrayList<String> list = new ArrayList<>();
        for (String p : paths) list.add(p);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putStringArrayListExtra("imgPathList", list));
    }

    @After
    public void logOut() {
        // SYWUser is a singleton shared across tests. Clearing the token and the group leaves the
        // next test logged out.
        SYWUser.Instance().setWebToken(null).setGroupId(0);
    }

    @Test
    public void defaultPictureIsScreenWideSquareAndTwentySixStylesInThreeColumns() {
        MainStylizeTensorActivity a = open();
        int side = ScreenUtils.getScreenWidth();
        // Without a picked picture, the screen shows a square as wide as the screen.
        assertEquals(side, shown(a).getWidth());
        assertEquals(side, shown(a).getHeight());
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recyclerView);
        assertEquals(26, list.getAdapter().getItemCount());
        assertEquals(3, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());
        ImageView thumb = (ImageView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img);
        // The first thumbnail has a real bitmap loaded.
        assertTrue(thumb.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void styleTapRendersOffMainThreadAndBlocksSecondTap() throws Exception {
        MainStylizeTensorActivity a = open();
        Bitmap before = shown(a);
        tapStyle(a, 2);
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        // A tap while the dialog is up only shows a toast and does not start a second render.
        tapStyle(a, 3);
        assertEquals("渲染中，请等待处理完成...", ShadowToast.getTextOfLatestToast());
        waitForRender(waiting);
        int side = ScreenUtils.getScreenWidth();
        Bitmap result = shown(a);
        // The result is a new bitmap of the same screen-wide square size.
        assertNotSame(before, result);
        assertEquals(side, result.getWidth());
        assertEquals(side, result.getHeight());
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recyclerView);
        // The cell of the rendered style is marked with a red background.
        assertEquals(Color.RED, ((ColorDrawable) list.getLayoutManager().findViewByPosition(2).getBackground()).getColor());
        // once done, the next tap renders again
        render(a, 3);
    }

    @Test
    public void pickedPictureReplacesDefaultAndMissingFileToasts() throws Exception {
        MainStylizeTensorActivity a = open();
        pick(a, picture("wide.png", 200, 100));
        Bitmap square = shown(a);
        int side = ScreenUtils.getScreenWidth();
        // A 200 by 100 picture is shown as a screen-wide square with green at its centre.
        assertEquals(side, square.getHeight());
        assertEquals(Color.GREEN, square.getPixel(side / 2, side / 2));
        // A missing file shows a toast and leaves the same bitmap object on screen.
        pick(a, "/no/such/picture.jpg");
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
        assertEquals(square, shown(a));
    }

    /** reSizeBitmap pads each shape to a centred square; done() crops the padding back off. */
    @Test
    public void eachShapeIsPaddedToSquareAndCroppedBack() throws Exception {
        MainStylizeTensorActivity a = open();
        int side = ScreenUtils.getScreenWidth();
        // Each row holds the input width and height, then the expected result width and height.
        // 200 by 100 comes back as side by side/2 after rendering, 100 by 200 comes back the other
        // way round, and a square stays side by side.
        int[][] shapes = {{200, 100, side, side / 2}, {100, 200, side / 2, side}, {150, 150, side, side}};
        for (int[] s : shapes) {
            pick(a, picture("p" + s[0] + "x" + s[1] + ".png", s[0], s[1]));
            Bitmap padded = shown(a);
            assertEquals(side, padded.getWidth());
            assertEquals(side, padded.getHeight());
            boolean square = s[0] == s[1];
            // The corner belongs to the picture only for a square input. Otherwise it lies in the
            // padding.
            assertEquals(square, padded.getPixel(0, 0) == Color.GREEN);
            assertEquals(Color.GREEN, padded.getPixel(side / 2, side / 2));
            render(a, 0);
            Bitmap result = shown(a);
            assertEquals(s[2], result.getWidth());
            assertEquals(s[3], result.getHeight());
            // Green at two opposite corners shows that the crop removed every padded pixel.
            assertEquals(Color.GREEN, result.getPixel(0, 0));
            assertEquals(Color.GREEN, result.getPixel(result.getWidth() - 1, result.getHeight() - 1));
        }
    }

    @Test
    public void saveNeedsLoginThenVipAndWritesNothing() {
        MainStylizeTensorActivity a = open();
        // createFolders gives the save folder. Its file count before and after shows whether
        // anything was written.
        String[] before = FileUtils.createFolders().list();
        a.findViewById(R.id.btn_save).performClick();
        // When logged out, save asks for login. With a token but no VIP status, it asks for VIP
        // instead.
        assertEquals(a.getString(R.string.need_to_login), ShadowToast.getTextOfLatestToast());
        SYWUser.Instance().setWebToken("token");
        a.findViewById(R.id.btn_save).performClick();
        assertEquals(a.getString(R.string.need_to_vip), ShadowToast.getTextOfLatestToast());
        assertEquals(before.length, FileUtils.createFolders().list().length);
    }

    @Test
    public void vipSavesOnlyAStyledPictureAndToastsAFailedWrite() throws Exception {
        MainStylizeTensorActivity a = open();
        // With this token, group id and encrypted rules, the user counts as VIP, as the successful
        // save below shows.
        SYWUser.Instance().setWebToken("token").setGroupId(9).setRules(SecurityUtil.encrypt("56", "token"));
        File folder = FileUtils.createFolders();
        int before = folder.list().length;
        a.findViewById(R.id.btn_save).performClick();
        // Before any style is rendered, saving only shows a toast and writes nothing.
        assertEquals("请先选择风格", ShadowToast.getTextOfLatestToast());
        assertEquals(before, folder.list().length);

        render(a, 1);
        a.findViewById(R.id.btn_save).performClick();
        String saved = ShadowToast.getTextOfLatestToast();
        assertTrue(saved, saved.startsWith("保存成功!"));
        // The toast carries the saved path, and that file must hold data.
        assertTrue(new File(saved.substring("保存成功!".length())).length() > 0);

        for (File f : folder.listFiles()) f.delete();
        // The folder is emptied so that delete() succeeds, then replaced by a plain file of the
        // same name, so writing into it fails.
        assertTrue(folder.delete() && folder.createNewFile()); // storage the app can't write in
        a.findViewById(R.id.btn_save).performClick();
        assertEquals(a.getString(R.string.puzzle_save_failed), ShadowToast.getTextOfLatestToast());
        // Removes the plain file so it does not stand in for the folder afterwards.
        folder.delete();
    }
}
