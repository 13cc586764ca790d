/*
 * Binds the user's own news rows into manage_user_news, which reuses the forum post view ids. Each
 * row shows the title tinted by "news_color" when present, the date from "news_sortrank" through
 * DateUtil.getYMD, the click count, and a review status derived from "news_arcrank". A fresh row
 * is inflated on every call and convertView is never reused.
 */
package com.velvalia.net.adapter;

import android.content.Context;
import android.graphics.Color;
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
 * 我的新闻：标题、日期、点击数、审核状态（news_arcrank "0" 正常，"-1" 待审，"-2" 退回）。
 * 行布局沿用“我的帖子”的 id。
 */
public class UserNewsBaseAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<HashMap<String, String>> newsList;

	public UserNewsBaseAdapter(Context context, ArrayList<HashMap<String, String>> newsList) {
		this.context = context;
		this.newsList = newsList;
	}

	@Override
	public int getCount() {
		return newsList.size();
	}

	@Override
	public Object getItem(int position) {
		return newsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.manage_user_news, null);
		HashMap<String, String> map = newsList.get(position);

		TextView tvTitle = (TextView) view.findViewById(R.id.tv_manage_forum_subject);
		tvTitle.setText(map.get("news_title"));
		String color = map.get("news_color");
		// When the color is blank or missing, the layout's default title color stays.
		if (color != null && !color.trim().equals("")) {
			tvTitle.setTextColor(Color.parseColor(color.trim()));
		}
		((TextView) view.findViewById(R.id.tv_manage_forum_date)).setText(DateUtil.getYMD(map.get("news_sortrank")));
		((TextView) view.findViewById(R.id.tv_manage_forum_replies)).setText("点击: " + map.get("news_click"));

		TextView tvStatus = (TextView) view.findViewById(R.id.tv_manage_forum_status);
		// "0" gives green 正常, "-1" gives red 待审 and "-2" gives black 退回. Any other value, or a
		// missing key, leaves the status text and color as inflated, which is safe here only
		// because the row is new each time.
		String arcrank = map.get("news_arcrank");
		if ("0".equals(arcrank)) {
			tvStatus.setText("正常");
			tvStatus.setTextColor(Color.parseColor("#83a11b"));
		} else if ("-1".equals(arcrank)) {
			tvStatus.setText("待审");
			tvStatus.setTextColor(Color.parseColor("#FF0033"));
		} else if ("-2".equals(arcrank)) {
			tvStatus.setText("退回");
			tvStatus.setTextColor(Color.BLACK);
		}
		return view;
	}
}
