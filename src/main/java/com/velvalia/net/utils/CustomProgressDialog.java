/*
 * Loading dialog with a frame animation and one message line. createDialog applies the
 * CustomProgressDialog style and layout, and setMessage returns the dialog so calls can be
 * chained.
 */
package com.velvalia.net.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvalia.net.R;

/**
 * 等待对话框：居中的转圈动画和一行提示文字。
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.customprogressdialog);
		return dialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The frame animation is started here, once the window has focus and its views are
		// attached, rather than at creation. It is started again on every focus change.
		ImageView iv = (ImageView) findViewById(R.id.loadingImageView);
		((AnimationDrawable) iv.getBackground()).start();
	}

	/**
	 * Needs setContentView to have run first, as createDialog does, or findViewById finds no view.
	 */
	public CustomProgressDialog setMessage(String msg) {
		((TextView) findViewById(R.id.id_tv_loadingmsg)).setText(msg);
		return this;
	}
}
