/*
 * Shows the user's own quotation entries, one map per row, in a row inflated fresh on each call.
 * It copies the "bj_" fields into text views and formats the date and the review status.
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
 * 我的报价适配器
 */
public class UserBaojiaBaseAdapter extends BaseAdapter{
	private ArrayList<HashMap<String, String>> listBaojia;
	private Context context;

	public UserBaojiaBaseAdapter() {
	}
	
	public UserBaojiaBaseAdapter(Context context,
			ArrayList<HashMap<String, String>> listBaojia) {
		super();
		this.context = context;
		this.listBaojia = listBaojia;
	}

	@Override
	public int getCount() {
		// The row count follows the list size, and getView reads the map at the same position.
		return listBaojia.size();
	}

	@Override
	public Object getItem(int arg0) {
		return listBaojia.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		// The incoming view parameter is overwritten, so recycled rows are never reused and no
		// stale values carry over between rows.
		LayoutInflater inflater = LayoutInflater.from(context);
		//对应的view
		view = inflater.inflate(R.layout.manage_user_baojia, null);
		
		//品种
		TextView tvPinzhong = (TextView) view.findViewById(R.id.tv_manage_baojia_pizhong);
		tvPinzhong.setText(listBaojia.get(position).get("bj_pz"));
		
		//价格
		TextView tvPrice = (TextView) view.findViewById(R.id.tv_manage_baojia_price);
		tvPrice.setText(listBaojia.get(position).get("bj_jg"));
		
		//品提示
		TextView tvPts = (TextView) view.findViewById(R.id.tv_manage_baojia_pts);
		tvPts.setText(listBaojia.get(position).get("bj_jd"));
		
		//供应图片
		TextView tvPic = (TextView) view.findViewById(R.id.tv_manage_baojia_tu);
		// bj_tu is shown as plain text in a TextView, not loaded as an image.
		tvPic.setText(listBaojia.get(position).get("bj_tu"));
		
		//产品行情
		TextView tvMsg = (TextView) view.findViewById(R.id.tv_manage_baojia_msg);
		tvMsg.setText(listBaojia.get(position).get("bj_product_hangqing"));
		
		//时间
		TextView tvDate = (TextView) view.findViewById(R.id.tv_manage_baojia_date);
		String baojiadate = listBaojia.get(position).get("bj_dtime");
		// A null or blank bj_dtime leaves the date view as laid out, instead of passing it to
		// DateUtil.getYMD.
		if (baojiadate!=null&&!baojiadate.trim().equals("")) {
			tvDate.setText(DateUtil.getYMD(baojiadate));
		}
		
		//是否正常*
		TextView tvIscheck = (TextView) view.findViewById(R.id.tv_manage_baojia_ischeck);
		// A status of "0" shows "待审" in #FF0033. Any other non-null value shows "正常" in #83a11b. A
		// missing key leaves the view as laid out.
		String ischeck = listBaojia.get(position).get("bj_ischeck");
		if (ischeck != null) {
			if (ischeck.equals("0")) {
				tvIscheck.setText("待审");
				tvIscheck.setTextColor(Color.parseColor("#FF0033"));
			}
			else {
				tvIscheck.setText("正常");
				tvIscheck.setTextColor(Color.parseColor("#83a11b"));
			}
		}
		
		//默认*
		TextView tvType = (TextView) view.findViewById(R.id.tv_manage_baojia_type);
		// The type and click-count fields are copied unchanged from the map; a missing key passes
		// null to setText.
		tvType.setText(listBaojia.get(position).get("bj_product_type"));
		
		//点击量
		TextView tvClick = (TextView) view.findViewById(R.id.tv_manage_baojia_click);
		tvClick.setText(listBaojia.get(position).get("bj_click_num"));
		
		return view;
	}

	
}
