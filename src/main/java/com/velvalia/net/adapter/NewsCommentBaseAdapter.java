/*
 * Turns a list of comment maps into rows showing username, date, note and a rank icon. getView
 * inflates a new row each time and reads the "username", "date", "note" and "rank" keys for its
 * position.
 */
package com.velvalia.net.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvalia.net.R;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 评论list适配器
 */
public class NewsCommentBaseAdapter extends BaseAdapter{
	private ArrayList<HashMap<String, String>> commentList;
	private Context context;
	
	public NewsCommentBaseAdapter() {
		
	}

	public NewsCommentBaseAdapter(Context context,
			ArrayList<HashMap<String, String>> commentList) {
		super();
		this.context = context;
		this.commentList = commentList;
	}

	@Override
	public int getCount() {
		return commentList.size();
	}
	@Override
	public Object getItem(int arg0) {
		return commentList.get(arg0);
	}
	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	@Override
	public View getView(int position, View arg1, ViewGroup arg2) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.news_comment_item, null);
		
		//用户名
		TextView tvName = (TextView) view.findViewById(R.id.tv_news_comment_username);
		tvName.setText(commentList.get(position).get("username"));
		
		//评论时间
		TextView tvDate = (TextView) view.findViewById(R.id.tv_news_comment_time);
		tvDate.setText(commentList.get(position).get("date"));
		
		//评论
		TextView tvNote = (TextView) view.findViewById(R.id.tv_news_comment_note);
		tvNote.setText(commentList.get(position).get("note"));
		
		//等级图标
		ImageView ivRank = (ImageView) view.findViewById(R.id.iv_news_comment_rank);
		String rank = commentList.get(position).get("rank");
		// Only the rank strings "50", "101" and "102" choose an icon; any other value leaves the
		// image as the layout defines it. Because equals is called on the map value, each map
		// needs a "rank" entry.
		if (rank.equals("50")) {
			ivRank.setImageResource(R.drawable.iv_rank_tongxunyuan);
		}
		else if (rank.equals("101")) {
			ivRank.setImageResource(R.drawable.iv_rank_jinpai);
		}
		else if (rank.equals("102")) {
			ivRank.setImageResource(R.drawable.iv_rank_huangguan);
		}
		return view;
	}
	
	

}
