/*
 * Shows a PuzzleView and four buttons, and every click is routed through onClick. Picking images
 * starts PuzzlePickActivity for a result under SELECT_PUZZLE_IMAGE_CODE. onActivityResult then
 * replaces the view's pieces with the decoded files. Saving renders the view into a new file and
 * reports the outcome in a toast. Switching opens MainSwitchActivity on top of this screen.
 */
package com.syvolin.imageedit.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.syvolin.imageedit.R;
import com.syvolin.imageedit.utils.FileUtils;
import com.syvolin.imageedit.utils.L;
import com.xiaopo.flying.photolayout.Callback;
import com.xiaopo.flying.poiphoto.Configure;
import com.xiaopo.flying.poiphoto.ui.AlbumFragment;
import com.xiaopo.flying.puzzle.PuzzleView;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片编辑：拼图，并可进入长图拼接
 */
public class MainPuzzleActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * onActivityResult uses this code to tell the picker's answer apart from other results.
     */
    public static final int SELECT_PUZZLE_IMAGE_CODE = 102;

    private PuzzleView puzzleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.title_white(this);
        setContentView(R.layout.activity_main_puzzle);
        // onClick and onActivityResult both use puzzleView, so it must be assigned here before any
        // click or result arrives.
        puzzleView = (PuzzleView) findViewById(R.id.puzzle_view);
        findViewById(R.id.back_puzzle).setOnClickListener(this);
        findViewById(R.id.select_picture_puzzle).setOnClickListener(this);
        findViewById(R.id.save_puzzle).setOnClickListener(this);
        findViewById(R.id.switch_puzzle).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_puzzle:
                finish();
                break;
            case R.id.select_picture_puzzle:
                Intent pick = new Intent(this, PuzzlePickActivity.class);
                // The picker receives a default Configure under the key "configure".
                pick.putExtra("configure", new Configure());
                startActivityForResult(pick, SELECT_PUZZLE_IMAGE_CODE);
                break;
            case R.id.save_puzzle:
                // file is final so that the anonymous callback can read it to show the saved path.
                final File file = FileUtils.getNewFile(this, FileUtils.FOLDER_NAME);
                // FileUtils.savePuzzle answers through the Callback: success shows the absolute
                // path in a long toast, and failure shows puzzle_save_failed in a short toast.
                FileUtils.savePuzzle(puzzleView, file, 100, new Callback() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(MainPuzzleActivity.this, "保存成功!" + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailed() {
                        Toast.makeText(MainPuzzleActivity.this, R.string.puzzle_save_failed, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case R.id.switch_puzzle:
                // This activity is not finished here, so pressing back in MainSwitchActivity
                // returns to the puzzle.
                startActivity(new Intent(this, MainSwitchActivity.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the result code and the request code must match, so a cancelled pick or another
        // request's result leaves the current pieces untouched.
        if (resultCode == RESULT_OK && requestCode == SELECT_PUZZLE_IMAGE_CODE) {
            ArrayList<String> paths = data.getStringArrayListExtra(AlbumFragment.EXTRA_PATHS);
            // The view is cleared first so that a new pick replaces the old one: picking 3 images
            // after 4 leaves 3 pieces, not 7.
            puzzleView.clearPieces();
            for (String path : paths) {
                // Each path is decoded to a full bitmap in the order the picker returned them.
                puzzleView.addPiece(BitmapFactory.decodeFile(path));
            }
        }
    }
}
