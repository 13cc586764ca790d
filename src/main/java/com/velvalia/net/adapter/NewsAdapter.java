/*
 * Builds rows for a news list from NewsBean items of two kinds. A pager item becomes a swipeable
 * ViewPager with five indicator dots. A text item becomes a row with title, abstract, thumbnail
 * and optional keyword highlight. Each getView call inflates a new row and ignores the recycled
 * one. Thumbnails come from the ImageCacheUtil file cache, or else from AsyncImageLoader, whose
 * callback writes the cache and finds the target view by its URL tag. The inner listener keeps the
 * dots in step with the pager.
 */
package com.velvalia.net.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalia.net.NewsActivity;
import com.velvalia.net.R;
import com.velvalia.net.bean.NewsBean;
import com.velvalia.net.bean.PagerNewsBean;
import com.velvalia.net.bean.TextNewsBean;
import com.velvalia.net.bean.ViewPagerBean;
import com.velvalia.net.utils.AsyncImageLoader;
import com.velvalia.net.utils.HighLightUtils;
import com.velvalia.net.utils.ImageCacheUtil;

import java.util.ArrayList;

/**
 * 行情中心新闻适配器
 */
public class NewsAdapter extends BaseAdapter{
	private ArrayList<NewsBean> news;
	private Context context;
	//异步图片加载类
	private AsyncImageLoader asyncImageLoader;
	//设置bitmapfactory.options
	BitmapFactory.Options opts;
	//缓存类
	ImageCacheUtil cacheUtil;
	//listview
	private ListView listview;
	public NewsAdapter() {
		
	}

	public NewsAdapter(Context context, ArrayList<NewsBean> news,ListView listview) {
		super();
		this.context = context;
		this.news = news;
		this.listview = listview;
		this.cacheUtil = new ImageCacheUtil(context);
		asyncImageLoader = new AsyncImageLoader();
		opts = new BitmapFactory.Options();
		// Cached thumbnails decode at a quarter of their width and height in two-byte RGB_565
		// pixels. For example, a 400x300 file becomes 100x75, which is 15,000 bytes.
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
	public Object getItem(int position) {
		return news.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup arg2) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// For an item whose type is neither TYPE_PAGER nor TYPE_TEXT, no branch runs and
		// convertview is returned exactly as it was passed in.
		NewsBean bean = news.get(position);
		//如果是pagerbean即新闻viewpager
		if (bean.getType()==NewsBean.TYPE_PAGER) {
			//pager数据集合
			PagerNewsBean pagerNewsBean = (PagerNewsBean) bean;
			final ArrayList<ViewPagerBean> pagerBeans = pagerNewsBean.getPagers();
			//viewpager结构视图
			convertview = inflater.inflate(R.layout.news_pager,null);
			//拿到viewpager视图
			ViewPager pager = (ViewPager) convertview.findViewById(R.id.viewpager_news_home);
			//每个pagerbean对应一个pager视图
			ArrayList<View> pagerViews = new ArrayList<>();
			// One page view is inflated per bean, so both lists handed to ViewPagerAdapter have
			// the same length.
			for (int i = 0; i < pagerBeans.size(); i++) {
				pagerViews.add(inflater.inflate(R.layout.news_pager_item, null));
			}
			//viewpager数据适配器
			ViewPagerAdapter vpAdapter = new ViewPagerAdapter(context, pagerViews, pagerBeans);
			pager.setAdapter(vpAdapter);
			
			NewsActivity.mSlidingMenu.addIgnoredView(pager);
			
			//viewpager底下的圆点imageview集合
			ArrayList<ImageView> ivDots = new ArrayList<>();
			//添加5个圆点
			ivDots.add((ImageView)convertview.findViewById(R.id.iv_news_home_dot1));
			ivDots.add((ImageView)convertview.findViewById(R.id.iv_news_home_dot2));
			ivDots.add((ImageView)convertview.findViewById(R.id.iv_news_home_dot3));
			ivDots.add((ImageView)convertview.findViewById(R.id.iv_news_home_dot4));
			ivDots.add((ImageView)convertview.findViewById(R.id.iv_news_home_dot5));
			//viewpager圆点指示器监听器
			NewsOnPageChangedListener pagerListener = new NewsOnPageChangedListener(ivDots, pagerBeans.size());
			// The listener is registered before the jump to the start page, so any selection event
			// that jump produces already reaches the dots.
			pager.setOnPageChangeListener(pagerListener);
			//开始位置设为pager数量的500倍，以便向左右循环滑动
			pager.setCurrentItem(pagerBeans.size()*500);
		}
		//如果是textbean类型
		else if (bean.getType()==NewsBean.TYPE_TEXT) {
			convertview = inflater.inflate(R.layout.news_text_item, null);
			TextNewsBean textBean = (TextNewsBean) bean;
			
			//标题
			TextView tvTitle = (TextView) convertview.findViewById(R.id.tv_news_title);
			tvTitle.setText(textBean.getTitle());
			
			//内容摘要
		    TextView tvAbs = (TextView) convertview.findViewById(R.id.tv_news_abstract);
		    tvAbs.setText(textBean.getAbs());
		    
		    //设置颜色
		    if (!textBean.getColor().trim().equals("")) {
				tvTitle.setTextColor(Color.parseColor(textBean.getColor()));
			}
		    
		    ImageView iv = (ImageView) convertview.findViewById(R.id.iv_news);
		    //如果图片缓存存在，则从缓存文件取
		    String url = textBean.getLitpic();
		    if (!url.trim().equals("")) {//如果有图片
		        //如果缓存存在
				String imgfile = cacheUtil.isImgExists("news", url);
				if (!imgfile.equals("")) {
					//从缓存中取
					iv.setImageBitmap(BitmapFactory.decodeFile(imgfile, opts));
				}
				else {
					//从网络中取
					iv.setTag(url);
					//设置图片
					Drawable cacheImage = asyncImageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable, String imageUrl) {
							if(imageDrawable != null){
								//第一次加载保存文件
								cacheUtil.saveImage(imageDrawable, imageUrl, "news");
								// The view is found by tag at completion time, because this
								// position's row may have been rebuilt meanwhile. A null result
								// means no row in the list still wants this URL.
								ImageView imageViewByTag = (ImageView) listview.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									imageViewByTag.setImageDrawable(imageDrawable);
								}
							}
						}
					});
					// A non-null drawable from loadDrawable is shown now. A null one leaves the
					// default picture until the callback sets the downloaded image.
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
		    //设置搜索关键字高亮显示
		    String keyword = textBean.getKeyword();
		    // Highlighting runs last and replaces the plain title set above. A null or empty
		    // keyword keeps the plain title.
		    String totitle = textBean.getTitle();
			if (keyword!= null && !keyword.equals("")) {
				tvTitle.setText(HighLightUtils.hightlight(keyword, totitle));
			}
		}
		return convertview;
	}
	/**
	 * 新闻viewpager圆点监听器
	 */
	public class NewsOnPageChangedListener implements ViewPager.OnPageChangeListener{
		/**
		 * Holds the fixed dot views and the page count. beanSize must be non-zero for the modulo
		 * in onPageSelected.
		 */
		ArrayList<ImageView> ivDots;
		int beanSize;
		public NewsOnPageChangedListener(ArrayList<ImageView> ivDots,
				int beanSize) {
			super();
			this.ivDots = ivDots;
			this.beanSize = beanSize;
		}
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Maps the large pager position back to a bean index. For example, with 7 beans,
			// position 3506 gives 6, which has no dot among the five.
			position = position%beanSize;
			setDotsBackground(ivDots, position);
		}
		
	}
	
	/**
	 * 设置首页pager的圆点颜色
	 */
	private void setDotsBackground(ArrayList<ImageView> ivDots, int currentIndex){
		// Marks only the dot at currentIndex as selected and every other dot as unselected. An
		// index of 5 or more selects none.
		for(int i=0;i<ivDots.size();i++){
			if(i==currentIndex){
				ivDots.get(i).setImageResource(R.drawable.news_home_point_selected);
			}
			else{
				ivDots.get(i).setImageResource(R.drawable.news_home_point_unselected);
			}
		}
	}
	
}
