/*
 * Turns a video into a filtered copy. The path comes from the camera's last-recording file at
 * start or from a system video picker, a filter button only records its config string, and
 * generate runs the native FFmpeg filter on a worker thread. The worker makes a thumbnail on
 * success and posts the outcome to mHandler, which toasts on the main thread. Free generations are
 * counted in DongmanUtil before adjustUserRules takes over.
 */
package com.syvolin.chuangshi;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.finishshare.data.AllConstanceData;
import com.syvolin.finishshare.util.FileUtils;
import com.syvolin.utils.DongmanUtil;
import com.syvolin.utils.LL;
import com.sotao.mengmanxiangji.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.wysaid.nativePort.CGEFFmpegNativeLibrary;

//视频漫画
public class VideoDealActivity extends BaseActivity {

    public static final int SELECT_VIDEO_CODE = 2;
    /**
     * The what of the message the worker sends when generation ends.
     */
    private final int GENERATE_VIDEO_OVER = 1;

    private TextView mVideoPathTextView;
    private String mVideoPath;
    /**
     * Stays empty until a filter button is tapped; generating before that passes the empty string
     * unchanged.
     */
    private String mCurrentConfig = "";

    private OnClickListener mFilterSwitchListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag holds the filter's index, as in CameraVideoActivity.
            mCurrentConfig = effectConfigs[Integer.parseInt((String) v.getTag())];
        }
    };

    // The video is generated off the UI thread; the result comes back here.
    private Handler mHandler = new Handler()
    {
        // arg1 is 1 for success and 0 for failure; obj holds the output path shown in the success
        // toast.
        public void handleMessage(Message msg)
        {
            if (msg.what == GENERATE_VIDEO_OVER) {
                if (msg.arg1 == 1) {
                    Toast.makeText(VideoDealActivity.this, getString(R.string.cartoon_generate_success, msg.obj), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(VideoDealActivity.this, R.string.cartoon_generate_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LL.title_black(this);
        setContentView(R.layout.activity_video_deal);

        mVideoPathTextView = (TextView) findViewById(R.id.video_deal_path);
        // The camera writes the path of each recording that starts to lastVideoPathFileName.
        String lastPath = readLastVideoPath();
        // Used only if the file still exists, so a deleted recording leaves no path set.
        if (lastPath != null && new File(lastPath).exists()) {
            mVideoPath = lastPath;
            mVideoPathTextView.setText(mVideoPath);
        }

        findViewById(R.id.back_video_deal).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.video_select_bt).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any app that offers video content may answer; its uri is turned into a path in
                // onActivityResult.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/*");
                startActivityForResult(intent, SELECT_VIDEO_CODE);
            }
        });
        findViewById(R.id.video_generate_bt).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                generateVideo();
            }
        });

        addFilterButtons((LinearLayout) findViewById(R.id.menuLinearLayout), mFilterSwitchListener);
    }

    private String readLastVideoPath()
    {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(CameraVideoActivity.lastVideoPathFileName));
            // Only the first line of the file is read as the path.
            String path = reader.readLine();
            reader.close();
            return path;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The first SHIPIN_DONGMAN_HUA_MAX_COUNT videos are free and raise the count; after that
     * adjustUserRules decides, with its own toast when it refuses.
     */
    private void generateVideo()
    {
        if (mVideoPath == null) {
            Toast.makeText(this, R.string.cartoon_no_video, Toast.LENGTH_SHORT).show();
            return;
        }
        if (DongmanUtil.getShipinDongmanHuaSaveCount(this) < DongmanUtil.SHIPIN_DONGMAN_HUA_MAX_COUNT) {
            DongmanUtil.setShipinDongmanHuaSaveCount(this, DongmanUtil.getShipinDongmanHuaSaveCount(this) + 1);
        } else if (!adjustUserRules()) {
            return;
        }
        // Output path, input and config are copied into finals at tap time, so the worker uses
        // these even if the user changes the video or filter meanwhile.
        final String shortFileName = FileUtils.generateFileName(FileUtils.PREFIX_VIDEO, "mp4");
        final String outputPath = AllConstanceData.SavePath + File.separator + shortFileName;
        final String inputPath = mVideoPath;
        final String config = mCurrentConfig;
        Toast.makeText(this, R.string.cartoon_generating, Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks only this worker thread until the native call ends, keeping the UI thread
                // free.
                boolean success = CGEFFmpegNativeLibrary.generateVideoWithFilter(outputPath, inputPath, config, 1.0f, null, 0, 0f, false);
                if (success) {
                    // The thumbnail is made only for a video that was generated.
                    saveFinishVideoThumbnail(outputPath, shortFileName);
                }
                // The worker touches no views; it hands the result to the main thread through the
                // handler.
                mHandler.sendMessage(mHandler.obtainMessage(GENERATE_VIDEO_OVER, success ? 1 : 0, 0, outputPath));
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == SELECT_VIDEO_CODE && data.getData() != null) {
            Uri uri = data.getData();
            // A file uri's path is the file itself; a content uri's path is replaced below by its
            // DATA column when the query finds a row.
            mVideoPath = uri.getPath();
            // A content uri from the gallery names the file in its DATA column.
            if ("content".equals(uri.getScheme())) {
                Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
                if (cursor != null) {
                    // With no row, the uri's own path is kept.
                    if (cursor.moveToFirst()) {
                        mVideoPath = cursor.getString(0);
                    }
                    cursor.close();
                }
            }
            mVideoPathTextView.setText(mVideoPath);
        }
    }
}
