/*
 * Shows home-page news in a list where the first row uses a larger layout with title, abstract and
 * image, and later rows show only title and date. Every getView call inflates a new row. The first
 * row's image comes from the ImageCacheUtil file cache when a file is found. Otherwise it comes
 * from AsyncImageLoader, whose callback saves the download to the cache and finds the target view
 * in the list by its URL tag.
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
import com.velvalia.net.bean.NewsBean;
import com.velvalia.net.bean.TextNewsBean;
import com.velvalia.net.utils.AsyncImageLoader;
import com.velvalia.net.utils.ImageCacheUtil;

import java.util.ArrayList;

/**
 * 首页新闻列表adapter
 */
public class HomeNewsAdapter extends BaseAdapter{
	//异步图片加载类
	private AsyncImageLoader asyncImageLoader;
	/**
	 * getView casts every element to TextNewsBean, so this list must hold only that subtype.
	 */
	private ArrayList<NewsBean> news;
	private Context context;
	//缓存类
	ImageCacheUtil cacheUtil;
	//设置bitmapfactory.options
	BitmapFactory.Options opts;
	//listview对象
	private ListView listview;
	public HomeNewsAdapter() {
		
	}

	public HomeNewsAdapter(Context context,
			ArrayList<NewsBean> news, ListView listview) {
		super();
		this.context = context;
		this.news = news;
		this.listview = listview;
		this.cacheUtil = new ImageCacheUtil(context);
		asyncImageLoader = new AsyncImageLoader();
		opts = new BitmapFactory.Options();
		// Decoding options for cached images: a 100 KB scratch buffer, two bytes per pixel, and a
		// sample size of 4 that divides width and height by four. For example, an 800x600 file
		// decodes to 200x150, about 60,000 bytes.
		opts.inTempStorage = new byte[102400]; 
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inPurgeable = true;
		opts.inSampleSize=4;  
		opts.inInputShareable = true;
	}

	@Override
	public int getCount() {
		return news.size();
	}

	@Override
	public Object getItem(int arg0) {
		return news.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup arg2) {
		LayoutInflater inflater = LayoutInflater.from(context);
		TextNewsBean textBean = (TextNewsBean) news.get(position);
		
		View view = null;
		//如果是第一条新闻，大图
		if (position == 0) {
			view = inflater.inflate(R.layout.list_item_home_news_first, null);
			//标题
			TextView tvTitle = (TextView) view.findViewById(R.id.tv_home_news_title);
			tvTitle.setText(textBean.getTitle());
			//摘要
			TextView tvContent = (TextView) view.findViewById(R.id.tv_home_news_content);
			tvContent.setText(textBean.getAbs());
			//颜色
			if (!textBean.getColor().trim().equals("")) {
				tvTitle.setTextColor(Color.parseColor(textBean.getColor()));
			}
			
			//新闻图片
			ImageView iv = (ImageView) view.findViewById(R.id.iv_home_news);
			//判断是否有新闻图片，若有则加载，没有显示默认图片
			String url = textBean.getLitpic();
			if (!url.trim().equals("")) {//如果有图片
				//如果缓存存在
				String imgfile = cacheUtil.isImgExists("news", url);
				if (!imgfile.equals("")) {
					iv.setImageBitmap(BitmapFactory.decodeFile(imgfile, opts));
				}
				else {
					// Tagging with the URL lets the download callback find this view through
					// listview.findViewWithTag. If the row has left the list by then, the lookup
					// returns null and only the cache file is written.
					iv.setTag(url);
					//设置图片
					Drawable cacheImage = asyncImageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable, String imageUrl) {
							if(imageDrawable != null){
								//第一次加载保存文件
								cacheUtil.saveImage(imageDrawable, imageUrl, "news");
								// The view is looked up by tag rather than captured, because the
								// row built for this position may have been replaced before the
								// download finishes.
								ImageView imageViewByTag = (ImageView) listview.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									imageViewByTag.setImageDrawable(imageDrawable);
								}
							}
						}
					});
					// A non-null drawable from loadDrawable is shown at once. A null one means the
					// picture arrives later through the callback, so the default image fills the
					// gap until then.
					if(cacheImage==null){
						iv.setImageResource(R.drawable.iv_news_default);
					}
					else {
						iv.setImageDrawable(cacheImage);
					}
				}
			}
			else {//如果没有图片
				iv.setTag("xxx");
				iv.setImageResource(R.drawable.iv_news_default);
			}
		}
		//不是第一条新闻
		else {
			view = inflater.inflate(R.layout.list_item_home_news, null);
			//标题
			TextView tvTitle = (TextView) view.findViewById(R.id.tv_home_news_other_title);
			tvTitle.setText(textBean.getTitle());
			//颜色
			if (!textBean.getColor().trim().equals("")) {
				tvTitle.setTextColor(Color.parseColor(textBean.getColor()));
			}
			//日期
			TextView tvDate = (TextView) view.findViewById(R.id.tv_home_news_other_date);
			tvDate.setText(textBean.getDate());
		}
		return view;
	}
	
	

}
