/*
 * Turns a fixed list of page views into an endless carousel: getCount reports Integer.MAX_VALUE,
 * and page position shows view position % size. The constructor fills each view once from the
 * ViewPagerBean at the same index with its title, its image, and a click handler that opens
 * NewsDetailActivity with the news id. The image comes from the "news" disk cache or from a
 * download that is then cached. Views and beans are matched by index, so beans needs at least as
 * many entries as views.
 */
package com.velvalia.net.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvalia.net.NewsDetailActivity;
import com.velvalia.net.R;
import com.velvalia.net.bean.ViewPagerBean;
import com.velvalia.net.utils.AsyncImageLoader;
import com.velvalia.net.utils.ImageCacheUtil;

import java.util.ArrayList;

/**
 * 新闻轮播：页数近乎无限，第 position 页显示第 position % size 条新闻，左右都能一直滑。
 * 点击一页打开该新闻。
 */
public class ViewPagerAdapter extends PagerAdapter {
	private ArrayList<View> views;

	public ViewPagerAdapter(final Context context, ArrayList<View> views, ArrayList<ViewPagerBean> beans) {
		this.views = views;
		final ImageCacheUtil cacheUtil = new ImageCacheUtil(context);
		AsyncImageLoader loader = new AsyncImageLoader();
		for (int i = 0; i < views.size(); i++) {
			final ViewPagerBean bean = beans.get(i);
			View view = views.get(i);
			((TextView) view.findViewById(R.id.tv_news_pager_title)).setText(bean.getTitle());
			final ImageView iv = (ImageView) view.findViewById(R.id.iv_news_pager);
			iv.setImageResource(R.drawable.iv_news_default);
			String url = bean.getLitpic();
			String path = url.trim().equals("") ? "" : cacheUtil.isImgExists("news", url);
			if (!path.equals("")) {
				iv.setImageBitmap(BitmapFactory.decodeFile(path));
			} else if (!url.trim().equals("")) {
				loader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						if (imageDrawable != null) {
							cacheUtil.saveImage(imageDrawable, imageUrl, "news");
							// The callback writes to the captured ImageView directly, because each
							// page owns one view that is never rebound to another bean.
							iv.setImageDrawable(imageDrawable);
						}
					}
				});
			}
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context, NewsDetailActivity.class);
					intent.putExtra("newsid", bean.getId());
					context.startActivity(intent);
				}
			});
		}
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the key, so an identity check is enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// With 3 views, position 7 shows view 1, and so does position 4. Because several positions
		// share one view, it is detached from any old parent before it is added.
		View view = views.get(position % views.size());
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removing the view here frees it so instantiateItem can add it again for a later
		// position.
		container.removeView((View) object);
	}
}
