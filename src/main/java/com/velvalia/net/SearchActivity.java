/*
 * Searches supply/demand listings, news or forum posts for a keyword and shows the hits in a
 * pull-down list that can refresh and load more pages. Each load takes a snapshot of type, keyword
 * and page and runs getSearchString and getResults on a worker thread. mUIHandler then installs,
 * replaces or extends results and the adapter for the type on the UI thread. Changing the type or
 * pressing search rebuilds the list through updatePullDown, and onItemClick opens the detail
 * screen that matches the current type.
 */
package com.velvalia.net;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvalia.net.adapter.ForumHomeAdapter;
import com.velvalia.net.adapter.GongqiuAdapter;
import com.velvalia.net.adapter.NewsAdapter;
import com.velvalia.net.bean.AreaOpe;
import com.velvalia.net.bean.TextNewsBean;
import com.velvalia.net.utils.DateUtil;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.view.PullDownLinearLayout;
import com.velvalia.net.view.PullDownLinearLayout.OnPullDownListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 搜索：按关键字搜索供求、新闻或论坛帖子(类型由弹出列表选择)，关键字高亮显示，点击打开详情。
 * 服务器: productServlet?key=search (keyword, type 1供求/2新闻/3论坛, page)，回复格式与
 * getAllGongqiu / getAllNews / listArticle 相同。
 */
public class SearchActivity extends Activity implements OnPullDownListener, OnItemClickListener {

	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
	private String[] typeArray = { "供求", "新闻", "论坛" };
	/**
	 * 1 is supply/demand, 2 news and 3 forum; it is sent as the type field and compared with
	 * msg.arg1.
	 */
	private int type = 1; // typeArray下标+1
	/**
	 * The page the next load asks for: a new list and onRefresh set it to 1, and onMore adds 1.
	 */
	private int page = 1;
	private String keyword;

	private EditText etSearch;
	private TextView tvType, tvNone;
	private LinearLayout linearSearch;
	private PullDownLinearLayout pulldown;
	private ListView listview;
	/**
	 * Replaced on each first load, because the adapter class depends on the type.
	 */
	private BaseAdapter adapter;
	private PopupWindow popupWindow;
	// HashMaps (type 1 and 3) or TextNewsBeans (type 2), as the adapter of the type expects
	@SuppressWarnings("rawtypes")
	private ArrayList results = new ArrayList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_search);

		keyword = getIntent().getStringExtra("keyword");
		etSearch = (EditText) findViewById(R.id.et_search);
		etSearch.setText(keyword);
		tvNone = (TextView) findViewById(R.id.tv_search_none);
		tvType = (TextView) findViewById(R.id.tv_search_type);
		tvType.setText(typeArray[type - 1]);
		tvType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTypePopupWindow();
			}
		});
		findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A blank keyword does nothing, as on the home screen.
				if (!etSearch.getText().toString().trim().equals("")) {
					// Stored trimmed and used by every later load, including refresh and more.
					keyword = etSearch.getText().toString().trim();
					updatePullDown();
				}
			}
		});
		linearSearch = (LinearLayout) findViewById(R.id.linear_search);
		addPullDown();
	}

	/**
	 * Builds a new pull-down list in linear_search and loads page 1 of the current keyword and type.
	 */
	private void addPullDown() {
		// A fresh list view each time, so rows and the adapter of the previous search are dropped
		// with the old view.
		pulldown = new PullDownLinearLayout(this);
		pulldown.setOnPullDownListener(this);
		listview = pulldown.getListView();
		listview.setOnItemClickListener(this);
		linearSearch.addView(pulldown, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Hidden until the handler of the first load decides whether anything was found.
		tvNone.setVisibility(View.GONE);
		page = 1;
		load(WHAT_DID_LOAD_DATA);
	}

	private void updatePullDown() {
		// Removes the old list before addPullDown adds the new one and loads page 1.
		linearSearch.removeView(pulldown);
		addPullDown();
	}

	@Override
	public void onRefresh() {
		page = 1;
		load(WHAT_DID_REFRESH);
	}

	@Override
	public void onMore() {
		page++;
		load(WHAT_DID_MORE);
	}

	private void load(final int what) {
		// Snapshots are taken on the UI thread, so later changes to the fields do not alter this
		// request.
		final int t = type;
		final String k = keyword;
		final int p = page;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// arg1 carries the type the request was made for.
				Message msg = mUIHandler.obtainMessage(what, t, 0);
				// Parsing also runs on the worker thread, so the handler only swaps lists.
				msg.obj = getResults(t, k, getSearchString(t, k, p));
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Returns the trimmed body on status 200 and "" otherwise; getResults turns "" into an empty
	 * list.
	 */
	private String getSearchString(int t, String k, int p) {
		String ret = "";
		HttpClient client = new DefaultHttpClient();
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("keyword", k));
			params.add(new BasicNameValuePair("type", String.valueOf(t)));
			params.add(new BasicNameValuePair("page", String.valueOf(p)));
			HttpPost request = new HttpPost(GetConnParams.getConnUri() + "/productServlet?key=search");
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ret = EntityUtils.toString(response.getEntity()).trim();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return ret;
	}

	/**
	 * Parses the records ("oooooo") and fields ("===") in the field order of the list each type
	 * comes from, and sets the keyword on every item so the adapters highlight it.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private ArrayList getResults(int t, String k, String str) {
		ArrayList ret = new ArrayList();
		if (str.equals("")) {
			return ret;
		}
		for (String record : str.split("oooooo")) {
			// Limit -1 keeps trailing empty fields, so the fixed indices below stay in place.
			String[] f = record.split("===", -1);
			if (t == 2) {
				// id, typeid, sortrank, title, litpic, color, description
				TextNewsBean bean = new TextNewsBean(f[0], f[3], DateUtil.getMD(f[2]), f[5], f[6], f[4]);
				bean.setKeyword(k);
				ret.add(bean);
				continue;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("id", f[0]);
			map.put("keyword", k);
			if (t == 1) {
				// GongqiuListActivity's record: a "NULL" title is rebuilt from area, variety and name.
				map.put("title", f[1].equals("NULL") ? AreaOpe.GetArea(f[3]) + f[9] + ":" + f[10] : f[1]);
				map.put("litpic", f[2]);
				map.put("pubdate", DateUtil.getYMD(f[4]));
				map.put("shangshiqi", f[5] + " - " + f[6]);
				map.put("click", f[7]);
				map.put("shangshi", f[8]);
				map.put("pinzhong", f[9]);
				map.put("color", f[13]);
			} else {
				// ForumHomeFragment's record (listArticle)
				map.put("author", f[2]);
				map.put("subject", f[4]);
				map.put("reply", f[6]);
				map.put("color", f[7]);
				map.put("face", f[8]);
				map.put("fname", f[9]);
				map.put("digest", f[10]);
				map.put("views", f[11]);
			}
			ret.add(map);
		}
		return ret;
	}

	private Handler mUIHandler = new Handler() {
		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public void handleMessage(Message msg) {
			// A reply for a type that is no longer selected is dropped.
			if (msg.arg1 != type) {
				// For example, a forum search (3) still running when the user switches to news (2)
				// arrives with arg1 3 and is ignored.
				return;
			}
			ArrayList list = (ArrayList) msg.obj;
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				// The adapter is built on this same list object, so refresh and more can change it
				// in place.
				results = list;
				if (type == 1) {
					adapter = new GongqiuAdapter(SearchActivity.this, results, listview);
				} else if (type == 2) {
					adapter = new NewsAdapter(SearchActivity.this, results, listview);
				} else {
					adapter = new ForumHomeAdapter(SearchActivity.this, results, listview);
				}
				listview.setAdapter(adapter);
				pulldown.enableAutoFetchMore(true, 1);
				pulldown.notifyDidLoad();
				break;
			case WHAT_DID_REFRESH:
				// Clearing and refilling keeps the list object the adapter holds.
				results.clear();
				results.addAll(list);
				adapter.notifyDataSetChanged();
				pulldown.notifyDidRefresh();
				break;
			case WHAT_DID_MORE:
				results.addAll(list);
				adapter.notifyDataSetChanged();
				// An empty page tells the list that no more pages exist.
				if (list.size() == 0) {
					pulldown.notifyDidDone();
				} else {
					pulldown.notifyDidMore();
				}
				break;
			}
			// 没有搜索到结果
			tvNone.setVisibility(results.size() == 0 ? View.VISIBLE : View.GONE);
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent;
		// The casts match what getResults builds for each type: HashMaps for 1 and 3,
		// TextNewsBeans for 2.
		if (type == 1) {
			intent = new Intent(this, GongqiuDetailActivity.class);
			intent.putExtra("id", ((HashMap<?, ?>) results.get(position)).get("id").toString());
		} else if (type == 2) {
			intent = new Intent(this, NewsDetailActivity.class);
			intent.putExtra("newsid", ((TextNewsBean) results.get(position)).getId());
		} else {
			HashMap<?, ?> forum = (HashMap<?, ?>) results.get(position);
			intent = new Intent(this, ForumDetailActivity.class);
			intent.putExtra("forumid", forum.get("id").toString());
			intent.putExtra("click", forum.get("views").toString());
			intent.putExtra("face", forum.get("face").toString());
		}
		startActivity(intent);
	}

	// 类型选择下拉窗口
	private void showTypePopupWindow() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popup_search_type, null);
		ListView typeListView = (ListView) layout.findViewById(R.id.lv_dialog_search_type);
		typeListView.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_search_type,
				R.id.tv_popup_search_type_text, typeArray));
		typeListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popupWindow.dismiss();
				popupWindow = null;
				// Picking the type already shown does nothing; a new type rebuilds the list from
				// page 1.
				if (type != position + 1) {
					type = position + 1;
					tvType.setText(typeArray[position]);
					updatePullDown();
				}
			}
		});
		popupWindow = new PopupWindow(this);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(layout);
		// The popup opens just below the type label.
		popupWindow.showAsDropDown(tvType);
	}
}
