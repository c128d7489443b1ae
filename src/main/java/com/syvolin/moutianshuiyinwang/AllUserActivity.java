/*
 * Shows the screen that the main menu's no_register button opens, inflating only its layout.
 */
package com.syvolin.moutianshuiyinwang;

import android.app.Activity;
import android.os.Bundle;

import com.syvolin.R;

public class AllUserActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_user);
	}
}
