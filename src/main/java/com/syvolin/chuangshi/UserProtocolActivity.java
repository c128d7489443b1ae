package com.syvolin.chuangshi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.syvolin.utils.LL;
import com.sotao.mengmanxiangji.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class UserProtocolActivity extends Activity {
    WebView mInfo;
    Button mBackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LL.title_white(this);
        setContentView(R.layout.activity_potocol);
        mInfo = (WebView) findViewById(R.id.web_info);
        mBackButton = (Button) findViewById(com.syvolin.finishshare.R.id.returnback);
        mBackButton.setVisibility(View.VISIBLE);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserProtocolActivity.this.finish();
            }
        });
        readHtmlFormAssets();
    }

    // Loads the user agreement page from the web rather than from assets.
    private void readHtmlFormAssets() {
        WebSettings webSettings = mInfo.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        mInfo.loadUrl("https://company-site.example/mmcamera_user.html");
    }

    /**
     * Returns the asset text with line breaks removed, since readLine strips them. On any error it
     * returns whatever was read so far, possibly an empty string. The reader is closed once the
     * whole file is read.
     */
    public String getFromAssets(String fileName) {
        String Result = "";
        try {
            InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(fileName));

            BufferedReader bufReader = new BufferedReader(inputReader);

            String line = "";

            while ((line = bufReader.readLine()) != null) {
                Result += line;
            }
            bufReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result;
    }


}
