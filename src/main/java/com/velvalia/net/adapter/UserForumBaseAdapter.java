/*
 * Turns each forum-post map in a caller-supplied list into a freshly inflated row showing subject,
 * date, reply count, a status label and a column name. The adapter keeps the list reference it was
 * given, so changes the caller makes to that list appear the next time the list view asks for
 * rows. getView reads fixed string keys from each map and turns coded values (display order, type
 * id) into fixed labels and colours.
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

public class UserForumBaseAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<HashMap<String, String>> forumList;
	
	/**
	 * Leaves context and forumList null, and getCount and getView both dereference them, so only
	 * the two-argument constructor gives an adapter that can be attached to a list.
	 */
	public UserForumBaseAdapter(){
		
	}
	
	public UserForumBaseAdapter(Context context, ArrayList<HashMap<String, String>> forumList){
		this.context = context;
		this.forumList = forumList;
	}
	
	@Override
	public int getCount() {
		return this.forumList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.forumList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused; with a null parent,
		// the layout root's layout params are not applied.
		View view = LayoutInflater.from(context).inflate(R.layout.manage_user_forum, null);
		
		HashMap<String, String> map = forumList.get(position);
		
		TextView tvSubject = (TextView)view.findViewById(R.id.tv_manage_forum_subject);
		TextView tvDate = (TextView)view.findViewById(R.id.tv_manage_forum_date);
		TextView tvReplies = (TextView)view.findViewById(R.id.tv_manage_forum_replies);
		TextView tvColumn = (TextView)view.findViewById(R.id.tv_manage_forum_column);
		TextView tvStatus = (TextView)view.findViewById(R.id.tv_manage_forum_status);
		
		String displayorder = map.get("forum_displayorder");
		// Display orders "0", "-1" and "-2" each get their own label and colour; any other
		// non-null value, such as "3", falls to the last branch. A missing key leaves the status
		// view as the layout defines it.
		if(displayorder != null){
			if(displayorder.equals("0")){
				tvStatus.setText("正常");
				tvStatus.setTextColor(Color.parseColor("#83a11b"));
			}else if(displayorder.equals("-1")){
				tvStatus.setText("待审");
				tvStatus.setTextColor(Color.parseColor("#FF0033"));
			}else if(displayorder.equals("-2")){
				tvStatus.setText("退回");
				tvStatus.setTextColor(Color.parseColor("#000000"));
			}else {
				tvStatus.setText("置顶");
				tvStatus.setTextColor(Color.parseColor("#dab009"));
			}
		}
		
		tvSubject.setText(map.get("forum_subject"));
		
		String color = map.get("forum_color");
		// A missing or blank colour keeps the layout's subject colour; a non-blank value must be a
		// form Color.parseColor accepts, like "#83a11b", or it throws IllegalArgumentException.
		if(color != null && !color.trim().equals("")){
			tvSubject.setTextColor(Color.parseColor(color.trim()));
		}
		
		String date = map.get("forum_dateline");
		if(date != null){
			tvDate.setText(DateUtil.getYMD(date));
		}
		
		// A missing reply count shows as the text null, because string concatenation converts a
		// null reference that way.
		tvReplies.setText("跟帖: " + map.get("forum_replies"));
		
		String typeid = map.get("forum_typeid");
		String typename = "";
		// Only these sixteen ids get a name; any other id, or a missing key, leaves typename
		// empty.
		if(typeid != null){
			if(typeid.equals("34")){
				typename = "产地风采";
			}else if(typeid.equals("58")){
				typename = "农业创业";
			}else if(typeid.equals("19")){
				typename = "绿果村委会";
			}else if(typeid.equals("73")){
				typename = "代办天地";
			}else if(typeid.equals("45")){
				typename = "农业合作社";
			}else if(typeid.equals("78")){
				typename = "粮油/饲料";
			}else if(typeid.equals("77")){
				typename = "蔬菜";
			}else if(typeid.equals("80")){
				typename = "水产渔业";
			}else if(typeid.equals("76")){
				typename = "水果";
			}else if(typeid.equals("62")){
				typename = "绿果通讯员";
			}else if(typeid.equals("164")){
				typename = "违规信息";
			}else if(typeid.equals("79")){
				typename = "畜牧";
			}else if(typeid.equals("69")){
				typename = "意见与反馈";
			}else if(typeid.equals("82")){
				typename = "种子种苗";
			}else if(typeid.equals("118")){
				typename = "种植论坛";
			}else if(typeid.equals("42")){
				typename = "绿果杂谈";
			}
		}
		// Brackets are added only around a found name, so an unknown id yields an empty column
		// rather than empty brackets.
		if(!typename.equals("")){
			typename = "【"+typename+"】";
		}
		tvColumn.setText(typename);
		// INVISIBLE hides the column text but keeps its space in the row layout.
		tvColumn.setVisibility(View.INVISIBLE);
		return view;
	}

	
}
