/*
 * Builds a dialog in code from Builder settings: a vertical white panel with optional title and
 * message texts and a row of buttons. Each button calls its DialogInterface listener with the
 * dialog and BUTTON_NEGATIVE or BUTTON_POSITIVE. create, createQuitDialog and create_buy_method
 * all end in the same build step.
 */
package com.syvolin.finishshare.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's small message dialog: a title, a message, the back button and, when one is set, the
 * confirm button. create_buy_method() offers the pay methods.
 */
public class AppQuitDialog extends Dialog {

	public AppQuitDialog(Context context) {
		super(context);
	}

	/**
	 * Setters return the builder, so calls can be chained before a create method.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String backButtonText;
		private String confirmButtonText;
		private DialogInterface.OnClickListener backButtonListener;
		private DialogInterface.OnClickListener confirmButtonListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setBackButton(String text, DialogInterface.OnClickListener listener) {
			this.backButtonText = text;
			this.backButtonListener = listener;
			return this;
		}

		public Builder setConfirmButton(String text, DialogInterface.OnClickListener listener) {
			this.confirmButtonText = text;
			this.confirmButtonListener = listener;
			return this;
		}

		public AppQuitDialog create() {
			return build();
		}

		public AppQuitDialog createQuitDialog() {
			return build();
		}

		/** The pay methods; the back button pays with WeChat. */
		public AppQuitDialog create_buy_method() {
			title = "选择支付方式";
			if (backButtonText == null || backButtonText.length() == 0) {
				backButtonText = "微信支付";
			}
			return build();
		}

		private AppQuitDialog build() {
			final AppQuitDialog dialog = new AppQuitDialog(context);
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			// These paddings are in pixels, so they look smaller on denser screens.
			layout.setPadding(40, 30, 40, 30);
			layout.setBackgroundColor(Color.WHITE);
			addText(layout, title, 20);
			addText(layout, message, 16);
			LinearLayout buttons = new LinearLayout(context);
			layout.addView(buttons);
			// Back comes first in the row, so with both buttons set it sits on the left.
			addButton(dialog, buttons, backButtonText, backButtonListener, DialogInterface.BUTTON_NEGATIVE);
			if (confirmButtonText != null) {
				addButton(dialog, buttons, confirmButtonText, confirmButtonListener, DialogInterface.BUTTON_POSITIVE);
			}
			dialog.setContentView(layout);
			return dialog;
		}

		private void addText(LinearLayout layout, String text, int size) {
			if (text != null) {
				TextView tv = new TextView(context);
				tv.setText(text);
				// setTextSize(int) counts in sp: 20 for the title, 16 for the message.
				tv.setTextSize(size);
				tv.setTextColor(Color.BLACK);
				tv.setPadding(0, 10, 0, 10);
				layout.addView(tv);
			}
		}

		private void addButton(final AppQuitDialog dialog, LinearLayout buttons, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = new Button(context);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Buttons never dismiss the dialog themselves; the listener must call dismiss
					// if it should close.
					if (listener != null) {
						listener.onClick(dialog, which);
					}
				}
			});
			// Zero width with weight 1 splits the row evenly: two buttons get half each.
			buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
	}
}
