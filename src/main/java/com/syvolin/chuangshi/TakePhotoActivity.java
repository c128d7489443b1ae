/*
 * Runs a live filtered camera preview on a GL surface view, takes filtered pictures, saves them to
 * disk and shows the last saved one. onCreate wires every control. Filter buttons built from
 * effectBackground, effectTitle and effectConfigs set mCurrentConfig, and the seek bar sets
 * intensity; both are passed to each takePicture call. Supported picture sizes arrive late: a
 * delayed GET_CAMERA_SURPPORT_SIZE message on mHandler fills the size lists one second after
 * creation and three seconds after each camera switch, and the size popup reads those lists.
 * onPause stops the camera and releases the view, and onResume resumes the view.
 */
package com.syvolin.chuangshi;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.finishshare.data.AllConstanceData;
import com.syvolin.finishshare.ui.FinishDealActivity;
import com.syvolin.finishshare.util.FileUtils;
import com.syvolin.finishshare.view.AppQuitDialog;
import com.syvolin.utils.DongmanUtil;
import com.syvolin.utils.SharePreferenceUtil;
import com.sotao.mengmanxiangji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.wysaid.camera.CameraInstance;
import org.wysaid.myUtils.ImageUtil;
import org.wysaid.myUtils.MsgUtil;
import org.wysaid.nativePort.CGENativeLibrary;
import org.wysaid.view.CameraGLSurfaceView;

public class TakePhotoActivity extends BaseActivity {
    /**
     * Shown only while the back camera is active; both onCreate and the switch button set its
     * visibility from isCameraBackForward.
     */
    private Button flashBtn;
    private CameraGLSurfaceView mCameraView;
    /**
     * Made invisible in onCreate and not otherwise used here.
     */
    private ImageView mThunbnailView;
    /**
     * Shows the last saved photo. onCreate loads it from the stored path, and mHandler replaces it
     * after each successful shot.
     */
    private ImageView mHavePicImageView;
    private ImageView mSizeSizeImageView;
    private Button backButton;
    private RelativeLayout mTopTitleLayout;

    /**
     * Null until the first GET_CAMERA_SURPPORT_SIZE message runs, so every reader must allow for
     * that.
     */
    private List<Camera.Size> pictureSizeList;

    private List<Camera.Size> previewSizeList;

    private ArrayList<String> pictureSizeStringList;

    private LinearLayout mTakePicBtn;
    private LinearLayout mFilterButton;
    private RelativeLayout mFilterLayout;
    private RelativeLayout mHaveButton;
    private SeekBar seekBar;
    /**
     * Set at the end of onCreate and cleared in onDestroy, so it is null before creation finishes
     * and after destruction.
     */
    public static TakePhotoActivity mCurrentInstance;
    public static final String LOG_TAG = "wysaid";
    /**
     * Configuration of the last filter button tapped. It drives the preview and is passed to
     * takePicture, so the saved picture uses the same filter.
     */
    private String mCurrentConfig = "";

    private Button switchBtn;

    private final double SCREEN_SIZE_3_4 = 0.75;
    private final double SCREEN_SIZE_1_1 = 1;

    /**
     * Position of the last tapped filter button, parsed from that button's tag.
     */
    private int index;

    /**
     * Filter strength taken from the seek bar as progress divided by 100, so a progress of 40
     * gives 0.4. Choosing a filter resets it to 1.0 through setProgress(100).
     */
    private float intensity = 1.0f;

    private final int HAVE_DEAL_PICTURE_SUCCESS = 1;
    private final int GET_CAMERA_SURPPORT_SIZE = 2;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch views. The picture callback hands its results here instead of updating views
     * itself.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {

            if (msg.what == HAVE_DEAL_PICTURE_SUCCESS) {
                // The same bitmap that was just written to disk by the shutter callback.
                Bitmap bitmap = (Bitmap) msg.obj;
                TakePhotoActivity.this.mHavePicImageView.setImageBitmap(bitmap);
                showText("拍照处理保存成功!");
            } else if (msg.what == GET_CAMERA_SURPPORT_SIZE) {
                // The three lists are read together and share one order, so a popup position picks
                // the matching picture size in pictureSizeList. They stay null until this message
                // first runs, and each camera switch replaces them; an open popup is shown again
                // with the new list.
                pictureSizeStringList = CameraInstance.getInstance().getAllSupportedSizeListString();
                pictureSizeList = CameraInstance.getInstance().getAllSupportedPictureSize();
                previewSizeList = CameraInstance.getInstance().getAllSupportedPreviewSize();
                if (settingPopupWindow != null && settingPopupWindow.isShowing()) showSettingPopupWindow(pictureSizeStringList);
            }

        }
    };

    private PopupWindow settingPopupWindow;

    /**
     * Builds a new popup on every call, dropping any open one, so the list always reflects
     * strList. The popup is 500 by 500 pixels and appears just below the top title bar.
     */
    private void showSettingPopupWindow(List<String> strList) {
        if (settingPopupWindow != null) {
            if (settingPopupWindow.isShowing()) {
                settingPopupWindow.dismiss();
            }
            settingPopupWindow = null;
        }
        View cameraSettingLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_camera_popupwindow, null);
        cameraSettingLayout.setBackgroundColor(Color.parseColor("#ff8181"));
        settingPopupWindow = new PopupWindow(findViewById(R.id.take_photo_relativelayout), 500, 500);
        settingPopupWindow.setContentView(cameraSettingLayout);
        ListView listView = (ListView) cameraSettingLayout.findViewById(R.id.picture_size_settings);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, strList));
        listView.setOnItemClickListener(lvLis);
        ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
        settingPopupWindow.setBackgroundDrawable(cd);
        // Lets the popup take focus so its list receives input while it is shown.
        settingPopupWindow.setFocusable(true);
        settingPopupWindow.showAsDropDown(mTopTitleLayout);
    }

    private AdapterView.OnItemClickListener lvLis = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The position indexes both pictureSizeStringList and pictureSizeList, so the two must
            // keep the same length and order. A camera switch that refreshes them while the popup
            // is open also refreshes the popup's list.
            Toast.makeText(TakePhotoActivity.this, "选择了" + pictureSizeStringList.get(position), Toast.LENGTH_SHORT).show();

            // Chooses, from the supported preview sizes, one that suits the chosen picture size,
            // then applies both sizes together.
            Camera.Size previewSize = CameraInstance.getInstance().calculatePerfectSizeForPreview(
                    pictureSizeList.get(position), previewSizeList);
            //设置拍照尺寸和预览尺寸
            mCameraView.switchCameraSizeSize(pictureSizeList.get(position), previewSize);

            // Closing and clearing the popup makes the next size tap build a fresh one.
            if (settingPopupWindow != null) {
                settingPopupWindow.dismiss();
                settingPopupWindow = null;
            }
        }
    };

    /**
     * Posts the toast through the camera view's queue, so it can be called from the picture
     * callback as well as from the main thread.
     */
    private void showText(final String text) {
        mCameraView.post(new Runnable() {
            @Override
            public void run() {
                MsgUtil.toastMsg(TakePhotoActivity.this, text);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_take_photo);


        mTakePicBtn = (LinearLayout) findViewById(R.id.takePicBtn);

        mCameraView = (CameraGLSurfaceView) findViewById(R.id.myGLSurfaceView);

        mCameraView.presetCameraForward(true);

        mCameraView.setZOrderOnTop(true);


        mCameraView.setZOrderMediaOverlay(true);

        // Applies the starting configuration before any filter button is tapped.
        mCameraView.setFilterWithConfig(mCurrentConfig);


        seekBar = (SeekBar) findViewById(R.id.seekBar);

        mTopTitleLayout = (RelativeLayout) findViewById(R.id.top_layout);

        mFilterButton = (LinearLayout) findViewById(R.id.filterPicBtn);

        mFilterLayout = (RelativeLayout) findViewById(R.id.filter_layout);

        mHaveButton = (RelativeLayout) findViewById(R.id.havePicBtn);

        mThunbnailView = (ImageView) findViewById(R.id.imagePreview);

        mHavePicImageView = (ImageView) findViewById(R.id.have_pic_imageview);

        mSizeSizeImageView = (ImageView) findViewById(R.id.size_size);

        backButton = (Button) findViewById(R.id.back_photo);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        mFilterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles only between GONE and VISIBLE. Any other state is left unchanged.
                if (mFilterLayout.getVisibility() == View.GONE) {
                    mFilterLayout.setVisibility(View.VISIBLE);
                } else if (mFilterLayout.getVisibility() == View.VISIBLE) {
                    mFilterLayout.setVisibility(View.GONE);
                }

            }
        });

        mSizeSizeImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The list stays null until the first size message, one second after creation. A
                // tap before then shows the wait toast instead of an empty popup.
                if (pictureSizeStringList != null && pictureSizeStringList.size() > 0) {
                    showSettingPopupWindow(pictureSizeStringList);
                } else {
                    Toast.makeText(TakePhotoActivity.this, "稍等，相机没有初始化完成.", Toast.LENGTH_SHORT).show();
                }
            }
        });


        mHaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TakePhotoActivity.this, FinishDealActivity.class);
                startActivity(intent);
            }
        });


        mTakePicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shoots with counting while the stored count is under PAI_MAN_HUA_MAX_COUNT. For
                // example, a count of 2 under a larger limit becomes 3 and a picture is taken.
                if (DongmanUtil.getPaiManHuaSaveCount(TakePhotoActivity.this) < DongmanUtil.PAI_MAN_HUA_MAX_COUNT) {
                    DongmanUtil.getPaiManHuaSaveCount(TakePhotoActivity.this);
                    // The count is raised before the picture is taken, so a shot whose bitmap
                    // comes back null still counts.
                    DongmanUtil.setPaiManHuaSaveCount(TakePhotoActivity.this, DongmanUtil.getPaiManHuaSaveCount(TakePhotoActivity.this) + 1);
                    showText("拍照处理中...");
                    mCameraView.takePicture(new CameraGLSurfaceView.TakePictureCallback() {
                        @Override
                        public void takePictureOK(final Bitmap bmp) {
                            if (bmp != null) {
                                // Names the file with the PREFIX_VIDEO prefix and a jpg extension
                                // under SavePath. The path is stored before saving, and onCreate
                                // reloads the thumbnail from that stored path next time.
                                final String path = AllConstanceData.SavePath + File.separator + FileUtils.generateFileName(FileUtils.PREFIX_VIDEO, "jpg");
                                SharePreferenceUtil.setDefaultCurrentCameraPhotoPath(TakePhotoActivity.this,
                                        path);
                                ImageUtil.saveBitmap(bmp, path);
                                Message myMessage = new Message();
                                myMessage.obj = bmp;
                                myMessage.what = HAVE_DEAL_PICTURE_SUCCESS;
                                // The view update goes through mHandler so that it runs on the
                                // main thread.
                                mHandler.sendMessage(myMessage);

                            } else {
                                showText("拍照保存失败!");
                            }
                        }
                    }, null, mCurrentConfig, intensity, true);

                } else if (!DongmanUtil.getComment(TakePhotoActivity.this)) {
                    showCommentDialog();
                } else {
                    showText("拍照处理中...");
                    mCameraView.takePicture(new CameraGLSurfaceView.TakePictureCallback() {
                        @Override
                        public void takePictureOK(final Bitmap bmp) {
                            if (bmp != null) {
                                final String path = AllConstanceData.SavePath + File.separator + FileUtils.generateFileName(FileUtils.PREFIX_VIDEO, "jpg");
                                SharePreferenceUtil.setDefaultCurrentCameraPhotoPath(TakePhotoActivity.this,
                                        path);
                                ImageUtil.saveBitmap(bmp, path);
                                Message myMessage = new Message();
                                myMessage.obj = bmp;
                                myMessage.what = HAVE_DEAL_PICTURE_SUCCESS;
                                mHandler.sendMessage(myMessage);

                            } else {
                                showText("拍照保存失败!");
                            }
                        }
                    }, null, mCurrentConfig, intensity, true);
                }

            }
        });

        // Restores the thumbnail of the last saved picture. If the file can no longer be decoded,
        // decodeFile returns null and the image view is cleared.
        String path = SharePreferenceUtil.getDefaultCurrentCameraPhotoPath(this);
        if (path != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);

            mHavePicImageView.setImageBitmap(bitmap);


        }

        LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menuLinearLayout);

        // Builds one button and caption per filter. Each button's tag holds its index as a string,
        // which mFilterSwitchListener parses back to index effectConfigs. The three effect arrays
        // therefore must match by position.
        for (int i = 0; i != effectBackground.length; ++i) {
            RelativeLayout tmpLayout = new RelativeLayout(this);

            Button btn = new Button(this);
            btn.setOnClickListener(mFilterSwitchListener);
            btn.setLayoutParams(new RelativeLayout.LayoutParams(100, 100));
            btn.setTag("" + i);
            btn.setBackgroundResource(effectBackground[i]);
            tmpLayout.addView(btn);

            TextView textView = new TextView(this);

            textView.setLayoutParams(new LinearLayout.LayoutParams(100, LinearLayout.LayoutParams.WRAP_CONTENT));
            textView.setTextSize(10);
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER);
            textView.setText(effectTitle[i]);
            textView.setBackgroundColor(Color.parseColor("#44ffffff"));

            tmpLayout.addView(textView);

            menuLayout.addView(tmpLayout);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                intensity = progress / 100.0f;
                mCameraView.setFilterIntensity(intensity);
            }
        });

        mCurrentInstance = this;

        switchBtn = (Button) findViewById(R.id.switch_camera);
        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each camera reports its own supported sizes. The delayed message below refreshes
                // the lists after the switch has had time to settle.
                mCameraView.switchCamera();

                if (mCameraView.isCameraBackForward()) {
                    flashBtn.setVisibility(View.VISIBLE);
                } else {
                    flashBtn.setVisibility(View.GONE);
                }
                mHandler.sendEmptyMessageDelayed(GET_CAMERA_SURPPORT_SIZE, 3000);
            }
        });


        flashBtn = (Button) findViewById(R.id.flash);
        flashBtn.setOnClickListener(new View.OnClickListener() {
            // Kept across taps inside this listener. Taps apply AUTO, ON, OFF, TORCH and then AUTO
            // again. The icon matches the mode just applied, and the index advances modulo 4
            // afterwards.
            int flashIndex = 0;
            String[] flashModes = {
                    Camera.Parameters.FLASH_MODE_AUTO,
                    Camera.Parameters.FLASH_MODE_ON,
                    Camera.Parameters.FLASH_MODE_OFF,
                    Camera.Parameters.FLASH_MODE_TORCH
            };

            int flashPics[] = {
                    R.drawable.ic_camera_top_bar_flash_auto_click,
                    R.drawable.ic_camera_top_bar_flash_on_click,
                    R.drawable.ic_camera_top_bar_flash_off_click,
                    R.drawable.ic_camera_top_bar_flash_torch_click,
            };

            @Override
            public void onClick(View v) {
                mCameraView.setFlashLightMode(flashModes[flashIndex]);

                flashBtn.setBackgroundResource(flashPics[flashIndex]);

                ++flashIndex;
                flashIndex %= flashModes.length;
            }
        });

        mThunbnailView.setVisibility(View.INVISIBLE);

        // flashBtn is assigned above this point, before any code here reads it.
        if (mCameraView.isCameraBackForward()) {
            flashBtn.setVisibility(View.VISIBLE);
        } else {
            flashBtn.setVisibility(View.GONE);
        }

        mCameraView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    Log.i(LOG_TAG, String.format("Tap to focus: %g, %g", motionEvent.getX(), motionEvent.getY()));

                    // Converts the tap into fractions of the view size; a tap at x 540 on a view
                    // 1080 pixels wide gives 0.5.
                    final float focusX = motionEvent.getX() / mCameraView.getWidth();
                    final float focusY = motionEvent.getY() / mCameraView.getHeight();

                    mCameraView.focusAtPoint(focusX, focusY, new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            if (success) {
                                Log.e(LOG_TAG, String.format("Focus OK, pos: %g, %g", focusX, focusY));
                            } else {
                                Log.e(LOG_TAG, String.format("Focus failed, pos: %g, %g", focusX, focusY));
                                // After a failed tap focus, the camera returns to continuous video
                                // focus.
                                mCameraView.cameraInstance().setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                            }
                        }
                    });
                }

                // Returning true consumes every touch on the preview, not only the ACTION_DOWN
                // that triggers focusing.
                return true;
            }
        });

        // First size query, delayed one second after creation; until it runs, the size button
        // shows the wait toast.
        mHandler.sendEmptyMessageDelayed(GET_CAMERA_SURPPORT_SIZE, 1000);

    }

    /**
     * Kept as a field so the dialog's own button handlers can dismiss it and then clear it.
     */
    Dialog dialog = null;

    /**
     * Asks the user to rate the app. Only the rate button records the rating, which lifts the shot
     * limit in the shutter listener; cancelling leaves it in place.
     */
    protected void showCommentDialog() {
        AppQuitDialog.Builder builder = new AppQuitDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.comment_title));
        builder.setMessage(getResources().getString(R.string.comment_message));
        builder.setBackButton(getResources().getString(R.string.comment_sure), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The rating is recorded before the store is opened, so it holds even when no
                // store app can handle the request.
                DongmanUtil.setComment(TakePhotoActivity.this, 1);
                TakePhotoActivity.this.dialog.dismiss();
                TakePhotoActivity.this.dialog = null;
                try {
                    // If no installed app handles the market URI, the ActivityNotFoundException
                    // below shows a toast instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dongman.camera"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.no_market_installed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setConfirmButton(getResources().getString(R.string.comment_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TakePhotoActivity.this.dialog.dismiss();
                TakePhotoActivity.this.dialog = null;
            }
        });
        dialog = builder.createQuitDialog();
        dialog.show();
    }

    /**
     * Selecting a filter also resets the seek bar to 100. That runs the progress listener, which
     * puts intensity back to 1.0 for the new filter.
     */
    private View.OnClickListener mFilterSwitchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            index = Integer.parseInt(tag);
            mCameraView.setFilterWithConfig(effectConfigs[index]);
            mCurrentConfig = effectConfigs[index];
            seekBar.setProgress(100);
        }
    };

    /**
     * Cycles through the native custom filters. Because it increments before use, the first click
     * applies index 1; with three filters, successive clicks give 1, 2, then 0.
     */
    int customFilterIndex = 0;

    public void customFilterClicked(View v) {
        customFilterIndex++;
        customFilterIndex %= CGENativeLibrary.cgeGetCustomFilterNum();
        // queueEvent runs the block on the view's GL thread, where the native filter is created
        // and handed to the recorder.
        mCameraView.queueEvent(new Runnable() {
            @Override
            public void run() {
                long nativeHandle = CGENativeLibrary.cgeCreateCustomNativeFilter(customFilterIndex, 1.0f);
                mCameraView.getRecorder().setNativeFilter(nativeHandle);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference so it never points at a destroyed activity.
        mCurrentInstance = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the shared camera first, then releases the view's resources and pauses its GL
        // thread.
        CameraInstance.getInstance().stopCamera();
        Log.i(LOG_TAG, "activity onPause...");
        mCameraView.release(null);
        mCameraView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes the GL view that onPause paused.
        mCameraView.onResume();
    }
}
