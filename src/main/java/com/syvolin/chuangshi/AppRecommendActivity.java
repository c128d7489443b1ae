/*
 * Shows a recommendation screen where each of two images opens a store details page through a
 * market: URI, and a back button closes the screen. All three listeners are attached in onCreate
 * after setContentView, because findViewById only finds views in the layout that was just
 * inflated.
 */
package com.syvolin.chuangshi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.syvolin.utils.LL;
import com.sotao.mengmanxiangji.R;

public class AppRecommendActivity extends Activity {

	private Button backSoftButton;
	private ImageView shuiyinwangImageView,KuaiquImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		LL.title_black(this);
		setContentView(R.layout.activity_app_recommend);
		
		backSoftButton = (Button) findViewById(R.id.back_soft);
		shuiyinwangImageView = (ImageView) findViewById(R.id.image_title);
		KuaiquImageView = (ImageView) findViewById(R.id.kuaiqu_title);
		

		
		shuiyinwangImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// startActivity throws ActivityNotFoundException when no installed app handles the
				// market: scheme, so the catch shows a short toast instead of letting the screen
				// crash.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.syvolin.moutianshuiyinwang"));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(AppRecommendActivity.this.getApplicationContext(),
							R.string.no_market_installed,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		
		KuaiquImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					// Same flow as the first image: only the package id in the URI differs, and a
					// missing store app shows the same toast.
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.nillu.kuaiqu.ui"));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(AppRecommendActivity.this.getApplicationContext(),
							R.string.no_market_installed,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		
		backSoftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// finish closes this screen and returns to whichever activity started it.
				finish();
			}
		});
	}
}
