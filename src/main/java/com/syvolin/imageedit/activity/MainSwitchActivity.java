/*
 * Stitches the pictures picked from SelectPictureActivity into one long image, either vertically
 * (orientation 6) or horizontally (orientation 7). Both ImageStitchingView instances receive the
 * same bitmaps on every pick, each inside its own scroll container. currentOrientationMethod
 * decides which container is visible and which view generates. The generate button shows a waiting
 * dialog and calls generateBitmap on that view, which reports back through
 * OnGenerateBitmapListener: onResourceReady saves the bitmap to a file and onError shows the
 * error, and both hide the dialog.
 */
package com.syvolin.imageedit.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.Toast;

import com.kongdy.imagestitchinglib.util.ShowDialogUtil;
import com.kongdy.imagestitchinglib.view.ImageStitchingView;
import com.syvolin.imageedit.R;
import com.syvolin.imageedit.utils.FileUtils;
import com.syvolin.imageedit.utils.L;
import com.xinlan.imageeditlibrary.picchooser.SelectPictureActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * 长图拼接功能
 */
public class MainSwitchActivity extends AppCompatActivity implements ImageStitchingView.OnGenerateBitmapListener {

    /**
     * Request code matched in onActivityResult for the picture picker.
     */
    public static final int SELECT_GALLERY_IMAGE_CODE = 101;

    private Button mSelectPictureButton;
    private Button zoomGenerateButton;
    private Button backSwitchButton;
    private Button methodButton;
    private ImageStitchingView imageStitchingViewHorizontal;
    private ImageStitchingView imageStitchingViewVertical;
    /**
     * Decoded bitmaps from the latest selection, shared by both stitching views.
     */
    private ArrayList<Bitmap> bitmapList = new ArrayList<>();
    // 6: vertical stitching, 7: horizontal stitching
    private int currentOrientationMethod = 6;
    private ShowDialogUtil showDialogUtil = new ShowDialogUtil();
    private NestedScrollView verticalScrollView;
    private HorizontalScrollView horizontalScrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.title_white(this);
        setContentView(R.layout.activity_main_switch);
        imageStitchingViewHorizontal = (ImageStitchingView) findViewById(R.id.isv_horizontal);
        imageStitchingViewVertical = (ImageStitchingView) findViewById(R.id.isv_vertical);
        verticalScrollView = (NestedScrollView) findViewById(R.id.scrollVertical);
        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.scrollHorizontal);
        mSelectPictureButton = (Button) findViewById(R.id.select_picture_switch);
        zoomGenerateButton = (Button) findViewById(R.id.fab_generate);
        backSwitchButton = (Button) findViewById(R.id.back_switch);
        methodButton = (Button) findViewById(R.id.fab_method);
        imageStitchingViewHorizontal.setOnGenerateBitmapListener(this);
        // Each view gets its orientation code (7 horizontal, 6 vertical) and this activity as the
        // listener for its generated bitmap.
        imageStitchingViewHorizontal.setCurrentOrientation(7);
        imageStitchingViewVertical.setOnGenerateBitmapListener(this);
        imageStitchingViewVertical.setCurrentOrientation(6);
        mSelectPictureButton.setOnClickListener(listener);
        backSwitchButton.setOnClickListener(listener);
        zoomGenerateButton.setOnClickListener(listener);
        methodButton.setOnClickListener(listener);
        // This replaces the shared listener set above for the back button, so back only finishes
        // the activity.
        backSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Shows the scroll container for the current method; the same choice is repeated in the
        // fab_method branch so visibility follows each toggle.
        if (currentOrientationMethod == 7) {
            horizontalScrollView.setVisibility(View.VISIBLE);
            verticalScrollView.setVisibility(View.GONE);
        } else {
            horizontalScrollView.setVisibility(View.GONE);
            verticalScrollView.setVisibility(View.VISIBLE);
        }
    }


    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.select_picture_switch) {
                Intent toSelectPicIntent = new Intent(MainSwitchActivity.this, SelectPictureActivity.class);
                startActivityForResult(toSelectPicIntent, SELECT_GALLERY_IMAGE_CODE);
            } else if (v.getId() == R.id.fab_generate) {
                L.l("===============save =====");
                showDialogUtil.showWaitingDialog(MainSwitchActivity.this, "保存长图中..", "", null);
                // Only the visible view generates; the result or error arrives in onResourceReady
                // or onError, which hide the dialog.
                if (currentOrientationMethod == 6) {
                    imageStitchingViewVertical.generateBitmap();
                } else {
                    imageStitchingViewHorizontal.generateBitmap();
                }
            } else if (v.getId() == R.id.fab_method) {
                // Toggles between 6 and 7, then swaps which container is visible.
                if (currentOrientationMethod == 6) {
                    currentOrientationMethod = 7;
                } else {
                    currentOrientationMethod = 6;
                }
                if (currentOrientationMethod == 7) {
                    horizontalScrollView.setVisibility(View.VISIBLE);
                    verticalScrollView.setVisibility(View.GONE);
                } else {
                    horizontalScrollView.setVisibility(View.GONE);
                    verticalScrollView.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    public void onError(Throwable error,int isSub) {
        showDialogUtil.hideWaitingDialog();
        Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResourceReady(Bitmap bitmap,int isDownload) {
        File file = FileUtils.getEmptyFile("switch"+System.currentTimeMillis() + ".jpg");
        String filePath = file == null ? null : FileUtils.saveBitmap(file.getName(), bitmap);
        showDialogUtil.hideWaitingDialog();
        Toast.makeText(this, filePath == null ? getString(R.string.puzzle_save_failed) : "保存成功!" + filePath, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SELECT_GALLERY_IMAGE_CODE:
                    handleSelectFromAlbum(data);
                    break;
            }
        }
    }

    private void handleSelectFromAlbum(Intent data) {
        ArrayList<String> list = data.getStringArrayListExtra("imgPathList");
        // Each pick replaces the previous set: the list and both views are cleared before the new
        // bitmaps are added.
        bitmapList.clear();
        for (int i = 0; i < list.size(); i++) {
            bitmapList.add(BitmapFactory.decodeFile(list.get(i)));
        }
        imageStitchingViewHorizontal.clearImage();
        imageStitchingViewVertical.clearImage();
        addBitmap();
    }

    /**
     * Adds the same Bitmap objects to both views in selection order, so switching orientation
     * shows the same pictures without decoding them again.
     */
    private void addBitmap() {
        int len = bitmapList.size();
        for (int i = 0; i < len; i++) {
            imageStitchingViewHorizontal.addImage(bitmapList.get(i));
            imageStitchingViewVertical.addImage(bitmapList.get(i));
        }
    }
}
