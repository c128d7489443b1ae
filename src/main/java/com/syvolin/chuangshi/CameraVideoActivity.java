/*
 * Runs a camera screen that shows a live filtered preview and either takes photos or records
 * videos, depending on a mode flag kept in preferences. Callbacks from the camera view post
 * Messages to mHandler, which does all widget updates on the thread that built the activity. The
 * record button sends a tap to takePhoto or takeVideo, and both first check a stored save count
 * against a limit. A recording timer runs as a loop: BEGIN_RECORD stores the start time,
 * UPDATE_RECORD re-posts itself each second while isRecord is true, and END_RECORD stops it.
 * Supported picture and preview sizes are fetched after a delay into lists that the size popup
 * reads.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.finishshare.data.AllConstanceData;
import com.syvolin.finishshare.ui.FinishDealActivity;
import com.syvolin.finishshare.util.FileUtils;
import com.syvolin.finishshare.view.AppQuitDialog;
import com.syvolin.utils.DongmanUtil;
import com.syvolin.utils.LL;
import com.syvolin.utils.PermissionUtils;
import com.syvolin.utils.SharePreferenceUtil;
import com.sotao.mengmanxiangji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.wysaid.camera.CameraInstance;
import org.wysaid.myUtils.FileUtil;
import org.wysaid.myUtils.ImageUtil;
import org.wysaid.myUtils.MsgUtil;
import org.wysaid.nativePort.CGENativeLibrary;
import org.wysaid.view.CameraGLSurfaceView;
import org.wysaid.view.CameraRecordGLSurfaceView;

/**
 * Keeps camera state in the view and in CameraInstance. The fields here hold UI references, the
 * recording flags, the size lists and the chosen filter config and intensity, which are passed to
 * every photo capture.
 */
public class CameraVideoActivity extends BaseActivity {


    public static final String LOG_TAG = "wysaid";
    /**
     * Message codes handled by mHandler. GET_CAMERA_SURPPORT_SIZE (5) and
     * HAVE_DEAL_PICTURE_SUCCESS (6) are declared further down, and all seven values differ so each
     * one picks exactly one branch.
     */
    public static final int BEGIN_RECORD = 1;
    public static final int UPDATE_RECORD = 2;
    public static final int UPDATE_VIDEO_IMAGEVIEW = 4;
    public static final int OPEN_FINISH_ACTIVITY = 0;
    public static final int END_RECORD = 3;


    private RelativeLayout mRecordCameraButton;
    private RelativeLayout mHaveCameraVideoButton;
    private CameraRecordGLSurfaceView mCameraView;
    private TextView mRecordTextView;
    private Button mBackCameraVideoButton;
    private ImageView mHaveVideoImageView;
    private ImageView mHaveVideoPlayIconImageView;
    private LinearLayout mFilterCameraVideoButton;
    private RelativeLayout mCameraVideoLayout;
    private PopupWindow settingPopupWindow;


    private ImageView mSizeSizeImageView;
    private TextView takePhotoButton;
    private TextView takeCameraButton;

    private final int GET_CAMERA_SURPPORT_SIZE = 5;
    private final int HAVE_DEAL_PICTURE_SUCCESS = 6;

    private RelativeLayout mTopTitleLayout;
    /**
     * Start and end times in epoch milliseconds. Their difference, formatted by
     * convertLongTimeToStr, is what the record label shows.
     */
    public long current_start_time_ms = 0;
    public long current_end_time_ms = 0;
    /**
     * True from BEGIN_RECORD until END_RECORD. The timer loop, the back button and the gallery
     * button all check it.
     */
    private boolean isRecord = false;

    /**
     * The three size lists are null until the first GET_CAMERA_SURPPORT_SIZE message runs.
     * pictureSizeList and pictureSizeStringList share indexes, so a row position in the popup also
     * picks the matching Camera.Size.
     */
    private List<Camera.Size> pictureSizeList;
    private ArrayList<String> pictureSizeStringList;
    private List<Camera.Size> previewSizeList;
    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null whenever no
     * instance is live.
     */
    public static CameraVideoActivity mCurrentInstance;

    private SeekBar mSeekBar;


    public static CameraVideoActivity getInstance()
    {
        return CameraVideoActivity.mCurrentInstance;
    }

    private Button switchBtn;
    private Button flashBtn;

    /**
     * Set only when a recording starts. takeVideo's thumbnail callback later reads shortFileName
     * to build the thumbnail path.
     */
    private String shortFileName;
    private String recordFilename;

    /**
     * Built once when the class loads, from FileUtil.getPath(). Each successful recording start
     * passes it to FileUtil.saveTextContent together with the new recording path.
     */
    public static String lastVideoPathFileName =  FileUtil.getPath() + "/" + "lastVideoPath.txt";

    /**
     * Camera callbacks may run off the UI thread, so the toast is posted to the camera view and
     * shown from the UI thread.
     */
    private void showText(final String msg)
    {

        mCameraView.post(new Runnable()
        {
            @Override
            public void run()
            {
                MsgUtil.toastMsg(CameraVideoActivity.this, msg);
            }
        });
    }

    /**
     * Applies the picture size the user tapped in the size popup. It picks a matching preview size
     * for that picture size, presets recording and switches the camera to the pair, then restarts
     * the view. The popup is closed and its field nulled so the next open builds a new one.
     */
    private AdapterView.OnItemClickListener lvLis = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            Toast.makeText(CameraVideoActivity.this,"选择了" + pictureSizeStringList.get(position), Toast.LENGTH_SHORT).show();

            // calculatePerfectSizeForPreview chooses from previewSizeList. It needs the
            // GET_CAMERA_SURPPORT_SIZE handler to have filled that list first.
            Camera.Size previewSize = CameraInstance.getInstance().calculatePerfectSizeForPreview(pictureSizeList.get(position),previewSizeList);
            mCameraView.presetRecordingSize(pictureSizeList.get(position),previewSize);
            mCameraView.switchCameraSizeSize(pictureSizeList.get(position),previewSize);
            mCameraView.onResume();

            if(settingPopupWindow != null){
                settingPopupWindow.dismiss();
                settingPopupWindow = null;
            }

        }
    };

    /**
     * Replaces any existing popup with a new one listing the given size strings. Rows use lvLis,
     * so a tap applies that size.
     */
    private void showSettingPopupWindow(List<String> setting){
        if(settingPopupWindow != null){
            if(settingPopupWindow.isShowing()){
                settingPopupWindow.dismiss();
            }
            settingPopupWindow = null;
        }
        View layout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_camera_popupwindow, null);
        layout.setBackgroundColor(Color.parseColor("#ffa2a2"));
        // Fixed 500 by 500 pixel window. The anchor view passed here is only a constructor
        // argument; showAsDropDown below decides where it appears.
        settingPopupWindow = new PopupWindow(
                findViewById(R.id.take_photo_relativelayout), 500, 500);
        settingPopupWindow.setContentView(layout);

        ListView lv = (ListView)layout.findViewById(R.id.picture_size_settings);
        lv.setAdapter(new ArrayAdapter<String>(CameraVideoActivity.this,android.R.layout.simple_list_item_1,setting));
        lv.setOnItemClickListener(lvLis);

        // On PopupWindow, a background drawable plus focusable lets the popup close on an outside
        // touch or back press. The background is transparent so only the pink layout shows.
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        settingPopupWindow.setBackgroundDrawable(dw);
        settingPopupWindow.setFocusable(true);

        settingPopupWindow.showAsDropDown(mTopTitleLayout);
    }

    /**
     * Chooses whether a photo may be taken. Below PAI_MAN_HUA_MAX_COUNT the stored count goes up
     * by one and the capture runs. At or past the limit it still captures if
     * DongmanUtil.getComment is true, without counting. Otherwise it shows the rating dialog and
     * takes no photo.
     */
    private void takePhoto(){
        if (DongmanUtil.getPaiManHuaSaveCount(this) < DongmanUtil.PAI_MAN_HUA_MAX_COUNT){
            DongmanUtil.getPaiManHuaSaveCount(this);
            DongmanUtil.setPaiManHuaSaveCount(this, DongmanUtil.getPaiManHuaSaveCount(this) + 1);
            showText("拍照处理中...");
            // The current filter config and intensity go with the capture so the saved picture
            // matches the preview. The saved path is written to preferences before the bitmap is
            // saved, and the bitmap reaches the handler as HAVE_DEAL_PICTURE_SUCCESS.
            mCameraView.takePicture(new CameraGLSurfaceView.TakePictureCallback()
            {
                @Override
                public void takePictureOK(Bitmap bmp)
                {

                    if(bmp != null){
                        // This local name shadows the field of the same name. Photo files go under
                        // AllConstanceData.SavePath, not the video directory.
                        String shortFileName = FileUtils.generateFileName(FileUtils.PREFIX_VIDEO, "jpg");
                        String recordFilename = AllConstanceData.SavePath + File.separator + shortFileName;
                        SharePreferenceUtil.setDefaultCurrentCameraPhotoPath(CameraVideoActivity.this, recordFilename);
                        ImageUtil.saveBitmap(bmp, recordFilename);
                        Message msg = new Message();
                        msg.obj = bmp;
                        msg.what = HAVE_DEAL_PICTURE_SUCCESS;
                        mHandler.sendMessage(msg);

                    }else{
                        showText("拍照保存失败!");
                    }
                }
            }, null, mCurrentConfig, intensity, true);

        }else if(DongmanUtil.getComment(this)){
            showText("拍照处理中...");
            mCameraView.takePicture(new CameraGLSurfaceView.TakePictureCallback()
            {
                @Override
                public void takePictureOK(Bitmap bmp)
                {

                    if(bmp != null){
                        String shortFileName = FileUtils.generateFileName(FileUtils.PREFIX_VIDEO, "jpg");
                        String recordFilename = AllConstanceData.SavePath + File.separator + shortFileName;
                        SharePreferenceUtil.setDefaultCurrentCameraPhotoPath(CameraVideoActivity.this, recordFilename);
                        ImageUtil.saveBitmap(bmp, recordFilename);
                        Message msg = new Message();
                        msg.obj = bmp;
                        msg.what = HAVE_DEAL_PICTURE_SUCCESS;
                        mHandler.sendMessage(msg);

                    }else{
                        showText("拍照保存失败!");
                    }
                }
            }, null, mCurrentConfig, intensity, true);

        }else{
            showCommentDialog();
        }
    }

    private String mCurrentConfig;
    private float intensity = 1.0f;

    /**
     * Builds a two-button dialog and keeps it in the dialog field so that either button can close
     * it.
     */
    protected void showCommentDialog() {
        AppQuitDialog.Builder appQuitDialog = new AppQuitDialog.Builder(CameraVideoActivity.this);
        appQuitDialog.setTitle(getResources().getString(R.string.comment_title));
        appQuitDialog
                .setMessage(getResources().getString(R.string.comment_message));

        appQuitDialog.setBackButton(
                getResources().getString(R.string.comment_sure),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Stores the comment flag as 1 before opening the store page. Photos are
                        // then allowed past the limit even if the store cannot open.
                        DongmanUtil.setComment(CameraVideoActivity.this, 1);
                        dialog.dismiss();
                        dialog = null;
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dongman.camera"));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.no_market_installed,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        appQuitDialog.setConfirmButton(
                getResources().getString(R.string.comment_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The cancel button only closes the dialog and leaves the comment flag
                        // unchanged, so the dialog comes back on the next photo over the limit.
                        dialog.dismiss();
                        dialog = null;
                    }
                });
        dialog = appQuitDialog.createQuitDialog();
        dialog.show();
    }

    private Dialog dialog;

    /**
     * Shared by every filter button built in onCreate. Each button's tag holds its index as a
     * string, for example "3", which is parsed back here to pick the config.
     */
    private OnClickListener mFilterSwitchListener = new OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            String tag = (String) v.getTag();
            index = Integer.parseInt(tag);
            mCameraView.setFilterWithConfig(effectConfigs[index]);
            mCurrentConfig = effectConfigs[index];
            // Putting the slider back to 100 fires onProgressChanged if the value changes, which
            // sets intensity to 100 / 100 = 1.0, so a new filter starts at full strength.
            mSeekBar.setProgress(100);
        }
    };

    private int index = 0;
    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * creates the activity. Each code below maps to one UI update.
     */
    private Handler mHandler = new Handler()
    {

        public void handleMessage(android.os.Message msg)
        {

            if (msg.what == OPEN_FINISH_ACTIVITY)
            {
                // endRecording's callback sends this code. Only the toast is shown here.
                Toast.makeText(CameraVideoActivity.this, "录制成功，结束", Toast.LENGTH_SHORT).show();
            }
            else if (msg.what == UPDATE_RECORD)
            {
                // 1.拿到当前系统的毫秒数
                current_end_time_ms = System.currentTimeMillis();
                // 2.一个减法获得时长
                String durationTime = convertLongTimeToStr(current_end_time_ms
                        - current_start_time_ms);
                // 3.更新显示
                if (isRecord)
                {
                    // The delayed re-post is inside the isRecord check, so once END_RECORD clears
                    // the flag the next UPDATE_RECORD changes nothing and the loop ends. Example:
                    // started at T and handled at T+65000 ms, the label reads "01:05".
                    mRecordTextView.setText(durationTime);
                    // 4.再发一个1s的延迟消息
                    sendEmptyMessageDelayed(UPDATE_RECORD, 1000);
                }
            }
            else if (msg.what == BEGIN_RECORD)
            {
                // 1.保存现在系统的毫秒数
                current_start_time_ms = System.currentTimeMillis();

                // 2.记录正在录制
                isRecord = true;

                // 3.发送一个毫秒显示
                sendEmptyMessage(UPDATE_RECORD);

            }
            else if (msg.what == END_RECORD)
            {
                isRecord = false;
                // Clears the label at once. Any UPDATE_RECORD still queued sees isRecord false and
                // leaves it empty.
                mRecordTextView.setText("");

            }else if(msg.what == UPDATE_VIDEO_IMAGEVIEW){
                // Video thumbnail: the play icon is shown so the preview is marked as a video.
                mHaveVideoImageView.setImageBitmap((Bitmap)msg.obj);
                mHaveVideoPlayIconImageView.setVisibility(View.VISIBLE);
            }else if(msg.what == GET_CAMERA_SURPPORT_SIZE){
                // Fills the three size lists from CameraInstance after the camera has had time to
                // open. If the popup is open it is rebuilt, so after a camera switch it lists the
                // new camera's sizes.
                LL.l("======video======activity===init=====");
                pictureSizeStringList = CameraInstance.getInstance().getAllSupportedSizeListString();
                pictureSizeList = CameraInstance.getInstance().getAllSupportedPictureSize();
                previewSizeList = CameraInstance.getInstance().getAllSupportedPreviewSize();
                if (settingPopupWindow != null && settingPopupWindow.isShowing()) showSettingPopupWindow(pictureSizeStringList);
            }else if(msg.what == HAVE_DEAL_PICTURE_SUCCESS){
                // Photo result: the play icon is hidden to show the preview is a still image.
                mHaveVideoImageView.setImageBitmap((Bitmap)msg.obj);
                mHaveVideoPlayIconImageView.setVisibility(View.GONE);
                showText("拍照处理保存成功!");
            }
        }


    };



    /**
     * Connects every control to the camera view and the handler, restores the last video
     * thumbnail, builds the filter strip, and schedules the first size lookup one second later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        LL.title_black(this);
        LL.l("======onCreate=====");
        setContentView(R.layout.activity_camera_video);


        mRecordCameraButton = (RelativeLayout) findViewById(R.id.camera_recordBtn);
        mBackCameraVideoButton = (Button) findViewById(R.id.back_record_video);
        mHaveCameraVideoButton = (RelativeLayout) findViewById(R.id.haveVideoBtn);
        mHaveVideoImageView = (ImageView) findViewById(R.id.have_video_imageview);
        mHaveVideoPlayIconImageView = (ImageView) findViewById(R.id.play_icon);
        mFilterCameraVideoButton = (LinearLayout) findViewById(R.id.filterCameraVideoBtn);
        mCameraVideoLayout = (RelativeLayout) findViewById(R.id.filter_camera_video_layout);
        mCameraView = (CameraRecordGLSurfaceView) findViewById(R.id.myGLSurfaceView);

        mTopTitleLayout = (RelativeLayout) findViewById(R.id.top_record_video_layout);
        mSizeSizeImageView = (ImageView)findViewById(R.id.size_size);

        // These two labels set the capture mode: -1 for photo, 1 for video. The selected label
        // turns white and the other pink. The record button reads the mode back through
        // getIsCameraPicture.
        takePhotoButton = (TextView)findViewById(R.id.take_photo_bt);
        takeCameraButton = (TextView)findViewById(R.id.take_video_bt);

        takePhotoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DongmanUtil.setIsCameraPicture(CameraVideoActivity.this, -1);
                takePhotoButton.setTextColor(Color.parseColor("#ffffff"));
                takeCameraButton.setTextColor(Color.parseColor("#fb7c91"));
            }
        });
        takeCameraButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DongmanUtil.setIsCameraPicture(CameraVideoActivity.this, 1);
                takeCameraButton.setTextColor(Color.parseColor("#ffffff"));
                takePhotoButton.setTextColor(Color.parseColor("#fb7c91"));
            }
        });
        mSizeSizeImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // the size list is filled only after the camera has initialized
                if(pictureSizeStringList != null && pictureSizeStringList.size() > 0){
                    showSettingPopupWindow(pictureSizeStringList);
                }else{
                    Toast.makeText(CameraVideoActivity.this,"稍等，相机没有初始化完成.",Toast.LENGTH_SHORT).show();
                }

            }
        });
        // These settings are applied before the GL surface is created. With
        // setZOrderMediaOverlay(true) the preview surface sits above other surface views and below
        // the window's normal views, so the overlay controls stay visible.
        mCameraView.presetCameraForward(true);
        mCameraView.setZOrderOnTop(false);
        mCameraView.setZOrderMediaOverlay(true);
        mCameraView.setOnCreateCallback(new CameraGLSurfaceView.OnCreateCallback()
        {
            @Override
            public void createOver(boolean isSuccess)
            {
                if (isSuccess)
                    Log.i(LOG_TAG, "view create OK");
                else
                    Log.e(LOG_TAG, "view create failed!");
            }
        });
        mRecordTextView = (TextView) findViewById(R.id.record_textview);
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        // Shows the last saved video thumbnail. If there is no stored path, or the file fails to
        // decode, the play icon is hidden.
        String filePath = SharePreferenceUtil.getDefaultCurrentCameraVideoPath(CameraVideoActivity.this);
        if (filePath!= null){
            Bitmap bm = BitmapFactory.decodeFile(filePath);
            if (bm != null){
                mHaveVideoImageView.setImageBitmap(bm);
                mHaveVideoPlayIconImageView.setVisibility(View.VISIBLE);
            }else{
                mHaveVideoPlayIconImageView.setVisibility(View.GONE);
            }
        }else{
            mHaveVideoPlayIconImageView.setVisibility(View.GONE);
        }
        mBackCameraVideoButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Leaving is refused while isRecord is true, so a recording cannot be left running
                // behind a finished activity.
                if (!isRecord){
                    finish();
                }else {
                    Toast.makeText(CameraVideoActivity.this, "先结束录制才能退出！", Toast.LENGTH_SHORT).show();
                }
            }
        });
        mFilterCameraVideoButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Switches only between GONE and VISIBLE. Any other visibility state is left as it
                // is.
                if (mCameraVideoLayout.getVisibility() == View.GONE)
                {
                    mCameraVideoLayout.setVisibility(View.VISIBLE);
                }
                else if (mCameraVideoLayout.getVisibility() == View.VISIBLE)
                {
                    mCameraVideoLayout.setVisibility(View.GONE);

                }

            }
        });
        mHaveCameraVideoButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Opening the results screen needs recording to be stopped and storage read
                // permission granted. Either failure shows a toast instead.
                if (!isRecord) {
                    boolean havePermission = PermissionUtils.haveGetPermissionForRead(CameraVideoActivity.this,CameraVideoActivity.this,0,false);
                    if (havePermission) {
                        Intent intent = new Intent(CameraVideoActivity.this, FinishDealActivity.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(CameraVideoActivity.this, "没有获取【存储读出】权限，无法获取内容，请到【我的】授权", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(CameraVideoActivity.this, "先结束录制才能查看！", Toast.LENGTH_SHORT).show();
                }

            }
        });

        mRecordCameraButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A mode value of false from getIsCameraPicture takes a photo; any other value
                // starts or stops a video.
                if(!DongmanUtil.getIsCameraPicture(CameraVideoActivity.this)){
                    takePhoto();
                }else{
                    takeVideo();
                }
            }
        });

        LinearLayout menuLinearLayout = (LinearLayout) findViewById(R.id.menuLinearLayout);
        // Seven buttons fit across the screen, each narrowed by 3 px for spacing. For example, a
        // width of 1080 gives 1080 / 7 - 3 = 151 px per button. The loop uses effectBackground's
        // length, so effectTitle and effectConfigs are indexed with the same positions.
        final int screenWidth = DongmanUtil.getScreenWidth(this);
        int size = screenWidth / 7 - 3;
        for (int i = 0; i != effectBackground.length; i++)
        {
            RelativeLayout rl = new RelativeLayout(this);
            Button cton = new Button(this);
            cton.setOnClickListener(mFilterSwitchListener);

            cton.setLayoutParams(new RelativeLayout.LayoutParams(
                    size, size));
            // The index is stored as the tag so that mFilterSwitchListener can find the config
            // without keeping per-button state.
            cton.setTag("" + i);
            cton.setBackgroundResource(effectBackground[i]);
            rl.addView(cton);
            TextView tv = new TextView(this);
            tv.setLayoutParams(new LinearLayout.LayoutParams(
                    size, LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setTextSize(10f);
            tv.setTextColor(Color.BLACK);
            tv.setGravity(Gravity.CENTER);
            tv.setText(effectTitle[i]);
            tv.setBackgroundColor(Color.parseColor("#44ffffff"));

            rl.addView(tv);
            menuLinearLayout.addView(rl);
        }
        mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Maps progress to a filter strength, for example 50 becomes 0.5. The value is
                // also kept in intensity so photo captures use the same strength.
                intensity = progress / 100.0f;
                mCameraView.setFilterIntensity(intensity);
                // 根据progress 设置滤镜强度
            }
        });

        mCurrentInstance = this;


        switchBtn = (Button)findViewById(R.id.camera_video_switch);
        switchBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The flash button is shown only for the back camera. INVISIBLE keeps its space in
                // the layout. Sizes are fetched again after 3 seconds because the new camera
                // supports different sizes.
                mCameraView.switchCamera();
                if(mCameraView.isCameraBackForward())
                    flashBtn.setVisibility(View.VISIBLE);
                else
                    flashBtn.setVisibility(View.INVISIBLE);
                mHandler.sendEmptyMessageDelayed(GET_CAMERA_SURPPORT_SIZE,3000);
            }
        });

        flashBtn = (Button)findViewById(R.id.camera_video_flash);
        flashBtn.setOnClickListener(new OnClickListener()
        {
            // Each tap applies the current mode, then moves to the next one and wraps: AUTO, ON,
            // OFF, TORCH, then back to AUTO because 4 % 4 = 0. flashPics must keep the same order
            // and length as flashModes.
            int flashIndex = 0;
            String[] flashModes = {Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH};
            int[] flashPics = {R.drawable.ic_camera_top_bar_flash_auto_click, R.drawable.ic_camera_top_bar_flash_on_click, R.drawable.ic_camera_top_bar_flash_off_click, R.drawable.ic_camera_top_bar_flash_torch_click};

            @Override
            public void onClick(View v)
            {
                mCameraView.setFlashLightMode(flashModes[flashIndex]);
                flashBtn.setBackgroundResource(flashPics[flashIndex]);
                ++flashIndex;
                flashIndex %= flashModes.length;
            }
        });

        mCameraView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                {
                    Log.i(LOG_TAG, String.format("Tap to focus: %g, %g", event.getX(), event.getY()));
                    // Focus takes coordinates from 0 to 1 across the view. For example, a tap at x
                    // = 540 on a 1080-wide view gives 0.5.
                    final float x = event.getX() / mCameraView.getWidth();
                    final float y = event.getY() / mCameraView.getHeight();

                    mCameraView.focusAtPoint(x, y, new Camera.AutoFocusCallback()
                    {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera)
                        {
                            if (success)
                            {
                                Log.e(LOG_TAG, String.format("Focus OK, pos: %g, %g", x, y));
                            }
                            else
                            {
                                Log.e(LOG_TAG, String.format("Focus failed, pos: %g, %g", x, y));
                                // If a tap focus fails, the camera goes back to continuous video
                                // focus so the preview stays sharp.
                                mCameraView.cameraInstance().setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                            }
                        }
                    });
                }
                // Returning true consumes the touch so the view keeps getting the rest of the
                // gesture.
                return true;
            }
        });

        // Sets the first flash visibility from the camera chosen by presetCameraForward. Unlike a
        // switch, GONE is used here, which frees the button's space.
        if(mCameraView.isCameraBackForward())
        {
            flashBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            flashBtn.setVisibility(View.GONE);
        }

        // A one-second delay gives the camera time to open before the size lists are read. Until
        // this runs, the size button only shows a wait message.
        mHandler.sendEmptyMessageDelayed(GET_CAMERA_SURPPORT_SIZE,1000);
    }


    /**
     * Moves to the next native custom filter and wraps using cgeGetCustomFilterNum, so the first
     * click picks index 1. The filter is created and set inside queueEvent so the native calls run
     * on the GL thread.
     */
    public void customFilterClicked(View view)
    {
        ++customFilterIndex;
        customFilterIndex %= CGENativeLibrary.cgeGetCustomFilterNum();

        mCameraView.queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                long dstFilter = CGENativeLibrary.cgeCreateCustomNativeFilter(customFilterIndex, 1.0f);
                mCameraView.getRecorder().setNativeFilter(dstFilter);
            }
        });
    }

    /**
     * Written on the UI thread and read inside the queued GL runnable. The runnable uses whatever
     * value the field holds when it runs.
     */
    int customFilterIndex = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_camera_demo, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference so getInstance no longer returns this finished activity.
        mCurrentInstance = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LL.l("======onPause=====");
        // Stops the camera and releases the view's GL resources before pausing the surface.
        // Reopening is left to mCameraView.onResume in onResume.
        CameraInstance.getInstance().stopCamera();
        Log.i(LOG_TAG, "activity onPause...");
        mCameraView.release(null);
        mCameraView.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LL.l("======onResume=====");
        mCameraView.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The settings item is consumed and does nothing. Other items go to the superclass.
        if (id == R.id.action_settings)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    boolean isValid = true;

    /**
     * isValid acts as a guard against repeat taps. It is cleared when a start or stop begins and
     * set again only in the recorder callbacks, so taps while one is in progress are ignored. The
     * file name is made only when a recording starts.
     */
    private void takeVideo(){
        if(!isValid)
            return;

        isValid = false;

        // Start branch: the save count is checked like in takePhoto. Past PAI_DONGMAN_MAX_COUNT,
        // recording goes ahead only if adjustUserRules returns true. When neither allows it,
        // isValid is reset here because no callback will reset it.
        if(!mCameraView.isRecording()){
            shortFileName = FileUtils.generateFileName(FileUtils.PREFIX_VIDEO, "mp4");
            // The video file goes under FileUtil.getPath(), while the thumbnail below goes under
            // AllConstanceData.VideoPath.
            recordFilename = FileUtil.getPath() + File.separator + shortFileName;
            boolean isSuccess = false;
            if (DongmanUtil.getPaiDongmanSaveCount(this) < DongmanUtil.PAI_DONGMAN_MAX_COUNT)
            {
                DongmanUtil.getPaiDongmanSaveCount(this);
                DongmanUtil.setPaiDongmanSaveCount(this, DongmanUtil.getPaiDongmanSaveCount(this) + 1);
                isSuccess = true;
            }
            else
            {
                if (!adjustUserRules())
                {
                    isSuccess = false;
                }
                else
                {
                    isSuccess = true;
                }
            }
            if(!isSuccess){
                isValid = true;
                return;
            }
            mCameraView.takeShot(new CameraGLSurfaceView.TakePictureCallback() {
                @Override
                public void takePictureOK(Bitmap bmp) {
                    if(bmp != null)
                    {
                        // Thumbnail path uses the video file name without its extension. For
                        // example, "name.mp4" becomes "name", placed under
                        // AllConstanceData.VideoPath. The same path goes to preferences, which
                        // onCreate reads to restore the preview.
                        String recordFilename =  AllConstanceData.VideoPath + File.separator + shortFileName.substring(0,shortFileName.lastIndexOf("."));
                        SharePreferenceUtil.setDefaultCurrentCameraVideoPath(CameraVideoActivity.this,recordFilename);
                        saveCurrentBitmap(bmp, recordFilename);
                        Message msg = new Message();
                        msg.what = UPDATE_VIDEO_IMAGEVIEW;
                        msg.obj = bmp;
                        mHandler.sendMessage(msg);
                    }
                    else
                    {
                        showText("Take Shot failed!");
                    }
                }
            }, false);

            // isValid is reset only in this callback, after success or failure. A failure sends
            // END_RECORD so the timer label is cleared and isRecord stays false.
            mCameraView.startRecording(recordFilename, new CameraRecordGLSurfaceView.StartRecordingCallback() {
                @Override
                public void startRecordingOver(boolean success) {
                    if(success){
                        showText("开始录制...");
                        mHandler.sendEmptyMessage(BEGIN_RECORD);
                        FileUtil.saveTextContent(recordFilename,lastVideoPathFileName);
                    }else{
                        mHandler.sendEmptyMessage(END_RECORD);
                        showText("录制结束，失败了...");
                    }
                    isValid = true;
                }
            });
        }else{
            // Stop branch: END_RECORD is sent before endRecording so the timer and isRecord stop
            // at once. A tap is still blocked until endRecordingOK sets isValid.
            mHandler.sendEmptyMessage(END_RECORD);
            mCameraView.endRecording(new CameraRecordGLSurfaceView.EndRecordingCallback() {
                @Override
                public void endRecordingOK() {
                    isValid = true;
                    mHandler.sendEmptyMessage(OPEN_FINISH_ACTIVITY);
                }
            });
        }
    }

    /**
     * Click-listener form of the same start and stop flow. It keeps its own isValid, separate from
     * the activity's, but shares the activity's shortFileName and recordFilename fields and the
     * same handler codes.
     */
    class RecordListener implements OnClickListener
    {
        boolean isValid = true;
        public void onClick(View v)
        {


            if(!isValid)
                return;

            isValid = false;

            if(!mCameraView.isRecording()){
                shortFileName = FileUtils.generateFileName(FileUtils.PREFIX_VIDEO, "mp4");
                recordFilename = FileUtil.getPath() + File.separator + shortFileName;
                boolean isSuccess = false;
                // Same save-count gate as takeVideo. Past the limit the result of adjustUserRules
                // decides, and a refusal resets this listener's isValid before returning.
                if (DongmanUtil.getPaiDongmanSaveCount(CameraVideoActivity.this) < DongmanUtil.PAI_DONGMAN_MAX_COUNT)
                {
                    DongmanUtil.getPaiDongmanSaveCount(CameraVideoActivity.this);
                    DongmanUtil.setPaiDongmanSaveCount(CameraVideoActivity.this,
                            DongmanUtil.getPaiDongmanSaveCount(CameraVideoActivity.this) + 1);
                    isSuccess = true;
                }
                else
                {
                    if (!adjustUserRules())
                    {
                        isSuccess = false;
                    }
                    else
                    {
                        isSuccess = true;
                    }
                }
                if(!isSuccess){
                    isValid = true;
                    return;
                }
                mCameraView.takeShot(new CameraGLSurfaceView.TakePictureCallback() {
                    @Override
                    public void takePictureOK(Bitmap bmp) {
                        if(bmp != null)
                        {
                            // Strips the extension from the shared shortFileName to name the
                            // thumbnail under AllConstanceData.VideoPath.
                            String recordFilename =  AllConstanceData.VideoPath + File.separator + shortFileName.substring(0,shortFileName.lastIndexOf("."));
                            SharePreferenceUtil.setDefaultCurrentCameraVideoPath(CameraVideoActivity.this,recordFilename);
                            saveCurrentBitmap(bmp, recordFilename);
                            Message msg = new Message();
                            msg.what = UPDATE_VIDEO_IMAGEVIEW;
                            msg.obj = bmp;
                            mHandler.sendMessage(msg);
                        }
                        else
                        {
                            showText("Take Shot failed!");
                        }
                    }
                }, false);
                // Unblocks this listener only when the start callback runs, whether it succeeded
                // or failed.
                mCameraView.startRecording(recordFilename, new CameraRecordGLSurfaceView.StartRecordingCallback() {
                    @Override
                    public void startRecordingOver(boolean success) {
                        if(success){
                            showText("开始录制...");
                            mHandler.sendEmptyMessage(BEGIN_RECORD);
                            FileUtil.saveTextContent(recordFilename,lastVideoPathFileName);
                        }else{
                            mHandler.sendEmptyMessage(END_RECORD);
                            showText("录制结束，失败了...");
                        }
                        isValid = true;
                    }
                });
            }else{
                // Stops the timer first, then ends the recording. This listener is unblocked in
                // endRecordingOK.
                mHandler.sendEmptyMessage(END_RECORD);
                mCameraView.endRecording(new CameraRecordGLSurfaceView.EndRecordingCallback() {
                    @Override
                    public void endRecordingOK() {
                        isValid = true;
                        mHandler.sendEmptyMessage(OPEN_FINISH_ACTIVITY);
                    }
                });
            }
        }
    }



    /**
     * Splits milliseconds into whole hours, minutes and seconds, with any extra milliseconds
     * dropped, and pads each part to two digits. Hours appear only when non-zero. For example,
     * 3725000 gives 1 h, 125000 ms left, then 2 min and 5 s, so "01:02:05"; 65000 gives "01:05".
     */
    public static String convertLongTimeToStr(long timeMs)
    {

        // hours is a long, so the later hours * 1000 * 60 * 60 products use long arithmetic. The
        // literal 3600000 alone fits in an int.
        long hours = timeMs / (1000 * 60 * 60);
        long minutes = (timeMs - hours * 1000 * 60 * 60) / (1000 * 60);
        long seconds = (timeMs - hours * 1000 * 60 * 60 - minutes * 1000 * 60) / 1000;

        String timeStr = "";
        String hourStr = "";
        String minuteStr = "";
        String secondStr = "";

        if (hours < 10)
        {
            hourStr = "0" + hours;
        }
        else
        {
            hourStr = hours + "";
        }

        if (minutes < 10)
        {
            minuteStr = "0" + minutes;
        }
        else
        {
            minuteStr = minutes + "";
        }

        if (seconds < 10)
        {
            secondStr = "0" + seconds;
        }
        else
        {
            secondStr = seconds + "";
        }

        // Under an hour the format is mm:ss. From one hour up it is hh:mm:ss, and hours of 100 or
        // more show all their digits.
        if (hours > 0)
        {
            timeStr = hourStr + ":" + minuteStr + ":" + secondStr;
        }
        else
        {
            timeStr = minuteStr + ":" + secondStr;
        }

        return timeStr;
    }


}
