/*
 * Shows the VIP screen that the main menu opens for group 9 users, inflating only its layout.
 */
package com.syvolin.moutianshuiyinwang;

import android.app.Activity;
import android.os.Bundle;

import com.syvolin.R;

public class PutongVipActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_putong_vip);
	}
}
