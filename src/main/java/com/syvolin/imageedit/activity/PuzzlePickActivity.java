/*
 * Hosts an AlbumFragment in the container of the pick layout, reading a Configure from the intent
 * extra "configure". On API levels above 21 it also tints the status bar with that Configure's
 * colour. The Configure is kept in a field that callers can read or replace through the getter and
 * setter.
 */
package com.syvolin.imageedit.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.syvolin.imageedit.R;
import com.xiaopo.flying.poiphoto.Configure;
import com.xiaopo.flying.poiphoto.ui.AlbumFragment;

public class PuzzlePickActivity extends AppCompatActivity {
    private Configure mConfigure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poiphoto_activity_pick);
        mConfigure = getIntent().getParcelableExtra("configure");
        if (Build.VERSION.SDK_INT > 21) {
            changeStatusBar(mConfigure.getStatusBarColor());
        }
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, new AlbumFragment())
                .commit();
    }

    @TargetApi(21)
    private void changeStatusBar(int statusBarColor) {
        getWindow().setStatusBarColor(statusBarColor);
    }

    public void setConfigure(Configure configure) {
        mConfigure = configure;
    }

    public Configure getConfigure() {
        return mConfigure;
    }
}
