/*
 * Turns a list of forum post maps into list rows that show subject, category in 【】 brackets,
 * author, reply count and a marker icon. Each row looks up its map by position and reads it by
 * string key. The ListView hands back a recycled convertView, so each row's fields are set again
 * on every call.
 */
package com.velvalia.net.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvalia.net.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ForumColumnAdapter extends BaseAdapter {

	/**
	 * Static, so every instance inflates with the context of the most recently built adapter.
	 */
	public static Context context;

	private TextView tvSubject;
	private TextView tvDate;
	private ImageView ivIcon;

	ArrayList<HashMap<String, String>> forumList;

	public ForumColumnAdapter(Context context, ArrayList<HashMap<String, String>> forumList) {
		ForumColumnAdapter.context = context;
		this.forumList = forumList;
	}

	public int getCount() {
		// 返回帖子列表的长度
		return forumList.size();
	}

	/**
	 * Returns the position itself rather than the post map; row data has to be read from
	 * forumList.
	 */
	public Object getItem(int item) {
		return item;
	}

	public long getItemId(int id) {
		return id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, String> forum = null;
		// 装载List_item面板布局
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.forum_column_list_item, null);
		}

		forum = forumList.get(position);

		/* 获取view对象中的TextView */
		tvSubject = (TextView) convertView.findViewById(R.id.tv_forum_column_subject);

		/* 将数据源中的数据内容显示到view上 */
		tvSubject.setText(forum.get("subject"));

		// A non-blank color string such as "#FF0000" is trimmed and parsed. A blank one resets to
		// black, so a recycled row does not keep the previous post's color.
		if (!forum.get("color").trim().equals("")) {
			tvSubject.setTextColor(Color.parseColor(forum.get("color").trim()));
		} else {
			tvSubject.setTextColor(Color.parseColor("#000000"));
		}

		ivIcon = (ImageView) convertView.findViewById(R.id.iv_forum_column_icon);
		// "0" hides the icon, and "1" to "3" show the matching icon drawable.
		if (forum.get("digest").equals("0")) {
			ivIcon.setVisibility(View.GONE);
		} else if (forum.get("digest").equals("1")) {
			ivIcon.setVisibility(View.VISIBLE);
			ivIcon.setImageResource(R.drawable.iv_forum_icon_1);
		} else if (forum.get("digest").equals("2")) {
			ivIcon.setVisibility(View.VISIBLE);
			ivIcon.setImageResource(R.drawable.iv_forum_icon_2);
		} else if (forum.get("digest").equals("3")) {
			ivIcon.setVisibility(View.VISIBLE);
			ivIcon.setImageResource(R.drawable.iv_forum_icon_3);
		}

		TextView tvType = (TextView) convertView.findViewById(R.id.tv_forum_column_type);
		// Wraps the category name in full-width brackets, so "X" is shown as "【X】".
		tvType.setText("【" + forum.get("fname") + "】");

		TextView tvAuthor = (TextView) convertView.findViewById(R.id.tv_forum_column_author);
		tvAuthor.setText("作者: " + forum.get("author"));

		TextView tvReply = (TextView) convertView.findViewById(R.id.tv_forum_column_reply);
		tvReply.setText("跟帖: " + forum.get("reply"));

		return convertView;
	}

}
