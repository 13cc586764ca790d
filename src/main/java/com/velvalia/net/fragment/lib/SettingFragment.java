package com.velvalia.net.fragment.lib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvalia.net.R;

/**
 * 设置页: 布局 setting 的按钮用 android:onClick 调用 MainActivity 的 updateVersion, gotoVersion, exit, near 和 msg.
 */
public class SettingFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.setting, container, false);
	}
}
