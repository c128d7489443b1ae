/*
 * Robolectric tests run the image-editing screens reached through the home menu, with native
 * graphics, so bitmaps that are written, compressed and decoded carry real pixels. One test picks
 * three solid-colour pictures, saves the puzzle and samples the saved JPEG cell by cell. Another
 * stitches three pictures vertically and then horizontally, and checks the scaled sizes. The last
 * checks that FileUtils.savePuzzle reports an unwritable file through onFailed. Helpers write the
 * input PNGs and read the saved file's path back out of the success toast.
 */
package com.syvolin.imageedit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syvolin.chuangshi.MenuActivity;
import com.syvolin.imageedit.R;
import com.syvolin.imageedit.utils.FileUtils;
import com.xiaopo.flying.photolayout.Callback;
import com.xiaopo.flying.puzzle.PuzzleView;
import com.xinlan.imageeditlibrary.picchooser.SelectPictureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainPuzzleActivityTest {

    /** Opens the puzzle screen the way the home menu's 图片编辑 does. */
    private MainPuzzleActivity open() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(com.sotao.mengmanxiangji.R.id.edit_layout).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainPuzzleActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainPuzzleActivity.class, intent).setup().get();
    }

    /**
     * Writes a solid w by h PNG of color to the external storage root and returns its absolute
     * path, which is the form the pickers pass on.
     */
    private static String picture(String name, int w, int h, int color) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getAbsolutePath();
    }

    /**
     * The success toast is the prefix followed by the file path. Any other toast fails, with its
     * own text as the message.
     */
    private static String savedPath() {
        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast, toast.startsWith("保存成功!"));
        return toast.substring("保存成功!".length());
    }

    /**
     * Searches depth-first and returns the first ListView under v, or null.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Asserts the colour's channel is the strongest at (x, y) of the JPEG. */
    private static void assertMostly(int color, Bitmap b, int x, int y) {
        int p = b.getPixel(x, y);
        int[] got = {Color.red(p), Color.green(p), Color.blue(p)};
        int[] want = {Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < 3; i++) {
            // Each channel is compared only by which side of 128 it falls on. Pure blue must
            // therefore read low, low, high, and JPEG noise of a few levels does not matter.
            assertEquals("channel " + i + " at " + x + "," + y, want[i] > 128, got[i] > 128);
        }
    }

    @Test
    public void puzzleShowsThreePickedPicturesAndSavesThem() throws Exception {
        picture("red.png", 60, 40, Color.RED);
        picture("green.png", 40, 60, Color.GREEN);
        picture("blue.png", 50, 50, Color.BLUE);
        MainPuzzleActivity a = open();
        a.findViewById(R.id.select_picture_puzzle).performClick();
        Intent pickIntent = shadowOf(a).getNextStartedActivity();
        assertEquals(PuzzlePickActivity.class.getName(), pickIntent.getComponent().getClassName());
        // The pick screen expects a configure extra from the puzzle screen.
        assertNotNull(pickIntent.getParcelableExtra("configure"));
        PuzzlePickActivity pick = Robolectric.buildActivity(PuzzlePickActivity.class, pickIntent).setup().get();
        ListView list = findList(pick.findViewById(R.id.container));
        // The list's entries are the three PNGs written above, and clicking every row selects all
        // three.
        assertEquals(3, list.getCount());
        for (int i = 0; i < 3; i++) list.performItemClick(null, i, i);
        ((ViewGroup) list.getParent()).getChildAt(0).performClick();
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // Robolectric does not pass results between activities built separately, so the picker's
        // result is handed to the puzzle screen by hand.
        shadowOf(a).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());

        a.findViewById(R.id.save_puzzle).performClick();
        Bitmap saved = BitmapFactory.decodeFile(savedPath());
        int w = saved.getWidth(), h = saved.getHeight();
        PuzzleView view = (PuzzleView) a.findViewById(R.id.puzzle_view);
        // The saved image keeps the puzzle view's width.
        assertEquals(view.getWidth(), w);
        // sorted paths: blue, green, red; two cells in the first row, one in the second
        assertMostly(Color.BLUE, saved, w / 4, h / 4);
        assertMostly(Color.GREEN, saved, 3 * w / 4, h / 4);
        assertMostly(Color.RED, saved, w / 2, 3 * h / 4);
    }

    @Test
    public void longImageStitchesVerticallyThenHorizontally() throws Exception {
        MainPuzzleActivity puzzle = open();
        puzzle.findViewById(R.id.switch_puzzle).performClick();
        Intent intent = shadowOf(puzzle).getNextStartedActivity();
        assertEquals(MainSwitchActivity.class.getName(), intent.getComponent().getClassName());
        MainSwitchActivity a = Robolectric.buildActivity(MainSwitchActivity.class, intent).setup().get();

        a.findViewById(R.id.fab_generate).performClick();
        // Generating with no pictures only shows a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("没有可拼接的图片"));

        a.findViewById(R.id.select_picture_switch).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(SelectPictureActivity.class.getName(), chooser.getComponent().getClassName());
        ArrayList<String> paths = new ArrayList<>();
        paths.add(picture("s1.png", 40, 20, Color.RED));
        paths.add(picture("s2.png", 80, 80, Color.GREEN));
        paths.add(picture("s3.png", 60, 120, Color.BLUE));
        // Delivers the chooser's result by hand, under the imgPathList key.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putStringArrayListExtra("imgPathList", paths));

        a.findViewById(R.id.fab_generate).performClick();
        Bitmap vertical = BitmapFactory.decodeFile(savedPath());
        // Vertical stitching scales every picture to the widest width, 80. 40x20 becomes 80x40,
        // 80x80 stays the same, and 60x120 becomes 80x160, stacked to 280 high.
        assertEquals(80, vertical.getWidth());
        assertEquals(40 + 80 + 160, vertical.getHeight());
        // y 200 falls in the blue band, which covers rows 120 to 279.
        assertMostly(Color.BLUE, vertical, 40, 200);

        a.findViewById(R.id.fab_method).performClick();
        // fab_method switches to horizontal mode, which shows the horizontal scroll area.
        assertEquals(View.VISIBLE, a.findViewById(R.id.scrollHorizontal).getVisibility());
        a.findViewById(R.id.fab_generate).performClick();
        Bitmap horizontal = BitmapFactory.decodeFile(savedPath());
        // Horizontal stitching scales each picture to the tallest height, 120. The widths 240, 120
        // and 60 add up to 420.
        assertEquals(240 + 120 + 60, horizontal.getWidth());
        assertEquals(120, horizontal.getHeight());
        // x 100 falls in the first picture, the red one, which covers columns 0 to 239.
        assertMostly(Color.RED, horizontal, 100, 60);
    }

    @Test
    public void savePuzzleReportsFailureWhenTheFileCannotBeWritten() {
        MainPuzzleActivity a = open();
        // Index 0 records onSuccess and index 1 records onFailed. An array lets the anonymous
        // Callback write to them.
        final boolean[] result = new boolean[2];
        // The parent directory does not exist, so the write cannot succeed.
        FileUtils.savePuzzle((PuzzleView) a.findViewById(R.id.puzzle_view), new File("/no/such/dir/p.jpg"), 100, new Callback() {
            @Override
            public void onSuccess() {
                result[0] = true;
            }

            @Override
            public void onFailed() {
                result[1] = true;
            }
        });
        // These are checked right after the call, so the callback must have run before savePuzzle
        // returned.
        assertFalse(result[0]);
        assertTrue(result[1]);
    }
}
