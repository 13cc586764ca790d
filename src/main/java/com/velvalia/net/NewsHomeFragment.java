/*
 * Shows the home news feed: a pull-down list whose first row is an image pager and whose other
 * rows are text items, and tapping a text item opens a detail screen. The first load, a refresh
 * and each load-more follow the same path on a new worker thread: sleep 200 ms, POST to the news
 * servlet through getNewsString, parse the reply with getNewsList, then post the list to
 * mUIHandler. Only mUIHandler touches newsList, the adapter and the pull-down view. The shared
 * page counter is set before each worker starts and is read when the request is built.
 */
package com.velvalia.net;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.velvalia.net.adapter.NewsAdapter;
import com.velvalia.net.bean.NewsBean;
import com.velvalia.net.bean.PagerNewsBean;
import com.velvalia.net.bean.TextNewsBean;
import com.velvalia.net.bean.ViewPagerBean;
import com.velvalia.net.utils.DateUtil;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.view.PullDownLinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class NewsHomeFragment extends Fragment implements
		PullDownLinearLayout.OnPullDownListener{

	private View homeView;
	private RelativeLayout relative;
	private Button btnToggle;
	private Button btnBack;
	private PullDownLinearLayout pulldown;
	private ListView listview;
	private NewsAdapter adapter;
	/**
	 * Backs the adapter. The first load assigns it, and refresh and load-more then change this
	 * same list instance in place.
	 */
	private ArrayList<NewsBean> newsList;
	/**
	 * Server page number sent with each request. It is 1 for the first load and after a refresh,
	 * and rises by one for each load-more.
	 */
	private int page = 1;
	
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		homeView = inflater.inflate(R.layout.news_home_fragment, container, false);
		relative = (RelativeLayout) homeView.findViewById(R.id.relative_news_home);
		
		btnToggle = (Button) homeView.findViewById(R.id.btn_news_home_toggle);
		btnToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles the sliding menu held statically by NewsActivity, so this fragment
				// relies on that activity having set it up.
				NewsActivity.mSlidingMenu.toggle();
			}
		});
		
		btnBack = (Button) homeView.findViewById(R.id.btn_news_home_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		
		pulldown = (PullDownLinearLayout) homeView.findViewById(R.id.pulldown_news_home);
		pulldown.setOnPullDownListener(this);
		listview = pulldown.getListView();
		

				// The position indexes newsList directly. Only text items open the detail screen,
				// so taps on the pager row do nothing.
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				//在ListView里，点击子项即会执行本方法，各参数意义如下：
				//parent:这里是ListView本身 view:用户点击的那个子View position:点击的子项的位置下标
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					NewsBean bean = newsList.get(position);
					if(bean.getType() == NewsBean.TYPE_TEXT){			
						TextNewsBean textBean = (TextNewsBean) bean;
				    	Intent intent = new Intent(getActivity(),NewsDetailActivity.class);
				    	intent.putExtra("newsid", textBean.getId());
				        getActivity().startActivity(intent);
					}
				}
			});
		
		// Started last, after the list view and listener are wired, so the handler has a list view
		// to bind the adapter to when the result arrives.
		loadData();
		return homeView;
	}

		private void loadData() {
			new Thread(new Runnable(){

				@Override
				public void run() {
					try {
						// The fetch and parse run off the main thread, and only the finished list
						// is posted back.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// Type 0 asks for the home layout, so the list starts with the pager row.
					ArrayList<NewsBean> list = getNewsList(0, getNewsString(0));
					Message msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
					msg.obj = list;
					msg.sendToTarget();
				} 
				
			}).start();
		}//执行到这里就立即返回
		
	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that
	 * constructs the fragment. The worker threads never touch views or newsList themselves.
	 */
	private Handler mUIHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case WHAT_DID_LOAD_DATA:
				// The first result becomes newsList behind a new adapter, and auto fetch-more is
				// switched on. notifyDidLoad runs in either case so the pull-down view leaves its
				// loading state.
				if(msg.obj!= null){
					newsList = (ArrayList<NewsBean>) msg.obj;
					adapter = new NewsAdapter(getActivity(), newsList,listview);
					listview.setAdapter(adapter);
					
					pulldown.enableAutoFetchMore(true, 1);
				}
				pulldown.notifyDidLoad();
				break;
			case WHAT_DID_REFRESH:
				// Clears and refills the same list, so pages added by onMore are dropped and only
				// the fresh first page remains.
				newsList.clear();
				newsList.addAll(0, (ArrayList<NewsBean>) msg.obj);
				
				adapter = new NewsAdapter(getActivity(), newsList,listview);
				listview.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				pulldown.notifyDidRefresh();
				break;
			case WHAT_DID_MORE:
				ArrayList<NewsBean> newList = (ArrayList<NewsBean>) msg.obj;
				// An empty page means nothing is left, and notifyDidDone ends paging. A non-empty
				// page is appended, and notifyDidMore lets the view fetch again.
				if(newList.size() > 0){
					newsList.addAll(newList);
					adapter.notifyDataSetChanged();
					pulldown.notifyDidMore();
				}else{
					adapter.notifyDataSetChanged();
					pulldown.notifyDidDone();
				}
				break;
			}
		}	
	};

	@Override
	public void onRefresh() {
		// Reset before the worker starts so the refreshed feed is requested from page 1.
		page = 1;
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				ArrayList<NewsBean> list = getNewsList(0, getNewsString(0));
				Message msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH);
				msg.obj = list;
				msg.sendToTarget();
			} 	
		}).start();
	}

	@Override
	public void onMore() {
		// Advanced before the worker starts. For example, the first onMore after a load requests
		// page 2.
		page ++;
		new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Type 1 returns only text records, so appended pages carry no second pager row.
				ArrayList<NewsBean> list = getNewsList(1, getNewsString(1));
				Message msg = mUIHandler.obtainMessage(WHAT_DID_MORE);
				msg.obj = list;
				msg.sendToTarget();
			}
			
		}).start();
	}
	
	/**
	 * Performs a blocking request, so it is called only from the worker threads. It returns the
	 * trimmed body on a 200 reply, and the empty string on any other status or an I/O exception,
	 * which getNewsList turns into an empty list.
	 */
	private String getNewsString(int type){
		String ret = "";
		HttpClient httpClient = new DefaultHttpClient();
		String uri = GetConnParams.getConnUri() + "/newsServlet?key=getAllNews";
		try{
			// 请求的参数
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The parameters are form-encoded in UTF-8. For example, type 1 on page 3 is sent as
			// the body type=1&page=3.
			params.add(new BasicNameValuePair("type", type + ""));
			params.add(new BasicNameValuePair("page", String.valueOf(page)));
			// 创建一个HttpPost请求，并设置参数
			HttpPost request = new HttpPost(uri);
			HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(httpEntity);
			// 执行请求
			HttpResponse response = httpClient.execute(request);
			// 查看返回状态是否为成功200
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ret = EntityUtils.toString(response.getEntity()).trim();
			}
		}catch(ClientProtocolException e1){
			e1.printStackTrace();
		}catch(IOException e1){
			e1.printStackTrace();
		}
		return ret;
	}

	/**
	 * Splits the reply into records on oooooo and each record into fields on ===. Field 2 goes
	 * through DateUtil.getMD to give the date shown. An empty reply gives an empty list.
	 */
	private ArrayList<NewsBean> getNewsList(int type,String result) {
		ArrayList<NewsBean> ret = new ArrayList<NewsBean>();
		if (result != "" && !"".equals(result) && result != null) {
			String[] newsArray = result.split("oooooo");
			if (type == 0) {
				int len = newsArray.length;
				PagerNewsBean pagerNews = new PagerNewsBean();
				// Up to the first five records fill the pager, with five fields each. For
				// example, twelve records give one PagerNewsBean holding five pagers plus seven
				// text items, eight rows in all.
				for (int i = 0; i < 5 && i < len; i++) {
					String[] news = newsArray[i].split("===", -1);
					String id = news[0];
					String typeid = news[1];
					String sortrank = news[2];
					String title = news[3];
					String litpic = news[4];
					ViewPagerBean bean = new ViewPagerBean(id, title, litpic);
					pagerNews.getPagers().add(bean);
				}
				// Added even when fewer than five records arrive, so any non-empty type 0 reply
				// yields a pager row.
				ret.add(pagerNews);
				// Text records need seven fields. The -1 limit keeps trailing empty fields, such
				// as an empty color or description.
				for (int i = 5; i < len; i++) {
					String[] news = newsArray[i].split("===", -1);
					String id = news[0];
					String typeid = news[1];
					String sortrank = news[2];
					String title = news[3];
					String litpic = news[4];
					String color = news[5];
					String description = news[6];
					TextNewsBean tnb = new TextNewsBean(id, title,
							DateUtil.getMD(sortrank), color, description, litpic);
					ret.add(tnb);
				}
			} else {
				// Type 1 replies yield one TextNewsBean per record, in the order the server sent
				// them.
				for (int i = 0; i < newsArray.length; i++) {
					String[] news = newsArray[i].split("===", -1);
					String id = news[0];
					String typeid = news[1];
					String sortrank = news[2];
					String title = news[3];
					String litpic = news[4];
					String color = news[5];
					String description = news[6];
					TextNewsBean tnb = new TextNewsBean(id, title,
							DateUtil.getMD(sortrank), color, description, litpic);
					ret.add(tnb);
				}
			}
		}
		return ret;
	}
}
