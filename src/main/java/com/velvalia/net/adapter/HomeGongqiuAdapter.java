/*
 * Binds supply-and-demand grid cells from a list of string maps. Each cell shows the "title" text,
 * colored by the "color" entry or black when that is blank, and an image from "litpic". The image
 * comes from the "gongqiu" disk cache when ImageCacheUtil finds it. Otherwise it comes from
 * AsyncImageLoader, and a finished download is saved to disk and put into whichever ImageView in
 * the grid still carries that URL as its tag.
 */
package com.velvalia.net.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvalia.net.R;
import com.velvalia.net.utils.AsyncImageLoader;
import com.velvalia.net.utils.ImageCacheUtil;
import com.velvalia.net.view.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 首页供求格子：图片（litpic）和标题（title，color 非空时着色）。
 */
public class HomeGongqiuAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<HashMap<String, String>> gongqiuList;
	/**
	 * The grid is searched by tag in the download callback, so a late image lands in the cell that
	 * shows that URL now, not in a recycled one.
	 */
	private MyGridView gridView;
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	private ImageCacheUtil cacheUtil;

	public HomeGongqiuAdapter(Context context, ArrayList<HashMap<String, String>> gongqiuList, MyGridView gridView) {
		this.context = context;
		this.gongqiuList = gongqiuList;
		this.gridView = gridView;
		this.cacheUtil = new ImageCacheUtil(context);
	}

	@Override
	public int getCount() {
		return gongqiuList.size();
	}

	@Override
	public Object getItem(int position) {
		return gongqiuList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.grid_item_home_gongqiu, null);
		}
		HashMap<String, String> map = gongqiuList.get(position);
		TextView tv = (TextView) convertView.findViewById(R.id.tv_home_gongqiu);
		tv.setText(map.get("title"));
		String color = map.get("color");
		tv.setTextColor(color.trim().equals("") ? Color.BLACK : Color.parseColor(color.trim()));

		ImageView iv = (ImageView) convertView.findViewById(R.id.iv_home_gongqiu);
		String url = map.get("litpic");
		// The tag is set before loading starts. A recycled cell gets the new URL as its tag and
		// stops matching callbacks for the old one.
		iv.setTag(url);
		// The placeholder goes in first so a recycled cell does not keep the previous row's
		// picture while this one loads.
		iv.setImageResource(R.drawable.iv_gongqiu_default);
		if (!url.trim().equals("")) {
			// An empty result is treated as not cached on disk.
			String path = cacheUtil.isImgExists("gongqiu", url);
			if (!path.equals("")) {
				iv.setImageBitmap(BitmapFactory.decodeFile(path));
			} else {
				Drawable cached = asyncImageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						if (imageDrawable != null) {
							cacheUtil.saveImage(imageDrawable, imageUrl, "gongqiu");
							ImageView ivByTag = (ImageView) gridView.findViewWithTag(imageUrl);
							if (ivByTag != null) {
								ivByTag.setImageDrawable(imageDrawable);
							}
						}
					}
				});
				// loadDrawable returns non-null only on a memory-cache hit. In that case no thread
				// starts and the callback never fires, so the image must be set here.
				if (cached != null) {
					iv.setImageDrawable(cached);
				}
			}
		}
		return convertView;
	}
}
