/*
 * Feeds a list of forum posts, each a map of strings, into list rows. The constructor stores the
 * list and a context, getCount reports the list size, and getView inflates a new row for each
 * position. It fills that row's title, title color and date from the map's "subject", "color" and
 * "date" keys.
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

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 主页的推荐论坛帖子列表adapter
 */
public class HomeForumAdapter extends BaseAdapter{
	/**
	 * Static, so each constructor call replaces the context that every instance of this adapter
	 * uses when inflating rows.
	 */
	public static Context context;
	//帖子列表
	ArrayList<HashMap<String, String>> forumList;
	public HomeForumAdapter(){
		
	}
	public HomeForumAdapter(Context context,
			ArrayList<HashMap<String, String>> forumList) {
		super();
		this.context = context;
		this.forumList = forumList;
	}

	@Override
	public int getCount() {
		return forumList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		HashMap<String, String> subject = forumList.get(position);
		//自定义view
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.list_item_home_forum, null);
		//标题
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_home_forum_title);
		tvTitle.setText(subject.get("subject"));
		//如果有颜色设置
		if (!subject.get("color").trim().equals("")) {
			tvTitle.setTextColor(Color.parseColor(subject.get("color").trim()));
		}
		else {
			tvTitle.setTextColor(Color.parseColor("#000000"));
		}
		//日期
		TextView tvDate = (TextView) view.findViewById(R.id.tv_home_forum_date);
		tvDate.setText(subject.get("date"));
		return view;
	}	
}
