/*
 * Shows the privacy policy page in the WebView of the shared protocol layout; the back button only
 * closes this screen.
 */
package com.syvolin.chuangshi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.syvolin.utils.LL;
import com.sotao.mengmanxiangji.R;

/**
 * The privacy policy page, like UserProtocolActivity with the privacy URL.
 */
public class AboutPrivacyActivity extends Activity {
    WebView mInfo;
    Button mBackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LL.title_white(this);
        setContentView(R.layout.activity_potocol);
        mInfo = (WebView) findViewById(R.id.web_info);
        mBackButton = (Button) findViewById(R.id.returnback);
        // Shown explicitly, whatever visibility the shared layout gives this button.
        mBackButton.setVisibility(View.VISIBLE);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutPrivacyActivity.this.finish();
            }
        });
        // The page is loaded once, when the screen is created, not again on resume.
        mInfo.loadUrl("https://company-site.example/mmcamera_privacy.html");
    }
}
