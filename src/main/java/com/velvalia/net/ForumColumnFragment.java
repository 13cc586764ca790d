/*
 * Shows one forum's article list inside a pull-down list that pages through results from an HTTP
 * servlet. onCreateView reads the forum id and title from the arguments and wires the filter
 * controls, then builds the list through addPullDown. The initial load, pull-to-refresh and
 * load-more each fetch and parse one page on a new worker thread. Each posts the parsed list to
 * mUIHandler, which updates the adapter and the pull-down state. The page number and the three
 * filter flags are shared fields: worker threads read them, and UI callbacks set them.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvalia.net.adapter.ForumColumnAdapter;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Acts as its own pull-down listener, whose onRefresh and onMore callbacks are below, and as the
 * item-click listener of every list it builds.
 */
public class ForumColumnFragment extends Fragment implements OnPullDownListener, OnItemClickListener{

	/**
	 * Message codes let the single Handler tell an initial load, a refresh and a load-more apart,
	 * since all three deliver the same list type.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
	
	/**
	 * fid is sent as a form field on every request, and title is only shown in the header.
	 */
	String fid;
	String title;
	private View forumView;
	private Button btnToggle, btnBack, btnRemen;
	private TextView tvTitle;
	private LinearLayout linearForum, layout;
	private ListView listview, remenListView;
	private ForumColumnAdapter adapter;
	private PullDownLinearLayout pulldown;
	private CheckBox cbJinghua, cbReply;
	private PopupWindow popupWindow;
	
	/**
	 * forumList is the list the adapter was built over, so refresh and load-more change it in
	 * place rather than replacing it. It stays null until the first load delivers a result.
	 */
	private ArrayList<HashMap<String, String>> forumList;
	/**
	 * 1-based page number sent with each request. It is reset to 1 on a rebuild or refresh and
	 * raised before each load-more.
	 */
	private int page = 1;
	/**
	 * jinghua and reply hold "0" or "1". remen holds the chosen popup index as a string, from "0"
	 * to "3".
	 */
	private String jinghua = "0", reply = "0", remen = "0";
	private String[] remenArray = {"不限", "三天内","一周内", "一月内"};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceSate) {
		forumView = inflater.inflate(R.layout.forum_fragment, null, false);
		btnToggle = (Button)forumView.findViewById(R.id.btn_forum_toggle);
		btnToggle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ForumActivity.mSlidingMenu.toggle();
			}
		});
		
		btnBack = (Button)forumView.findViewById(R.id.btn_forum_back);
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		
		// getArguments() must return a bundle, or this throws before any view is wired.
		fid = getArguments().getString("fid");
		title = getArguments().getString("title");
		tvTitle = (TextView)forumView.findViewById(R.id.tv_forum_title);
		tvTitle.setText(title);
		
		linearForum = (LinearLayout)forumView.findViewById(R.id.linear_forum);
		
		cbJinghua = (CheckBox)forumView.findViewById(R.id.cb_forum_jinghua);
		// Toggling the checkbox sets the flag and then rebuilds the list, so results restart at
		// page 1 with the new filter.
		cbJinghua.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					jinghua = "1";
				} else {
					jinghua = "0";
				}
				updatePullDown();
			}
		});
		
		btnRemen = (Button)forumView.findViewById(R.id.btn_forum_remen);
		btnRemen.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showRemenPopupWindow();
			}
		});
		
		cbReply = (CheckBox)forumView.findViewById(R.id.cb_forum_reply);
		cbReply.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					reply = "1";
				} else {
					reply = "0";
				}
				updatePullDown();
			}
		});
		
		// Must run after linearForum is found, because the pull-down is added into it.
		addPullDown();
		
		return forumView;
	}

	public void addPullDown(){
		// A new pull-down and list are made on each call, so the listeners are attached again
		// here.
		pulldown = new PullDownLinearLayout(getActivity());
		pulldown.setOnPullDownListener(this);
		listview = pulldown.getListView();
		listview.setOnItemClickListener(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		linearForum.addView(pulldown,lp);
		page = 1;
		loadData();
	}
	
	public void updatePullDown(){
		// The old pull-down is dropped, but a worker started for it can still post a message. The
		// Handler then updates whichever list and pull-down are current.
		linearForum.removeView(pulldown);
		pulldown = null;
		addPullDown();
	}
	
	/**
	 * Does blocking network I/O, so it is only called from worker threads here. A non-200 status
	 * or an IOException leaves ret as "", which parses to an empty list.
	 */
	private String getForumString() {
		String ret = "";
		HttpClient client = new DefaultHttpClient();
		// The action is chosen by a query parameter, and the filters go in a UTF-8 form body.
		String uri = GetConnParams.getConnUri() + "/forumServlet?key=listArticle";
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fid", fid));
			params.add(new BasicNameValuePair("page", String.valueOf(page)));
			params.add(new BasicNameValuePair("jinghua", jinghua));
			params.add(new BasicNameValuePair("remen", remen));
			// The reply flag goes out under the field name "huifu".
			params.add(new BasicNameValuePair("huifu", reply));
			HttpPost request = new HttpPost(uri);
			HttpEntity httpEntity = new UrlEncodedFormEntity(params,HTTP.UTF_8);
			request.setEntity(httpEntity);
			HttpResponse response = client.execute(request);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				ret = EntityUtils.toString(response.getEntity()).trim();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Splits the body into records on "oooooo" and each record into fields on "===". Each record
	 * needs at least 12 fields because index 11 is read, and fields 1 and 3 are skipped. The date
	 * field is passed through DateUtil.getMD before it is stored.
	 */
	private ArrayList<HashMap<String, String>> getForumList(String forumString) {
		ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String,String>>();
		// An empty body yields an empty list, which the load-more branch treats as the end of the
		// data.
		if(forumString!="" && !"".equals(forumString) && forumString!=null){
			String[] strArray = forumString.split("oooooo");
			for(int i=0; i<strArray.length; i++){
				String[] forum = strArray[i].split("===");
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", forum[0]);
				map.put("author", forum[2]);
				map.put("subject", forum[4]);
				map.put("date", DateUtil.getMD(forum[5]));
				map.put("reply", forum[6]);
				map.put("color", forum[7]);
				map.put("face", forum[8]);
				map.put("fname", forum[9]);
				map.put("digest", forum[10]);
				map.put("views", forum[11]);
				ret.add(map);
			}
		}
		return ret;
	}

	/**
	 * Created with no Looper argument, so it handles messages on the thread that constructed the
	 * fragment. All adapter and view changes happen here rather than in the workers.
	 */
	private Handler mUIHandler = new Handler() {
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case WHAT_DID_LOAD_DATA:
				if(msg.obj != null){
					forumList = (ArrayList<HashMap<String, String>>) msg.obj;
					// The first load creates the adapter over the delivered list and enables
					// automatic load-more on the pull-down.
					adapter = new ForumColumnAdapter(getActivity(), forumList);
					listview.setAdapter(adapter);
					pulldown.enableAutoFetchMore(true, 1);
				}
				pulldown.notifyDidLoad();
				break;
			case WHAT_DID_REFRESH:
				// Clears and refills the same list object so the existing adapter sees the new
				// rows. This assumes an earlier load has already set forumList and adapter.
				forumList.clear();
				forumList.addAll(0, (ArrayList<HashMap<String, String>>) msg.obj);
				adapter.notifyDataSetChanged();
				pulldown.notifyDidRefresh();
				break;
			case WHAT_DID_MORE:
				ArrayList<HashMap<String, String>> more = (ArrayList<HashMap<String, String>>) msg.obj;
				// An empty page calls notifyDidDone instead of notifyDidMore. The page counter
				// keeps its raised value.
				if(more.size()==0){
					adapter.notifyDataSetChanged();
					pulldown.notifyDidDone();
				} else {
					forumList.addAll(more);
					adapter.notifyDataSetChanged();
					pulldown.notifyDidMore();
				}
				break;
			}
		}
	};
	
	private void loadData() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The fetch and the parse both run on this worker thread, and only the finished
				// list crosses to the Handler.
				ArrayList<HashMap<String, String>> mapArray = getForumList(getForumString());
				Message msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
				msg.obj = mapArray;
				msg.sendToTarget();
			}
		}).start();
	}

	@Override
	public void onRefresh() {
		// The reset happens before the thread starts, so getForumString reads page 1.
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

	@Override
	public void onMore() {
		// The increment happens before the fetch. For example, after the initial page 1, the first
		// load-more requests page 2.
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
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(),ForumDetailActivity.class);
		// The click position is used directly as an index into forumList. The row's id, views and
		// face values are passed on as the "forumid", "click" and "face" extras.
		intent.putExtra("forumid", forumList.get(position).get("id"));
		intent.putExtra("click", forumList.get(position).get("views"));
		intent.putExtra("face", forumList.get(position).get("face"));
		
		startActivity(intent);
	}

	public void showRemenPopupWindow(){
		// 一个自定义的布局，作为显示的内容
	    layout = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.popupwindow_forum_remen, null);
	    
	    remenListView = (ListView)layout.findViewById(R.id.list_remen);
	    ArrayAdapter<String> remenAdapter = new ArrayAdapter<String>(getActivity(), R.layout.tv_forum_remen_popup, R.id.tv_forum_remen, remenArray);
	    remenListView.setAdapter(remenAdapter);
	    remenListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stores the row index as the filter value, so choosing the third entry sends
				// remen="2". Index 0 puts back the default button label instead of the entry text.
				remen = position+"";
				popupWindow.dismiss();
				if(position==0){
					btnRemen.setText("近期热门");
				} else {
					btnRemen.setText(remenArray[position]);
				}
				updatePullDown();
			}
		});
	    
	    // A background drawable, together with outside-touchable and focusable, lets touches
	    // outside the popup dismiss it.
	    popupWindow = new PopupWindow(getActivity());
	    popupWindow.setBackgroundDrawable(new BitmapDrawable());
	    popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
	    popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
	    popupWindow.setOutsideTouchable(true);
	    popupWindow.setFocusable(true);
	    
	    popupWindow.setContentView(layout);

	    // Centred over the activity's forum container, found through the activity rather than
	    // forumView.
	    popupWindow.showAtLocation((View) getActivity().findViewById(R.id.linear_forum),Gravity.CENTER, 0, 0);
	}
}
