/*
 * Shows one forum's article list in a pull-down list, fetching pages by HTTP POST on background
 * threads and applying the results on the UI thread through a Handler. The forum id and title come
 * from the fragment arguments. Every request also sends page and the three filter strings jinghua,
 * reply and remen. Changing any filter rebuilds the pull-down layout, which resets page to 1 and
 * reloads. Refresh refetches page 1, and load-more increments page before fetching. Each worker
 * posts a message whose what code tells handleMessage whether to bind a new adapter, replace the
 * list contents or append to them.
 */
package com.velvalia.net;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvalia.net.adapter.ForumHomeAdapter;
import com.velvalia.net.utils.DateUtil;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.view.PullDownLinearLayout;
import com.velvalia.net.view.PullDownLinearLayout.OnPullDownListener;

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
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 论坛列表首页
 * 
 */
public class ForumHomeFragment extends Fragment implements
		OnPullDownListener, OnItemClickListener {

	private PullDownLinearLayout pulldown;
	private ForumHomeAdapter adapter;
	private ListView listview;
	/**
	 * Sent as the "page" parameter; reset to 1 by addPullDown and onRefresh, and incremented by
	 * onMore before its request is built.
	 */
	private int page = 1;
	/**
	 * Backing list shared with the adapter; refresh and load-more change it in place and then
	 * notify the adapter, and onItemClick reads the tapped row from it by position.
	 */
	private ArrayList<HashMap<String, String>> forumList;
	/**
	 * Message codes that loadData, onRefresh and onMore post to mUIHandler; each selects how the
	 * fetched list is applied.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;

	/**
	 * Filter values sent with every request: jinghua and reply are "0" or "1" from the checkboxes
	 * (reply goes under the key "huifu"), and remen is the chosen popup row index as a string, "0"
	 * to "3".
	 */
	private String jinghua = "0";
	private String reply = "0";
	private String remen = "0";

	private CheckBox cbJinghua, cbReply;
	private PopupWindow popupWindow;
	private ListView remenListView;
	/**
	 * The index of the chosen row becomes remen, so the order of this array sets the value sent to
	 * the server.
	 */
	private String[] remenArray = new String[] { "不限", "三天内", "一周内", "一月内" };
	private LinearLayout layout;

	private LinearLayout linearForum;

	private Button btnToggle, btnBack;
	private Button btnRemen;
	private View forumView;
	String fid;
	String title;
	private TextView tvTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		forumView = inflater.inflate(R.layout.forum_fragment, container, false);

		btnToggle = (Button) forumView.findViewById(R.id.btn_forum_toggle);
		btnToggle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ForumActivity.mSlidingMenu.toggle();
			}
		});

		btnBack = (Button) forumView.findViewById(R.id.btn_forum_back);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		// getArguments() must not be null here; fid is kept for every later request.
		fid = getArguments().getString("fid");
		title = getArguments().getString("title");

		tvTitle = (TextView) forumView.findViewById(R.id.tv_forum_title);
		tvTitle.setText(title);

		linearForum = (LinearLayout) forumView.findViewById(R.id.linear_forum);
		// 精华复选框
		cbJinghua = (CheckBox) forumView.findViewById(R.id.cb_forum_jinghua);
		cbJinghua
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Each toggle rebuilds the list, so results restart at page 1 with the new
						// filter.
						if (isChecked) {
							jinghua = "1";
						} else {
							jinghua = "0";
						}
						updatePullDown();
					}
				});

		btnRemen = (Button) forumView.findViewById(R.id.btn_forum_remen);
		btnRemen.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showRemenPopupWindow();
			}
		});

		// 有回复复选框
		cbReply = (CheckBox) forumView.findViewById(R.id.cb_forum_reply);
		cbReply.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					reply = "1";
				} else {
					reply = "0";
				}
				updatePullDown();
			}
		});

		// Must run after linearForum is found, because addPullDown adds the list into it and
		// starts the first load.
		addPullDown();

		return forumView;
	}

	/**
	 * 加入pulldown布局
	 */
	public void addPullDown() {
		// A fresh layout is built on each call and wired to this fragment for refresh, load-more
		// and item-click callbacks.
		pulldown = new PullDownLinearLayout(getActivity());
		pulldown.setOnPullDownListener(this);
		listview = pulldown.getListView();
		listview.setOnItemClickListener(this);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		linearForum.addView(pulldown, lp);
		// Reset before loadData so that a rebuilt list always starts from the first page.
		page = 1;
		loadData();
	}
	
	/**
	 * 更新pulldown内容
	 */
	public void updatePullDown() {
		// Removing the old layout first leaves only one list in linearForum; the handler works on
		// whichever pulldown and listview are current when its message arrives.
		linearForum.removeView(pulldown);
		pulldown = null;
		addPullDown();
	}

	/**
	 * 得到论坛列表内容字符串
	 */
	private String getForumString() {
		// Stays empty when the status is not 200 or an exception is caught, and getForumList turns
		// that into an empty list.
		String ret = "";
		HttpClient client = new DefaultHttpClient();
		String uri = GetConnParams.getConnUri() + "/forumServlet?key=listArticle";
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fid", fid));
			params.add(new BasicNameValuePair("page", String.valueOf(page)));
			params.add(new BasicNameValuePair("jinghua", jinghua));
			params.add(new BasicNameValuePair("remen", remen));
			params.add(new BasicNameValuePair("huifu", reply));
			HttpPost request = new HttpPost(uri);
			// Parameters are form-encoded as UTF-8 in the POST body, while the key stays in the
			// query string.
			HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(httpEntity);
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ret = EntityUtils.toString(response.getEntity());
				ret = ret.trim();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * 解析content字符串得到arrayList
	 */
	private ArrayList<HashMap<String, String>> getForumList(String content) {
		ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();
		// Null or empty content gives an empty list; for null the first two checks are false, so
		// the null check is reached before split.
		if (content == "" || "".equals(content) || content == null) {
			return ret;
		} else {
			// 拆分出每条帖子的字段
			String strArray[] = content.split("oooooo");
			// Records are split on "oooooo" and fields on "==="; fields 0, 2 and 4 to 11 are read,
			// and 1 and 3 are skipped. Example: "7===a===ann===b===Hi===..." gives id "7", author
			// "ann" and subject "Hi".
			for (int i = 0; i < strArray.length; i++) {
				String forum[] = strArray[i].split("===");
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", forum[0]);
				map.put("author", forum[2]);
				map.put("subject", forum[4]);
				// Only the date field is converted, through DateUtil.getMD, before it is stored.
				map.put("date", DateUtil.getMD(forum[5]));
				map.put("reply", forum[6]);
				map.put("color", forum[7]);
				map.put("face", forum[8]);
				map.put("fname", forum[9]);
				map.put("digest", forum[10]);
				map.put("views", forum[11]);
				ret.add(map);
			}
			return ret;
		}
	}

	/**
	 * load数据
	 */
	private void loadData() {
		// The fetch runs off the UI thread after a 200 ms sleep; the result goes back through
		// mUIHandler so that views are only touched on the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ArrayList<HashMap<String, String>> mapArray = getForumList(getForumString());
				Message msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
				msg.obj = mapArray;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * UIHandler
	 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			ArrayList<HashMap<String, String>> mapArray;
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				// getForumList always returns a list, so a failed fetch still binds an adapter
				// over an empty list.
				if (msg.obj != null) {
					forumList = (ArrayList<HashMap<String, String>>) msg.obj;
					// The adapter holds forumList itself, so later in-place changes show up after
					// notifyDataSetChanged.
					adapter = new ForumHomeAdapter(getActivity(), forumList, listview);
					listview.setAdapter(adapter);
					// 启动自动响应下一页功能
					pulldown.enableAutoFetchMore(true, 1);
				}
				// 通知加载完毕
				pulldown.notifyDidLoad();
				break;
			case WHAT_DID_REFRESH:
				// Replaces the contents but keeps the same list object the adapter holds.
				forumList.clear();
				forumList.addAll(0, (ArrayList<HashMap<String, String>>) msg.obj);
				adapter.notifyDataSetChanged();
				pulldown.notifyDidRefresh();
				break;
			case WHAT_DID_MORE:
				mapArray = (ArrayList<HashMap<String, String>>) msg.obj;
				// An empty page tells the pull-down there is no more data; otherwise the rows are
				// appended to the end.
				if (mapArray.size() == 0) {
					adapter.notifyDataSetChanged();
					pulldown.notifyDidDone();
				} else {
					forumList.addAll(mapArray);
					adapter.notifyDataSetChanged();
					pulldown.notifyDidMore();
				}
				break;
			}
		}
	};

	/**
	 * 刷新事件接口
	 */
	@Override
	public void onRefresh() {
		// Reset before the thread starts, so the request built inside it asks for page 1.
		page = 1;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ArrayList<HashMap<String, String>> mapArray = getForumList(getForumString());
				Message msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH);
				msg.obj = mapArray;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * 加载更多事件接口
	 */
	@Override
	public void onMore() {
		// Incremented before the fetch, so with page 1 the request asks for page 2.
		page++;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ArrayList<HashMap<String, String>> mapArray = getForumList(getForumString());
				Message msg = mUIHandler.obtainMessage(WHAT_DID_MORE);
				msg.obj = mapArray;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * ListItemClick事件接口
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position indexes forumList directly; the extras carry the article id, its views count
		// under "click", and face.
		Intent intent = new Intent(getActivity(), ForumDetailActivity.class);
		intent.putExtra("forumid", forumList.get(position).get("id"));
		intent.putExtra("click", forumList.get(position).get("views"));
		intent.putExtra("face", forumList.get(position).get("face"));
		startActivity(intent);
	}

	/**
	 * 显示近期热门popupwindow
	 */
	public void showRemenPopupWindow() {
		// The popup layout and its adapter are inflated again on each open.
		layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.popupwindow_forum_remen, null);
		remenListView = (ListView) layout.findViewById(R.id.list_remen);
		remenListView.setAdapter(new ArrayAdapter(getActivity(),
				R.layout.tv_forum_remen_popup, R.id.tv_forum_remen, remenArray));
		remenListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// For example, the third row gives "2". Row 0 restores the button's default label
				// instead of showing its own text, and any choice rebuilds the list.
				remen = position + "";
				popupWindow.dismiss();
				if (position == 0) {
					btnRemen.setText("近期热门");
				} else {
					btnRemen.setText(remenArray[position]);
				}
				updatePullDown();
			}
		});

		popupWindow = new PopupWindow(getActivity());
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(layout);
		// Placed at the centre of linear_forum, looked up through the activity, with no offset.
		popupWindow.showAtLocation((View) getActivity().findViewById(
				R.id.linear_forum), Gravity.CENTER, 0, 0);
	}
}
