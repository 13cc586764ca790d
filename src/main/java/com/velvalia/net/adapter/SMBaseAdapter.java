/*
 * Binds system message rows from string maps into list_item_sm: title from "sm_title", content
 * from "sm_content", and time from "sm_dateline" formatted by DateUtil.getYMDHM. Recycled rows are
 * reused, and all three texts are overwritten on each call, so no stale text carries over.
 */
package com.velvalia.net.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvalia.net.R;
import com.velvalia.net.utils.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 系统消息list适配器：标题、时间、内容。
 */
public class SMBaseAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<HashMap<String, String>> listSm;

	public SMBaseAdapter(Context context, ArrayList<HashMap<String, String>> listSm) {
		this.context = context;
		this.listSm = listSm;
	}

	@Override
	public int getCount() {
		return listSm.size();
	}

	@Override
	public Object getItem(int position) {
		return listSm.get(position);
	}

	/**
	 * The id is the position itself, so it changes whenever rows are inserted or removed before
	 * it.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_sm, null);
		}
		HashMap<String, String> sm = listSm.get(position);
		((TextView) convertView.findViewById(R.id.tv_sm_title)).setText(sm.get("sm_title"));
		((TextView) convertView.findViewById(R.id.tv_sm_time)).setText(DateUtil.getYMDHM(sm.get("sm_dateline")));
		((TextView) convertView.findViewById(R.id.tv_sm_content)).setText(sm.get("sm_content"));
		return convertView;
	}
}
