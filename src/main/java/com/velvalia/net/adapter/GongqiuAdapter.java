/*
 * Turns a list of listing maps into rows. Each row shows a colored title (highlighted when a
 * keyword is present), the shangshi, pinzhong and shangshiqi values, a click count, a publish date
 * and a thumbnail from "litpic". Thumbnails come from the disk cache in folder "gongqiu" if
 * present, otherwise from AsyncImageLoader, whose callback saves the image and finds the target
 * view by its URL tag in the ListView. Only disk-cached files go through the reduced-size decode
 * options set up in the constructor; downloaded drawables are shown as the loader returns them.
 */
package com.velvalia.net.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalia.net.R;
import com.velvalia.net.utils.AsyncImageLoader;
import com.velvalia.net.utils.HighLightUtils;
import com.velvalia.net.utils.ImageCacheUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class GongqiuAdapter extends BaseAdapter {

	private Context context;

	TextView tvTitle;
	TextView tvShangshi;
	TextView tvPinzhong;
	TextView tvShangshiqi;
	TextView tvClick;
	TextView tvPubdate;

	ImageView iv;

	ArrayList<HashMap<String, String>> gongqiuList;

	/**
	 * Decode settings used only for files read from the disk cache.
	 */
	BitmapFactory.Options opts;

	private ListView listView;

	private AsyncImageLoader asyncImageLoader;

	ImageCacheUtil cacheUtil;

	public GongqiuAdapter(Context context, ArrayList<HashMap<String, String>> gongqiuList, ListView listView) {
		this.context = context;
		this.gongqiuList = gongqiuList;
		this.listView = listView;
		asyncImageLoader = new AsyncImageLoader();

		cacheUtil = new ImageCacheUtil(context);

		// inSampleSize 2 halves width and height, so a 400x300 file decodes to 200x150, a quarter
		// of the pixels. RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4. inTempStorage
		// gives the decoder a 100 KB scratch buffer. inPurgeable and inInputShareable let the
		// system drop pixel memory and decode again when it needs the memory.
		opts = new BitmapFactory.Options();
		opts.inTempStorage = new byte[100 * 1024];
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inPurgeable = true;
		opts.inSampleSize = 2;
		opts.inInputShareable = true;

	}

	@Override
	public int getCount() {
		return gongqiuList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the listing map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.gongqiu_list_item, null);
		}

		tvTitle = (TextView) convertView.findViewById(R.id.tv_gongqiu_item_title);
		String title = gongqiuList.get(position).get("title");
		tvTitle.setText(title);

		String color = gongqiuList.get(position).get("color");
		// Any non-blank value goes to parseColor; a blank one resets to black so a recycled row
		// does not keep the previous title color.
		if (!color.trim().equals("")) {
			tvTitle.setTextColor(Color.parseColor(color));
		} else {
			tvTitle.setTextColor(Color.parseColor("#000000"));
		}

		tvShangshi = (TextView) convertView.findViewById(R.id.tv_gongqiu_item_shangshi);
		tvShangshi.setText(gongqiuList.get(position).get("shangshi"));

		tvPinzhong = (TextView) convertView.findViewById(R.id.tv_gongqiu_item_pinzhong);
		tvPinzhong.setText(gongqiuList.get(position).get("pinzhong"));

		tvShangshiqi = (TextView) convertView.findViewById(R.id.tv_gongqiu_item_shangshiqi);
		tvShangshiqi.setText(gongqiuList.get(position).get("shangshiqi"));

		tvClick = (TextView) convertView.findViewById(R.id.tv_gongqiu_item_click);
		tvClick.setText("点击: " + gongqiuList.get(position).get("click"));

		tvPubdate = (TextView) convertView.findViewById(R.id.tv_gongqiu_item_pubdate);
		tvPubdate.setText(gongqiuList.get(position).get("pubdate"));

		iv = (ImageView) convertView.findViewById(R.id.iv_gongqiu_item);
		// The placeholder is set before any lookup, so a recycled row never shows the previous
		// listing's picture while its own is found or loaded.
		iv.setImageResource(R.drawable.iv_gongqiu_default);

		String imageUrl = gongqiuList.get(position).get("litpic");

		if (!imageUrl.trim().equals("")) {

			String path = cacheUtil.isImgExists("gongqiu", imageUrl);
			if (!path.equals("")) {
				// The tag is renewed so a download still running for this view's earlier item
				// no longer finds it.
				iv.setTag(imageUrl);
				iv.setImageBitmap(BitmapFactory.decodeFile(path, opts));
			} else {
				// Tagged with the URL before loading so the callback's findViewWithTag can reach
				// this view.
				iv.setTag(imageUrl);
				Drawable cachedImage = asyncImageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {

						if (null != imageDrawable) {
							cacheUtil.saveImage(imageDrawable, imageUrl, "gongqiu");

							// Returns null once the row has scrolled away or been re-tagged; the
							// image then lives only in the disk cache for the next bind.
							ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					}
				});
				// Null means the download is still pending, so the default picture stays until the
				// callback arrives.
				if (cachedImage == null) {
					iv.setImageResource(R.drawable.iv_gongqiu_default);
				} else {
					iv.setImageDrawable(cachedImage);
				}
			}
		} else {
			// The sentinel tag keeps a pending download for this view's earlier item from landing
			// on a row that has no picture.
			iv.setTag("xxx");
			iv.setImageResource(R.drawable.iv_gongqiu_default);
		}

		// The "keyword" key may be absent. When present and non-empty, the highlighted title
		// replaces the plain one set above.
		String keyword = gongqiuList.get(position).get("keyword");
		if (keyword != null && !keyword.equals("")) {
			tvTitle.setText(HighLightUtils.hightlight(keyword, title));
		}
		return convertView;
	}
}
