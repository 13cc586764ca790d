/*
 * Home screen fragment that shows three lists built from one server response and links its buttons
 * to other screens. onCreateView wires the buttons, starts a waiting animation and calls
 * loadHomeData. That method's worker thread fetches text with getHomeString, parses it in
 * getHomeList into gongqiuList, newsBeans and forumList, then posts WHAT_LOAD_HOME. The handler
 * binds those lists to adapters and hides the waiting layer, and it reads the lists only after
 * that message arrives. Publish buttons either show a login prompt or call
 * MainActivity.checkPublish.
 */
package com.velvalia.net.fragment.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvalia.net.BaojiaListActivity;
import com.velvalia.net.ForumActivity;
import com.velvalia.net.ForumDetailActivity;
import com.velvalia.net.GongqiuDetailActivity;
import com.velvalia.net.GongqiuTypeActivity;
import com.velvalia.net.MainActivity;
import com.velvalia.net.NewsActivity;
import com.velvalia.net.NewsDetailActivity;
import com.velvalia.net.R;
import com.velvalia.net.SearchActivity;
import com.velvalia.net.adapter.HomeForumAdapter;
import com.velvalia.net.adapter.HomeGongqiuAdapter;
import com.velvalia.net.adapter.HomeNewsAdapter;
import com.velvalia.net.bean.AreaOpe;
import com.velvalia.net.bean.NewsBean;
import com.velvalia.net.bean.TextNewsBean;
import com.velvalia.net.utils.DateUtil;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.view.MyGridView;
import com.velvalia.net.view.MyListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HomeFragment extends Fragment {

	private View homeView;
	Button btnGongqiu, btnBaojia, btnNews, btnForum;
	Button btnPublishGongqiu, btnPublishNews, btnPublishForum;
	MyGridView gridGongqiu;
	MyListView lvNews;
	MyListView lvForum;
	/**
	 * Filled by getHomeList on the worker thread; each map holds the keys id, author, subject,
	 * date, reply, color, digest, views and face.
	 */
	private ArrayList<HashMap<String, String>> forumList;
	HomeNewsAdapter newsAdapter;
	HomeForumAdapter forumAdapter;
	/**
	 * Each map holds the keys written in the type-1 branch of getHomeList, which the grid's click
	 * listener copies into the detail intent.
	 */
	ArrayList<HashMap<String, String>> gongqiuList;
	ArrayList<NewsBean> newsBeans;
	HomeGongqiuAdapter gongqiuAdapter;
	EditText etSearch;
	Button btnSearch;
	// 动态等待
	RelativeLayout relativeWaiting;
	/**
	 * Its background must be an AnimationDrawable, because onCreateView casts it to one and starts
	 * it.
	 */
	ImageView ivWaiting;

	// 加载开始与结束时间
	private long start, end;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		homeView = inflater.inflate(R.layout.fragment_home, container, false);

		btnGongqiu = (Button) homeView.findViewById(R.id.btn_home_gongqiu);
		btnGongqiu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						GongqiuTypeActivity.class);
				startActivity(intent);
			}
		});

		btnBaojia = (Button) homeView.findViewById(R.id.btn_home_baojia);
		btnBaojia.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						BaojiaListActivity.class);
				startActivity(intent);
			}
		});

		btnNews = (Button) homeView.findViewById(R.id.btn_home_news);
		btnNews.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), NewsActivity.class);
				startActivity(intent);
			}
		});

		btnForum = (Button) homeView.findViewById(R.id.btn_home_forum);
		btnForum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ForumActivity.class);
				startActivity(intent);
			}
		});

		btnPublishGongqiu = (Button) homeView
				.findViewById(R.id.btn_home_publish_gongqiu);
		btnPublishGongqiu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null or empty MainActivity.loginedUsername counts as logged out; the gongqiu,
				// news and forum publish buttons pass 1, 2 and 3 to checkPublish.
				if (MainActivity.loginedUsername == null
						|| MainActivity.loginedUsername.equals("")) {
					showLoginAlert();
				} else {
					((MainActivity) getActivity()).checkPublish(1);
				}
			}
		});

		btnPublishNews = (Button) homeView
				.findViewById(R.id.btn_home_publish_news);
		btnPublishNews.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MainActivity.loginedUsername == null
						|| MainActivity.loginedUsername.equals("")) {
					showLoginAlert();
				} else {
					((MainActivity) getActivity()).checkPublish(2);
				}
			}
		});

		btnPublishForum = (Button) homeView
				.findViewById(R.id.btn_home_publish_forum);
		btnPublishForum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MainActivity.loginedUsername == null
						|| MainActivity.loginedUsername.equals("")) {
					showLoginAlert();
				} else {
					((MainActivity) getActivity()).checkPublish(3);
				}
			}
		});

		gridGongqiu = (MyGridView) homeView.findViewById(R.id.grid_home_gongqiu);
		lvNews = (MyListView) homeView.findViewById(R.id.lv_home_news);
		lvForum = (MyListView) homeView.findViewById(R.id.lv_home_forum);

		relativeWaiting = (RelativeLayout) homeView
				.findViewById(R.id.relative_home_waiting);
		ivWaiting = (ImageView) homeView.findViewById(R.id.iv_home_waiting);
		// 帧动画
		AnimationDrawable animationDrawable = (AnimationDrawable) ivWaiting
				.getBackground();
		// Started here and left running; the layer holding it is hidden only when the
		// WHAT_LOAD_HOME message is handled.
		animationDrawable.start();

		etSearch = (EditText) homeView.findViewById(R.id.et_home_search);
		btnSearch = (Button) homeView.findViewById(R.id.btn_home_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Blank or whitespace-only input does nothing; otherwise the trimmed keyword goes
				// to SearchActivity under "keyword" and the box is cleared after launch.
				if (!etSearch.getText().toString().trim().equals("")) {
					Intent intent = new Intent(getActivity(),
							SearchActivity.class);
					intent.putExtra("keyword", etSearch.getText().toString()
							.trim());
					getActivity().startActivity(intent);
					etSearch.setText("");
				}
			}
		});

		// 开启异步加载首页的线程
		start = System.currentTimeMillis();
		// Returns at once; the lists stay unset and the waiting layer stays visible until the
		// worker thread posts its message.
		loadHomeData();

		return homeView;
	}

	protected static final int WHAT_LOAD_HOME = 1;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
	 * handleMessage runs on that thread and may touch views, unlike the worker thread in
	 * loadHomeData.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Adapters are rebuilt from the lists just replaced by getHomeList; after a failed
			// fetch the lists are empty, so the views show nothing but the waiting layer is still
			// hidden.
			case WHAT_LOAD_HOME:
				gongqiuAdapter = new HomeGongqiuAdapter(getActivity(),
						gongqiuList, gridGongqiu);
				gridGongqiu.setAdapter(gongqiuAdapter);
				gridGongqiu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The position indexes gongqiuList directly because the adapter was built
						// from that same list.
						HashMap<String, String> map = gongqiuList
								.get(position);
						Intent intent = new Intent(getActivity(),
								GongqiuDetailActivity.class);
						intent.putExtra("title", map.get("title"));
						intent.putExtra("pinzhong", map.get("pinzhong"));
						intent.putExtra("shangshiqi", map.get("shangshiqi"));
						intent.putExtra("name", map.get("name"));
						intent.putExtra("phone", map.get("phone"));
						intent.putExtra("id", map.get("id"));
						intent.putExtra("litpic", map.get("litpic"));
						intent.putExtra("desc", map.get("desc"));
						intent.putExtra("color", map.get("color"));
						intent.putExtra("nativeplace", map.get("nativeplace"));
						intent.putExtra("pubdate", map.get("pubdate"));
						getActivity().startActivity(intent);
					}
				});

				newsAdapter = new HomeNewsAdapter(getActivity(), newsBeans,
						lvNews);
				lvNews.setAdapter(newsAdapter);
				lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						NewsBean bean = newsBeans.get(position);
						// Only text news opens a detail screen; a click on an item of any other
						// type does nothing.
						if (bean.getType() == NewsBean.TYPE_TEXT) {
							TextNewsBean textBean = (TextNewsBean) bean;
							Intent intent = new Intent(getActivity(),
									NewsDetailActivity.class);
							intent.putExtra("newsid", textBean.getId());
							getActivity().startActivity(intent);
						}
					}
				});

				forumAdapter = new HomeForumAdapter(getActivity(), forumList);
				lvForum.setAdapter(forumAdapter);
				lvForum.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(getActivity(),
								ForumDetailActivity.class);
						// The forum's "views" value is sent under the key "click".
						intent.putExtra("forumid", forumList.get(position).get(
								"id"));
						intent.putExtra("click", forumList.get(position).get(
								"views"));
						intent.putExtra("face", forumList.get(position).get(
								"face"));
						startActivity(intent);
					}
				});

				end = System.currentTimeMillis();

				// 去掉动态等待
				relativeWaiting.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		};
	};

	private void loadHomeData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 加载
				try {
					// Fixed 200 ms pause before the request; an interrupt is only logged and the
					// load continues.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The message is posted whether or not the fetch succeeded, so the handler runs
				// once for each loadHomeData call.
				getHomeList(getHomeString());
				Message msg = handler.obtainMessage(WHAT_LOAD_HOME);
				msg.sendToTarget();
			}
		}).start();
	}

	private String getHomeString() {
		String ret = "";
		HttpClient httpclient = new DefaultHttpClient();
		// The operation is chosen by the query parameter key=getHome; the POST body is an empty
		// UTF-8 form.
		String uri = GetConnParams.getConnUri() + "/productServlet?" + "key="
				+ "getHome";
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			HttpPost httppost = new HttpPost(uri);
			HttpEntity httpEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			httppost.setEntity(httpEntity);
			HttpResponse httpResponse = httpclient.execute(httppost);
			int code = httpResponse.getStatusLine().getStatusCode();
			// Only a 200 status yields a body, which is trimmed; any other status or a protocol or
			// I/O error leaves ret as the empty string, which getHomeList treats as no data.
			if (code == HttpStatus.SC_OK) {
				ret = EntityUtils.toString(httpResponse.getEntity());
				ret = ret.trim();
			}
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return ret;
	}

	private void getHomeList(String homeData) {
		// All three lists are replaced before parsing, so each call starts from empty lists and an
		// empty response leaves them empty rather than null.
		gongqiuList = new ArrayList<HashMap<String, String>>();
		newsBeans = new ArrayList<NewsBean>();
		forumList = new ArrayList<HashMap<String, String>>();
		// A null argument also returns here, because "".equals(null) is false and the final null
		// check catches it.
		if ((homeData == "") || ("".equals(homeData)) || (homeData == null)) {
			return;
		} else {
			// Records are separated by "oooooo"; the first field of each record tags it as 1, 2 or
			// 3, and a record with any other tag is skipped.
			String[] strArray = homeData.split("oooooo");
			for (int i = 0; i < strArray.length; i++) {
				// The limit of -1 keeps trailing empty fields, so the fixed indices below stay
				// aligned even when the last fields are blank.
				String[] strs = strArray[i].split("===", -1);
				if (strs[0].equals("1")) {
					// gongqiu
					HashMap<String, String> map = new HashMap<String, String>();
					// Type-1 records are read at indices 1 to 14, so each needs at least 15
					// fields.
					map.put("id", strs[1]);
					// When the title field is the literal "NULL", the title is built as area text
					// + pinzhong + ":" + name; for example, area "A", pinzhong "B" and name "C"
					// give "AB:C".
					if (strs[2].equals("NULL")) {
						// address + pinzhong : name
						String nativeplace = strs[4];
						String address = AreaOpe.GetArea(nativeplace);
						String pinzhong = strs[10];
						String name = strs[11];
						map.put("title", address + pinzhong + ":" + name);
					} else {
						map.put("title", strs[2]);
					}
					map.put("litpic", strs[3]);
					map.put("nativeplace", strs[4]);
					// pubdate is stored only after DateUtil.getYMD reformats it; the raw value is
					// not kept.
					map.put("pubdate", DateUtil.getYMD(strs[5]));
					// The two fields are joined with " - "; for example, "3" and "5" become "3 -
					// 5".
					map.put("shangshiqi", strs[6] + " - " + strs[7]);
					map.put("click", strs[8]);
					map.put("shangshi", strs[9]);
					map.put("pinzhong", strs[10]);
					map.put("name", strs[11]);
					map.put("phone", strs[12]);
					map.put("desc", strs[13]);
					map.put("color", strs[14]);
					gongqiuList.add(map);
				} else if (strs[0].equals("2")) {
					// news
					String id = strs[1];
					// Type-2 records are read at indices 1 to 7; sortrank serves as the date and
					// is shortened by DateUtil.getMD.
					String typeid = strs[2];
					String sortrank = strs[3];
					String title = strs[4];
					String litpic = strs[5];
					String color = strs[6];
					String abs = strs[7];
					TextNewsBean textNews = new TextNewsBean(id, title,
							DateUtil.getMD(sortrank), color, abs, litpic);
					newsBeans.add(textNews);
				} else if (strs[0].equals("3")) {
					// forum
					HashMap<String, String> map = new HashMap<String, String>();
					// Type-3 records are read at indices 1 to 11; fields 2 and 4 are not stored,
					// and strs[6] is shortened by DateUtil.getMD.
					map.put("id", strs[1]);
					map.put("author", strs[3]);
					map.put("subject", strs[5]);
					map.put("date", DateUtil.getMD(strs[6]));
					map.put("reply", strs[7]);
					map.put("color", strs[8]);
					map.put("digest", strs[9]);
					map.put("views", strs[10]);
					map.put("face", strs[11]);
					forumList.add(map);
				}
			}
		}
	}

	/**
	 * 检查当前网络是否可用
	 */
	public boolean checkNetworkConnected() {
		// True only when an active network exists and reports itself connected; no active network
		// gives false.
		ConnectivityManager connMgr = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	/**
	 * Cancel just dismisses the dialog. Confirm closes it, calls checkPublish(0), then clears the
	 * static username, sets nologindays to -1 and clears LoginSP through its editor.
	 */
	public void showLoginAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("提示").setMessage("您尚未登录，登录以后才能发布！")
				.setCancelable(true).setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						((MainActivity) getActivity()).checkPublish(0);
						MainActivity.loginedUsername = "";
						MainActivity.nologindays = -1;
						MainActivity.LoginSP.edit().clear().commit();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
