/*
 * Lets the user pick one picture from the album, apply one of the inherited filter configs to it
 * and save the result as a JPEG into the shared save folder. The picked picture stays untouched in
 * mSourceBitmap, while each filter tap makes a new mDealBitmap from it, which is what the screen
 * shows and what a save writes. Saving goes through the free-count check and, past it,
 * adjustUserRules.
 */
package com.syvolin.chuangshi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syvolin.finishshare.data.AllConstanceData;
import com.syvolin.finishshare.util.FileUtils;
import com.syvolin.utils.DongmanUtil;
import com.syvolin.utils.LL;
import com.sotao.mengmanxiangji.R;
import com.xinlan.imageeditlibrary.picchooser.SelectPictureActivity;

import java.io.File;
import java.util.ArrayList;

import org.wysaid.myUtils.ImageUtil;
import org.wysaid.nativePort.CGENativeLibrary;

//图片漫画
public class PictureDealActivity extends BaseActivity {

    public static final int SELECT_PICTURE_CODE = 1;

    private ImageView mPictureImageView;
    /**
     * Both hold the same bitmap right after a pick; they differ once a filter is applied.
     */
    private Bitmap mSourceBitmap;
    private Bitmap mDealBitmap;

    private OnClickListener mFilterSwitchListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag holds the filter's index, as in CameraVideoActivity. The filter always works
            // on the picked picture, so filters do not stack.
            int index = Integer.parseInt((String) v.getTag());
            // Before any picture is picked, filter taps do nothing.
            if (mSourceBitmap != null) {
                mDealBitmap = CGENativeLibrary.filterImage_MultipleEffects(mSourceBitmap, effectConfigs[index], 1.0f);
                mPictureImageView.setImageBitmap(mDealBitmap);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LL.title_black(this);
        setContentView(R.layout.activity_picture_deal);

        mPictureImageView = (ImageView) findViewById(R.id.picture_deal_imageview);

        findViewById(R.id.back_picture_deal).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.picture_album_bt).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice comes back through onActivityResult with SELECT_PICTURE_CODE.
                startActivityForResult(new Intent(PictureDealActivity.this, SelectPictureActivity.class), SELECT_PICTURE_CODE);
            }
        });
        findViewById(R.id.picture_camera_bt).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started without a result, so a photo taken there does not come back into this
                // screen.
                startActivity(new Intent(PictureDealActivity.this, TakePhotoActivity.class));
            }
        });
        findViewById(R.id.picture_save_bt).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                savePicture();
            }
        });

        addFilterButtons((LinearLayout) findViewById(R.id.menuLinearLayout), mFilterSwitchListener);
    }

    /**
     * The first TUPIAN_DONGMAN_HUA_MAX_COUNT saves are free and raise the count; after that
     * adjustUserRules decides, with its own toast when it refuses.
     */
    private void savePicture()
    {
        if (mDealBitmap == null) {
            Toast.makeText(this, R.string.cartoon_no_picture, Toast.LENGTH_SHORT).show();
            return;
        }
        if (DongmanUtil.getTupianDongmanHuaSaveCount(this) < DongmanUtil.TUPIAN_DONGMAN_HUA_MAX_COUNT) {
            // The count is read again and raised by one, e.g. 2 becomes 3, before the file is
            // written.
            DongmanUtil.setTupianDongmanHuaSaveCount(this, DongmanUtil.getTupianDongmanHuaSaveCount(this) + 1);
        } else if (!adjustUserRules()) {
            return;
        }
        // The name is the video prefix, a millisecond time stamp and .jpg, in the folder the works
        // grid lists.
        String path = AllConstanceData.SavePath + File.separator + FileUtils.generateFileName(FileUtils.PREFIX_VIDEO, "jpg");
        ImageUtil.saveBitmap(mDealBitmap, path);
        Toast.makeText(this, getString(R.string.cartoon_save_success, path), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == SELECT_PICTURE_CODE) {
            // The picker returns its ticked paths under the imgPathList key.
            ArrayList<String> list = data.getStringArrayListExtra("imgPathList");
            // Only the first ticked picture is used.
            if (list.size() > 0) {
                // Decoded at full size; a file that cannot be decoded gives null, which clears the
                // view and makes a save show the no-picture toast.
                mSourceBitmap = BitmapFactory.decodeFile(list.get(0));
                // A new pick drops any filter applied to the old picture.
                mDealBitmap = mSourceBitmap;
                mPictureImageView.setImageBitmap(mDealBitmap);
            }
        }
    }
}
