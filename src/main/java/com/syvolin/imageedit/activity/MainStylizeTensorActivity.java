/*
 * Lets the user pick one picture, pads it to a square, scales it to desiredSize and repaints it in
 * one of NUM_STYLES styles with a TensorFlow graph loaded from an asset model. A style click calls
 * execute, which loads a fresh inference interface and starts a worker thread. That thread decodes
 * the current picture (or the default image), pads and scales it, runs stylizeImage in place and
 * copies the result into textureCopyBitmap. The worker then messages mHandler, which on the UI
 * thread calls done() to clip the padding off using the width and height that reSizeBitmap
 * recorded, and clears isSaving. The save button writes textureCopyBitmap only after
 * adjustUserRules passes.
 */
package com.syvolin.imageedit.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.kongdy.imagestitchinglib.util.ShowDialogUtil;
import com.syvolin.imageedit.R;
import com.syvolin.imageedit.utils.FileUtils;
import com.syvolin.imageedit.utils.L;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.RulesAccessManager;
import com.syvolin.tensorflow.RecyclerEntity;
import com.syvolin.tensorflow.RecyclerViewAdapter;
import com.syvolin.utils.SecurityUtil;
import com.xinlan.imageeditlibrary.picchooser.SelectPictureActivity;

import java.io.File;
import java.util.ArrayList;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

/**
 * 渲染功能
 */
public class MainStylizeTensorActivity extends AppCompatActivity {
    private static final String TAG = "TestTensorActiv";

    // Configuration values for the prepackaged inference model.
    private static final String MODEL_FILE = "stylize_quantized.pb";
    private static final String INPUT_NODE = "input";
    private static final String STYLE_NODE = "style_num";
    private static final String OUTPUT_NODE = "transformer/expand/conv3/conv/Sigmoid";
    /**
     * Number of styles the model takes; it sets the length of the one-hot style vector fed to
     * STYLE_NODE (shape {NUM_STYLES}) and the number of list entries built by initData.
     */
    private static final int NUM_STYLES = 26;


    /**
     * Recreated by every execute call and used by stylizeImage on the worker thread; null until
     * the first style is chosen.
     */
    private TensorFlowInferenceInterface inferenceInterface;
    public static final int SELECT_GALLERY_IMAGE_CODE_STYLIZE = 103;

    private Button returnStylizeButton;
    private LinearLayout mBottomSelectLinearLayout;
    private TextView saveTextView;
    private int screenWidth;
    private int screenHeight;
    private ImageView imageView;
    /**
     * Working bitmap, square with side desiredSize once prepared; stylizeImage overwrites its
     * pixels in place.
     */
    private Bitmap croppedBitmap = null;
    private Bitmap cropCopyBitmap = null;
    /**
     * Styled result, set by the worker thread and then clipped back to the picture's proportions
     * by done(); it is the only bitmap the save button writes.
     */
    private Bitmap textureCopyBitmap;
    /**
     * Path of the last picked file that existed; while null, the bundled default image is what
     * gets styled.
     */
    private String currentBitmapPath = null;
    private ShowDialogUtil showDialogUtil = new ShowDialogUtil();
    private RecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * True from the start of execute until mHandler runs; while true, style clicks only show a
     * toast instead of starting another run.
     */
    private boolean isSaving = false;
    /**
     * Created on the thread that builds the activity, so handleMessage, and with it done(), runs
     * on the UI thread after the worker posts its empty message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showDialogUtil.hideWaitingDialog();
            done();
            isSaving = false;
        }
    };


    /**
     * Side length every input is scaled to before inference, taken from
     * ScreenUtils.getScreenWidth() when the activity object is built.
     */
    private int desiredSize = ScreenUtils.getScreenWidth();
    private final float[] styleVals = new float[NUM_STYLES];

    private int[] int_Values = new int[desiredSize * desiredSize];
    private float[] float_Values = new float[desiredSize * desiredSize * 3];
    /**
     * Size of the picture before square padding, recorded by reSizeBitmap and read by done() to
     * cut the padding back off.
     */
    private int width;
    private int height;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.title_white(this);
        setContentView(R.layout.activity_main_stylize_tensor);
        returnStylizeButton = (Button) findViewById(R.id.back_stylize);
        mBottomSelectLinearLayout = (LinearLayout) findViewById(R.id.bottom_stylize_layout);
        saveTextView = (TextView) findViewById(R.id.btn_save);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        imageView = (ImageView) findViewById(R.id.imageShow);
        // The default image goes through the same pad-then-scale steps as a picked one, so the
        // preview has the same shape as what will be styled.
        croppedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_show_img);
        croppedBitmap = reSizeBitmap(croppedBitmap);
        croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, desiredSize, desiredSize, false);
        imageView.setImageBitmap(croppedBitmap);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);

        // Each list position matches a style index, so a click position is passed straight to
        // execute.
        adapter = new RecyclerViewAdapter(R.layout.item_recyclerview, initData(), this);

        recyclerView.setAdapter(adapter);

        adapter.openLoadAnimation();

        initListener(this);
    }

    /**
     * Builds NUM_STYLES entries whose ids are the asset paths models/style0.jpg through
     * models/style25.jpg, one thumbnail per style index.
     */
    private ArrayList<RecyclerEntity> initData() {
        ArrayList<RecyclerEntity> data = new ArrayList<>();
        for (int i = 0; i < NUM_STYLES; i++) {
            RecyclerEntity entity = new RecyclerEntity();
            entity.setId("models/style" + i + ".jpg");
            data.add(entity);
        }
        return data;
    }




    private void initListener(Context mContext) {
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                L.l("==============click position:" + position);
                if (!isSaving) {
                    MainStylizeTensorActivity.this.adapter.setSelection(position);
                    showDialogUtil.showWaitingDialog(MainStylizeTensorActivity.this, "风格加载渲染中...", null, null);
                    // Stylizing runs on a worker thread; the waiting dialog shown above is hidden
                    // by mHandler when it ends.
                    execute(position);
                } else {
                    Toast.makeText(MainStylizeTensorActivity.this, "渲染中，请等待处理完成...", Toast.LENGTH_LONG).show();
                }
            }
        });
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                switch (view.getId()) {
                    case R.id.img:
                        break;
                }
            }
        });


        returnStylizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mBottomSelectLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSelectPictureAlbum();
            }
        });

        saveTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving is gated by the login and VIP checks; a failing check has already shown
                // its own toast.
                if (adjustUserRules()) {
                    // textureCopyBitmap is only set after a style has run, so there is nothing to
                    // save before a style is chosen.
                    if (textureCopyBitmap == null) {
                        Toast.makeText(MainStylizeTensorActivity.this, "请先选择风格", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The save runs on the UI thread, so the dialog is shown and hidden within
                    // this one click handler.
                    showDialogUtil.showWaitingDialog(MainStylizeTensorActivity.this, "保存中...", null, null);
                    File file = FileUtils.getEmptyFile("stylize" + System.currentTimeMillis()+".jpg");
                    // A null file from getEmptyFile leaves filePath null, which selects the
                    // failure message below; only the file name is passed to saveBitmap.
                    String filePath = file == null ? null : FileUtils.saveBitmap(file.getName(), textureCopyBitmap);
                    showDialogUtil.hideWaitingDialog();
                    Toast.makeText(MainStylizeTensorActivity.this, filePath == null ? getString(R.string.puzzle_save_failed) : "保存成功!" + filePath, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Checks run in the order login, VIP, then the decrypted rule set; the first that fails shows
     * its toast and returns false, and true is returned only when all three pass.
     */
    protected boolean adjustUserRules() {
        if (!LoginUserManager.isLogin()) {
            Toast.makeText(this, R.string.need_to_login, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!LoginUserManager.isVIP()) {
            Toast.makeText(this, R.string.need_to_vip, Toast.LENGTH_SHORT).show();
            return false;
        }
        // The user's rules string is decrypted with their web token before hasVipVideoWatermark
        // examines it.
        if (!RulesAccessManager.hasVipVideoWatermark(SecurityUtil.decrypt(LoginUserManager.getLogingUser().getRules(), LoginUserManager.getLogingUser().getWebToken()))) {
            Toast.makeText(this, R.string.need_to_vip_rules, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public void openSelectPictureAlbum() {
        L.l("==================openSelect string:" + currentBitmapPath);
        Intent toSelectPicIntent = new Intent(this, SelectPictureActivity.class);
        startActivityForResult(toSelectPicIntent, SELECT_GALLERY_IMAGE_CODE_STYLIZE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SELECT_GALLERY_IMAGE_CODE_STYLIZE:
                    handleSelectFromAlbum(data);
                    break;
            }
        }
    }

    private void handleSelectFromAlbum(Intent data) {
        // Only the first chosen path is used; picking several shows a toast and the rest are
        // dropped.
        ArrayList<String> list = data.getStringArrayListExtra("imgPathList");
        if (list.size() > 0) {
            if (list.size() > 1) Toast.makeText(this, "每次只能编辑一张图", Toast.LENGTH_SHORT).show();
            tensorFlowDealPicture(list.get(0));

        }
    }

    /**
     * Updates the preview only; stylizing happens later, on a style click, from currentBitmapPath.
     * A missing file keeps the previous path and preview.
     */
    private void tensorFlowDealPicture(String picturePath) {
        if (isFileExist(picturePath)){
            currentBitmapPath = picturePath;
        }else{
            Toast.makeText(this,"文件不存在",Toast.LENGTH_SHORT).show();
            return;
        }

        croppedBitmap = BitmapFactory.decodeFile(picturePath);
        croppedBitmap = reSizeBitmap(croppedBitmap);
        croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, desiredSize, desiredSize, false);
        imageView.setImageBitmap(croppedBitmap);
    }

    /**
     * Returns true only for a non-null path that names an existing file.
     */
    private boolean isFileExist(String filePath) {
        if (filePath != null && filePath != ""){
            File file = new File(filePath);
            return file.exists() ? true : false;
        }else{
            return false;
        }

    }

    /**
     * Pads a non-square bitmap to a square whose side is its longer edge, centring the picture on
     * the short axis; e.g. 400x600 gives a 600x600 bitmap with the picture drawn at x =
     * (600-400)/2 = 100. A square input is returned as is. As a side effect it stores the input
     * size in width and height.
     */
    private Bitmap reSizeBitmap(Bitmap mBitmap) {
        Bitmap dealBitmap = null;
        width = mBitmap.getWidth();
        height = mBitmap.getHeight();
        if (width < height) {
            dealBitmap = Bitmap.createBitmap(height, height, mBitmap.getConfig());
            Canvas canvas = new Canvas(dealBitmap);
            canvas.drawBitmap(mBitmap, (height - width) / 2, 0, null);
        } else if (width > height) {
            dealBitmap = Bitmap.createBitmap(width, width, mBitmap.getConfig());
            Canvas canvas = new Canvas(dealBitmap);
            canvas.drawBitmap(mBitmap, 0, (width - height) / 2, null);
        } else {
            dealBitmap = mBitmap;
        }
        return dealBitmap;
    }



    /**
     * Marks a run in progress and replaces the inference interface, then does decoding and
     * inference off the UI thread; the result reaches the UI through mHandler.
     */
    private void execute(int tag) {
        isSaving = true;
        L.l("==============come====" + tag);
        handler = new Handler(getMainLooper());
        // A new inference interface is loaded from the asset model on every style click; the
        // previous one is closed first.
        if (inferenceInterface != null) inferenceInterface.close();
        inferenceInterface = new TensorFlowInferenceInterface(getAssets(), MODEL_FILE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The source is decoded again on every run because stylizeImage overwrites
                // croppedBitmap's pixels, so reusing it would apply a new style on top of an
                // already styled image.
                if (isFileExist(currentBitmapPath)) {
                    croppedBitmap = BitmapFactory.decodeFile(currentBitmapPath);
                }else{
                    croppedBitmap = BitmapFactory.decodeResource(MainStylizeTensorActivity.this.getResources(), R.drawable.default_show_img);
                }
                croppedBitmap = reSizeBitmap(croppedBitmap);
                croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, desiredSize, desiredSize, false);
                // Unstyled copy taken before stylizeImage changes croppedBitmap in place.
                cropCopyBitmap = Bitmap.createBitmap(croppedBitmap);
                stylizeImage(croppedBitmap, tag);
                // Styled copy that done() clips and the save button writes.
                textureCopyBitmap = Bitmap.createBitmap(croppedBitmap);
                mHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Cuts off the padding reSizeBitmap added, scaled to desiredSize: for a 400x600 picture and
     * desiredSize 1080, widthScale is 1080/600 = 1.8, so a strip 720 wide starting at x =
     * (1080-720)/2 = 180 is kept. A square picture takes the else branch with the full height and
     * y = 0, so the whole bitmap is kept.
     */
    private void done() {
        // 裁掉正方形补边，恢复原图比例
        if (width < height) {
            float widthScale = desiredSize * 1.0f / height * 1.0f;
            textureCopyBitmap = ImageUtils.clip(textureCopyBitmap, (desiredSize - Math.round(width * widthScale)) / 2, 0, Math.round(width * widthScale), desiredSize);
            imageView.setImageBitmap(textureCopyBitmap);
        } else {
            float heightScale = desiredSize * 1.0f / width * 1.0f;
            textureCopyBitmap = ImageUtils.clip(textureCopyBitmap, 0, (desiredSize - Math.round(height * heightScale)) / 2, desiredSize, Math.round(height * heightScale));
            imageView.setImageBitmap(textureCopyBitmap);
        }
    }

    /**
     * Runs one style over the square bitmap in place: pixels are unpacked to RGB floats in 0..1
     * and fed with a one-hot style vector, and the output floats are packed back into opaque
     * pixels.
     */
    private void stylizeImage(Bitmap croppedBitmap, int tag) {

        final int imageSize = croppedBitmap.getWidth() * croppedBitmap.getHeight();

        final int[] intValues = new int[imageSize];
        final float[] floatValues = new float[imageSize * 3];

        croppedBitmap.getPixels(intValues, 0, croppedBitmap.getWidth(), 0, 0,
                croppedBitmap.getWidth(), croppedBitmap.getHeight());

        for (int i = 0; i < intValues.length; ++i) {
            final int val = intValues[i];
            // Example: 0xFF336699 gives 0x33/255 = 0.2, 0x66/255 = 0.4 and 0x99/255 = 0.6; alpha
            // is dropped.
            floatValues[i * 3] = ((val >> 16) & 0xFF) / 255.0f;
            floatValues[i * 3 + 1] = ((val >> 8) & 0xFF) / 255.0f;
            floatValues[i * 3 + 2] = (val & 0xFF) / 255.0f;
        }

        // One-hot selection: for tag 3 only styleVals[3] is 1.0 and the other 25 entries are 0, so
        // tag must lie in 0..NUM_STYLES-1 or the assignment below throws.
        for (int j = 0; j < NUM_STYLES; j++) {
            styleVals[j] = 0.0f;
        }
        styleVals[tag] = 1.0f;

        // Copy the input data into TensorFlow.
        Log.d("testtensor", "Width: " + croppedBitmap.getWidth() + ", Height: " + croppedBitmap.getHeight());

        // Batch of one with three channels; the bitmap is square, so listing width before height
        // does not change the shape.
        inferenceInterface.feed(INPUT_NODE, floatValues, new long[]{1, croppedBitmap.getWidth(), croppedBitmap.getHeight(), 3});
        inferenceInterface.feed(STYLE_NODE, styleVals, new long[]{NUM_STYLES});

        // Execute the output node's dependency sub-graph.
        inferenceInterface.run(new String[]{OUTPUT_NODE}, false);

        // Copy the data from TensorFlow back into our array.
        inferenceInterface.fetch(OUTPUT_NODE, floatValues);

        // The output, fetched back into floatValues, is scaled by 255 and truncated per channel,
        // e.g. 0.5 gives 127, with alpha forced to 0xFF.
        for (int i = 0; i < intValues.length; ++i) {
            intValues[i] =
                    0xFF000000
                            | (((int) (floatValues[i * 3] * 255)) << 16)
                            | (((int) (floatValues[i * 3 + 1] * 255)) << 8)
                            | ((int) (floatValues[i * 3 + 2] * 255));
        }
        croppedBitmap.setPixels(intValues, 0, croppedBitmap.getWidth(), 0, 0,
                croppedBitmap.getWidth(), croppedBitmap.getHeight());
    }

    /**
     * Posts r to the main-looper handler that execute creates; before the first execute the
     * handler is null and r is dropped.
     */
    protected synchronized void runInBackground(final Runnable r) {
        if (handler != null) {
            handler.post(r);
        }
    }
}
