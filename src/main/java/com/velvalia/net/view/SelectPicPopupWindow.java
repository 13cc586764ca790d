/*
 * Bottom popup built from alert_dialog, in which both photo buttons report to the caller's
 * listener while cancel dismisses the window itself.
 */
package com.velvalia.net.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.velvalia.net.R;

/**
 * 底部弹出的“拍照 / 从相册选择 / 取消”。拍照与选择交给调用者的监听器，取消或点外面关闭。
 */
public class SelectPicPopupWindow extends PopupWindow {

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);
		// Both photo buttons share the caller's listener, which tells them apart by view id.
		view.findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(view);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		// Focusable so the popup takes key and touch focus; the background behind the content is
		// translucent black.
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}
}
