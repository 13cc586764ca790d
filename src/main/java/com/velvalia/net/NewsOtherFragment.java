/*
 * Shows one news category as a pull-down list of text items, and tapping an item opens a detail
 * screen. The category comes from the typeid argument, a radio button id that onCreateView maps to
 * a server category id and a title. The first load, a refresh and each load-more run on a new
 * worker thread. The worker sleeps 200 ms, POSTs type, page and typeid through getNewsString,
 * parses the reply with getNewsList and posts the list to mUIHandler, where all list, adapter and
 * view updates happen. The page counter is set before each worker starts and is read when the
 * request is built.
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
import android.widget.TextView;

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

public class NewsOtherFragment extends Fragment implements PullDownLinearLayout.OnPullDownListener {

	private ListView listview;
	private TextView tvTitle;
	private Button btnToggle;
	private Button btnBack;
	private PullDownLinearLayout pulldown;
	private NewsAdapter adapter;
	private ArrayList<NewsBean> newsList;
	private int page = 1;
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
	/**
	 * Server category id sent with every request. It stays null when the argument matches no menu
	 * button.
	 */
	String typeid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.news_other_fragment, container,
				false);
		btnToggle = (Button) view.findViewById(R.id.btn_news_other_toggle);
		btnToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Toggles the sliding menu held statically by NewsActivity.
				NewsActivity.mSlidingMenu.toggle();
			}
		});

		btnBack = (Button) view.findViewById(R.id.btn_news_other_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		tvTitle = (TextView) view.findViewById(R.id.tv_news_other_title);

		// getArguments() returns null unless the fragment was given arguments, as NewsMenuFragment
		// does, so this fragment must be created that way.
		int id = getArguments().getInt("typeid");
		switch (id) {
		case R.id.rb_news_menu_shuiguo:
			typeid = "198";
			tvTitle.setText("水果资讯");
			break;
		case R.id.rb_news_menu_shucai:
			typeid = "199";
			tvTitle.setText("蔬菜行情");
			break;
		case R.id.rb_news_menu_nongzi:
			typeid = "201";
			tvTitle.setText("农资资讯");
			break;
		case R.id.rb_news_menu_shuichan:
			typeid = "202";
			tvTitle.setText("水产行情");
			break;
		case R.id.rb_news_menu_chuqin:
			typeid = "203";
			tvTitle.setText("畜禽行情");
			break;
		case R.id.rb_news_menu_miaomu:
			typeid = "204";
			tvTitle.setText("苗木行情");
			break;
		case R.id.rb_news_menu_nongji:
			typeid = "205";
			tvTitle.setText("农机资讯");
			break;
		case R.id.rb_news_menu_liangyou:
			typeid = "206";
			tvTitle.setText("粮油资讯");
			break;
		case R.id.rb_news_menu_nongye:
			typeid = "169";
			tvTitle.setText("农业资讯");
			break;
		// An unknown id leaves typeid null and the title unchanged.
		default:
			break;
		}

		pulldown = (PullDownLinearLayout) view
				.findViewById(R.id.pulldown_news_other);
		pulldown.setOnPullDownListener(this);
		listview = pulldown.getListView();

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			//在ListView里，点击子项即会执行本方法，各参数意义如下：
			//parent:这里是ListView本身 view:用户点击的那个子View position:点击的子项的位置下标
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The position indexes newsList directly. Only text items open NewsDetailActivity,
				// which receives the item id under newsid.
				NewsBean bean = newsList.get(position);
				if(bean.getType() == NewsBean.TYPE_TEXT){			
					TextNewsBean textBean = (TextNewsBean) bean;
			    	Intent intent = new Intent(getActivity(),NewsDetailActivity.class);
			    	intent.putExtra("newsid", textBean.getId());
			        getActivity().startActivity(intent);
				}
			}
		});
		// Called after the list view and listener exist, so the handler has a view to bind when
		// the first page arrives.
		loadData();
		return view;
	}

	private void loadData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Every request here uses type 1, so each row is a text item and there is no pager
				// row.
				ArrayList<NewsBean> list = getNewsList(1, getNewsString(1));
				Message msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
				msg.obj = list;
				msg.sendToTarget();
			}

		}).start();
	}

	/**
	 * Bound to the Looper of the thread that constructs the fragment. The worker threads only
	 * deliver parsed lists here.
	 */
	private Handler mUIHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				// The first page becomes newsList behind a new adapter, and auto fetch-more is
				// enabled. notifyDidLoad runs in either case to end the loading state.
				if (msg.obj != null) {
					newsList = (ArrayList<NewsBean>) msg.obj;
					adapter = new NewsAdapter(getActivity(), newsList,
							listview);
					listview.setAdapter(adapter);
					pulldown.enableAutoFetchMore(true, 1);
				}
				pulldown.notifyDidLoad();
				break;
			case WHAT_DID_REFRESH:
				// Clears and refills the same list instance, dropping pages added by onMore so
				// only the first page remains.
				newsList.clear();
				newsList.addAll(0, (ArrayList<NewsBean>) msg.obj);

				adapter = new NewsAdapter(getActivity(), newsList,
						listview);
				listview.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				pulldown.notifyDidRefresh();
				break;
			case WHAT_DID_MORE:
				ArrayList<NewsBean> newList = (ArrayList<NewsBean>) msg.obj;
				// An empty page ends paging through notifyDidDone. Otherwise the items are
				// appended, and notifyDidMore lets the view ask again.
				if (newList.size() > 0) {
					newsList.addAll(newList);
					adapter.notifyDataSetChanged();
					pulldown.notifyDidMore();
				} else {
					adapter.notifyDataSetChanged();
					pulldown.notifyDidDone();
				}

				break;
			}
		}
	};

	@Override
	public void onRefresh() {
		// Reset before the worker starts so the refresh requests page 1.
		page = 1;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				ArrayList<NewsBean> list = getNewsList(1, getNewsString(1));
				Message msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH);
				msg.obj = list;
				msg.sendToTarget();
			}

		}).start();
	}

	@Override
	public void onMore() {
		// Advanced first, so the first load-more after a load asks for page 2.
		page++;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ArrayList<NewsBean> list = getNewsList(1, getNewsString(1));
				Message msg = mUIHandler.obtainMessage(WHAT_DID_MORE);
				msg.obj = list;
				msg.sendToTarget();
			}

		}).start();
	}

	/**
	 * Performs a blocking POST, so it is called only from worker threads. It returns the trimmed
	 * body on a 200 reply, and the empty string on any other status or an I/O exception, which
	 * getNewsList turns into an empty list.
	 */
	private String getNewsString(int type) {
		String ret = "";
		HttpClient httpClient = new DefaultHttpClient();
		String uri = GetConnParams.getConnUri() + "/newsServlet?key=getAllNews";
		try {
			// 请求的参数
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("type", type + ""));
			params.add(new BasicNameValuePair("page", String.valueOf(page)));
			// For example, the rb_news_menu_shucai button on page 2 sends type=1&page=2&typeid=199
			// as the UTF-8 form body.
			params.add(new BasicNameValuePair("typeid", typeid));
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
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return ret;
	}

	/**
	 * Splits the reply into records on oooooo and each record into fields on ===. Field 2 is
	 * formatted by DateUtil.getMD to give the date shown. An empty reply gives an empty list.
	 */
	private ArrayList<NewsBean> getNewsList(int type, String result) {
		ArrayList<NewsBean> ret = new ArrayList<NewsBean>();
		if (result != "" && !"".equals(result) && result != null) {
			String[] newsArray = result.split("oooooo");
			if (type == 0) {
				int len = newsArray.length;
				PagerNewsBean pagerNews = new PagerNewsBean();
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
				ret.add(pagerNews);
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
				// Each record needs seven fields. The -1 limit keeps trailing empty fields, such as
				// an empty color or description. For example, three records give three
				// TextNewsBeans.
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
