/*
 * Shows a two-tab list of system messages and personal messages inside a pull-down list view that
 * supports refresh and loading more pages. Each load, refresh or more request runs on a new
 * thread. The thread posts form fields to a message servlet, parses the delimited reply into lists
 * of string maps and sends them to mUIHandler, tagged with the tab that was checked when the
 * request began. The handler applies the result to sms or pms and to the adapter on the UI thread.
 * After each initial load result, a polling thread refetches the checked tab every second until
 * onDestroy clears isRunning.
 */
package com.velvalia.net;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.velvalia.net.adapter.PMBaseAdapter;
import com.velvalia.net.adapter.SMBaseAdapter;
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

public class MessageListActivity extends Activity implements OnCheckedChangeListener, OnItemClickListener, OnPullDownListener {
    /**
     * Page number sent as the page field. loadData and onRefresh reset it to 1 and onMore raises
     * it, so a first load followed by two onMore calls sends pages 1, 2 and 3.
     */
    int index=1;
	/**
	 * Values of Message.what that tell mUIHandler which request produced a result: initial load,
	 * refresh, next page, or background poll.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
	protected static final int WHAT_DID_BACKGROUND = 3;
	LinearLayout linearMsg;
	ListView listview;
	PullDownLinearLayout pulldown;
	/**
	 * Adapter for listview. It is replaced with a system or personal adapter when a tab's first
	 * data arrives; after that it is only notified of changes.
	 */
	private BaseAdapter adapter;
	RadioGroup rg;
	/**
	 * sms and pms hold the rows for each tab. The adapters are built on these lists, so refresh
	 * and poll results change them in place with clear and addAll rather than replacing them.
	 */
	private ArrayList<HashMap<String, String>> sms;
	private ArrayList<HashMap<String, String>> pms;
	private TextView tvNone;
	private Button btnBack;
	/**
	 * Created on the thread that builds the activity, so handleMessage runs there and may touch
	 * the views. Worker threads only post results to it.
	 */
	private Handler mUIHandler = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			// arg1 is the tab the request was made for; a result for a tab no longer shown is dropped.
			if (msg.arg1 != rg.getCheckedRadioButtonId())
				return;
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				// A null result, from a failed request or an empty reply, shows the none text
				// instead of a list.
				if(msg.obj!=null){
				if (rg.getCheckedRadioButtonId() == R.id.rb_msg_sys) {
					sms = (ArrayList<HashMap<String, String>>) msg.obj;
					adapter = new SMBaseAdapter(MessageListActivity.this,sms);
				} else if (rg.getCheckedRadioButtonId() == R.id.rb_msg_pm) {
					pms = (ArrayList<HashMap<String, String>>) msg.obj;
					adapter = new PMBaseAdapter(MessageListActivity.this,pms,listview);
				}
				listview.setAdapter(adapter);
				listview.setOnItemClickListener(MessageListActivity.this);
				pulldown.enableAutoFetchMore(true, 1);
				pulldown.notifyDidLoad();
				}else
					tvNone.setVisibility(View.VISIBLE);
				pulldown.notifyDidLoad();
				// The poll loop is started after every initial load result, whether or not data
				// arrived.
				getMsgBackground();
				break;
			case WHAT_DID_REFRESH:
				// Refresh replaces every row of the current tab with page 1. A null result keeps
				// the old rows, and the pull-down is told the refresh finished either way.
				if (msg.obj != null) {
                if (rg.getCheckedRadioButtonId() == R.id.rb_msg_pm) {
                    pms.clear();
                    pms.addAll(0, (ArrayList<HashMap<String, String>>) msg.obj);
                } else if (rg.getCheckedRadioButtonId() == R.id.rb_msg_sys) {
                    sms.clear();
                    sms.addAll(0, (ArrayList<HashMap<String, String>>) msg.obj);
                }
				adapter.notifyDataSetChanged();
				}
				pulldown.notifyDidRefresh();
				break;
			case WHAT_DID_MORE:
				ArrayList<HashMap<String, String>> more = (ArrayList<HashMap<String, String>>) msg.obj;
				// A null or empty page means there are no further rows, so the pull-down is told
				// it is done. A non-empty page is appended and the pull-down is told more may
				// follow.
				if (more != null) {
					if (more.size() > 0) {
						if (rg.getCheckedRadioButtonId() == R.id.rb_msg_pm) {
							pms.addAll(more);
						} else if (rg.getCheckedRadioButtonId() == R.id.rb_msg_sys) {
							sms.addAll(more);
						}
					 adapter.notifyDataSetChanged();
					 pulldown.notifyDidMore();
					}else{
						 adapter.notifyDataSetChanged();
						 pulldown.notifyDidDone();
					}
				}else{
					 adapter.notifyDataSetChanged();
					 pulldown.notifyDidDone();	
				}
				break;
			case WHAT_DID_BACKGROUND:
				if(msg.obj!=null){
					if(rg.getCheckedRadioButtonId() == R.id.rb_msg_sys){
						// If the tab's list does not exist yet, the poll result becomes the list
						// and a new adapter is attached, as in an initial load. Otherwise its
						// contents are swapped so the existing adapter keeps its list reference.
						if(sms==null){
							sms = (ArrayList<HashMap<String, String>>) msg.obj;
							adapter = new SMBaseAdapter(MessageListActivity.this,sms);
							listview.setAdapter(adapter);
							listview.setOnItemClickListener(MessageListActivity.this);
							pulldown.enableAutoFetchMore(true, 1);
						}else{
							sms.clear();
							sms.addAll((ArrayList<HashMap<String, String>>) msg.obj);
						}
					}else if(rg.getCheckedRadioButtonId() == R.id.rb_msg_pm){
						if(pms==null){
							pms = (ArrayList<HashMap<String, String>>) msg.obj;
							adapter = new PMBaseAdapter(MessageListActivity.this,pms,listview);
							listview.setAdapter(adapter);
							listview.setOnItemClickListener(MessageListActivity.this);
							pulldown.enableAutoFetchMore(true, 1);
						}else{
							pms.clear();
							pms.addAll((ArrayList<HashMap<String, String>>) msg.obj);
						}
					}
				// Both paths end here, so the list redraws with the poll result and the pull-down
				// leaves its loading state.
				adapter.notifyDataSetChanged();
				pulldown.notifyDidLoad();
				}
				break;
			}
		}
	};
	/**
	 * Guards the poll loop in getMsgBackground. onDestroy clears it, and the loop exits at its
	 * next check.
	 */
	private boolean isRunning = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_msg_list);
		linearMsg = (LinearLayout) findViewById(R.id.linear_msg_list);
		rg = (RadioGroup) findViewById(R.id.rg_msg);
		rg.setOnCheckedChangeListener(this);
		tvNone=(TextView) findViewById(R.id.tv_msg_none);
		btnBack=(Button) findViewById(R.id.btn_msg_list_back);
		btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}	
		});
		// Building the pull-down view also starts the first load for the checked tab.
		addPullDownView();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Switching tabs discards the current pull-down view and builds a new one, which reloads
		// the new tab from page 1.
		tvNone.setVisibility(View.GONE);
         updatePullDown();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only personal message rows open a chat. The row's subject, both user ids, both names and
		// both face fields are copied into the intent from the map at that position in pms.
		if (rg.getCheckedRadioButtonId() == R.id.rb_msg_pm) {
			Intent intent = new Intent(MessageListActivity.this,
					ChatActivity.class);
			HashMap<String, String> pm = pms.get(position);
			intent.putExtra("subject", pm.get("pm_subject"));
			intent.putExtra("fromid", pm.get("pm_msgfromid"));
			intent.putExtra("toid", pm.get("pm_msgtoid"));
			intent.putExtra("fromname", pm.get("pm_msgfrom"));
			intent.putExtra("toname", pm.get("pm_msgto"));
			intent.putExtra("fromface", pm.get("pm_fromface"));
			intent.putExtra("toface", pm.get("pm_toface"));
			startActivity(intent);
		}
	}

	private void addPullDownView() {
		// The list view comes from the pull-down layout, which also receives this activity as its
		// refresh and more listener.
		pulldown=new PullDownLinearLayout(this);
		pulldown.setOnPullDownListener(this);
		listview = pulldown.getListView();
		listview.setOnItemClickListener(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		linearMsg.addView(pulldown, lp);
		loadData();
	}

	public void updatePullDown() {
		tvNone.setVisibility(View.GONE);
		// The old view is removed and dropped before a fresh one is added, so its listeners and
		// scroll state do not carry over.
		linearMsg.removeView(pulldown);
		pulldown=null;
		addPullDownView();
	}

	private void loadData() {
	 index=1;
		final int tab = rg.getCheckedRadioButtonId();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays null if the checked id matches neither tab, which the handler treats like
				// a failed load.
				ArrayList<HashMap<String, String>> mapArray = null;
				// The tab is taken when the request starts and goes with the result as arg1; the
				// handler drops the result if another tab is shown by then.
				switch (tab) {
				case R.id.rb_msg_pm:
					String uri_getPM = GetConnParams.getConnUri()
							+ "/messageServlet?key=getPersonMessage";
					mapArray = getPersonMessageList(getMessageString(uri_getPM,0));
					break;
				case R.id.rb_msg_sys:
					String uri_getSM = GetConnParams.getConnUri()
							+ "/messageServlet?key=getSystemMessage";
					mapArray = getSystemMessageList(getMessageString(uri_getSM,0));
					break;
				}
				// arg1 carries the tab so that a stale result can be dropped. arg2 is not read by
				// the handler.
				Message msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA, tab, 0);
			    msg.obj = mapArray;
			    msg.sendToTarget();
			}
		}).start();
	}

	@Override
	public void onRefresh() {
      index=1;
		final int tab = rg.getCheckedRadioButtonId();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The request starts one second after the pull. An interrupt only prints the
					// trace, and the fetch then goes ahead at once.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ArrayList<HashMap<String, String>> mapArray = null;
				switch (tab) {
				case R.id.rb_msg_pm:
					String uri_getPM = GetConnParams.getConnUri()
							+ "/messageServlet?key=getPersonMessage";
					mapArray = getPersonMessageList(getMessageString(uri_getPM,0));
					break;
				case R.id.rb_msg_sys:
					String uri_getSM = GetConnParams.getConnUri()
							+ "/messageServlet?key=getSystemMessage";
					mapArray = getSystemMessageList(getMessageString(uri_getSM,0));
					break;
				}
				Message msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH, tab, 0);
			    msg.obj = mapArray;
			    msg.sendToTarget();	
			}
		}).start();
	}
	@Override
	public void onMore() {
		// index is raised on the UI thread before the worker starts. getMessageString reads it
		// when it builds the form, so the next page number is sent.
		index++;
		final int tab = rg.getCheckedRadioButtonId();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<HashMap<String, String>> mapArray = null;
				switch (tab) {
				case R.id.rb_msg_pm:
					String uri_getPM = GetConnParams.getConnUri()
							+ "/messageServlet?key=getPersonMessage";
					mapArray = getPersonMessageList(getMessageString(uri_getPM,0));
					break;
				case R.id.rb_msg_sys:
					String uri_getSM = GetConnParams.getConnUri()
							+ "/messageServlet?key=getSystemMessage";
					mapArray = getSystemMessageList(getMessageString(uri_getSM,0));
					break;
				}
				Message msg = mUIHandler.obtainMessage(WHAT_DID_MORE, tab, 0);
			    msg.obj = mapArray;
			    msg.sendToTarget();
			}
		}).start();
	}

    /**
     * fromstart is 0 for load, refresh and more; the polls send 1, which returns every page
     * loaded so far.
     */
    private String getMessageString(String uri,int fromstart) {
	// Posts a UTF-8 form holding the logged-in user id and rank from MainActivity.LoginSP, the
	// current index as page, and fromstart. It returns the trimmed body only for HTTP 200. Any
	// other status, or a protocol or I/O error, gives an empty string, which the parsers turn into
	// null.
	HttpClient client = new DefaultHttpClient();
	String result="";
	try {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String loginedUserId = MainActivity.LoginSP.getString("user_id_sp",
				"");
		String rank=MainActivity.LoginSP.getString("rank","");
		params.add(new BasicNameValuePair("mid", loginedUserId));
		params.add(new BasicNameValuePair("page", String.valueOf(index)));
		params.add(new BasicNameValuePair("rank",rank));
		params.add(new BasicNameValuePair("fromstart", String.valueOf(fromstart)));
		HttpPost request = new HttpPost(uri);
		HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
		request.setEntity(httpEntity);
		HttpResponse response = client.execute(request);
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			result = EntityUtils.toString(response.getEntity()).trim();
		}
	} catch (ClientProtocolException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}
	return result;
    }

	/*
	 * 解析私信，各条以oooooo分隔，字段以===分隔
	 */
	private ArrayList<HashMap<String, String>> getPersonMessageList(
			String result) {
		ArrayList<HashMap<String, String>> listPM = new ArrayList<HashMap<String, String>>();
		// The condition passes only for a non-null, non-empty string. Each record needs at least
		// eleven fields in the fixed order below, and onItemClick reads several of these keys by
		// name.
		if (result != ""&&!"".equals(result)&&result!=null) {
			String[] pmArray = result.split("oooooo");
			for (int i = 0; i < pmArray.length; i++) {
				String[] msg = pmArray[i].split("===");
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("pm_pmid", msg[0]);
				map.put("pm_msgfromid", msg[1]);
				map.put("pm_msgfrom", msg[2]);
				map.put("pm_msgtoid",msg[3]);
				map.put("pm_msgto", msg[4]);
				map.put("pm_subject", msg[5]);
				map.put("pm_dateline", msg[6]);
				map.put("pm_message", msg[7]);
				map.put("pm_fromface", msg[8]);
				map.put("pm_toface", msg[9]);
				map.put("pm_new", msg[10]);
				listPM.add(map);
			}
			return listPM;
		}
		return null;
	}

	private ArrayList<HashMap<String, String>> getSystemMessageList(
			String result) {
		ArrayList<HashMap<String, String>> listSM = new ArrayList<HashMap<String, String>>();
		// A record a===b===c===d becomes sm_pid a, sm_title b, sm_content c and sm_dateline d.
		// Fields after the fourth are ignored.
		if (result != ""&&!"".equals(result)&&result!=null) {
			String[] smArray = result.split("oooooo");
			for (int i = 0; i < smArray.length; i++) {
				String[] msg = smArray[i].split("===");
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("sm_pid", msg[0]);
				map.put("sm_title", msg[1]);
				map.put("sm_content", msg[2]);
				map.put("sm_dateline", msg[3]);
				listSM.add(map);
			}
			return listSM;
		}
		return null;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
//获取消息
	protected void getMsgBackground() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each pass reads the checked tab afresh, fetches it, posts the result tagged with
				// that tab, then sleeps one second.
				while (isRunning) {
				ArrayList<HashMap<String, String>> mapArray = null;
	                int tab = rg.getCheckedRadioButtonId();
	                switch (tab) {
	                case R.id.rb_msg_pm:
	                    String uri_getPM = GetConnParams.getConnUri()
	                        + "/messageServlet?key=getPersonMessage";
	                    mapArray = getPersonMessageList(getMessageString(uri_getPM,1));
	                    break;
	                case R.id.rb_msg_sys:
	                    String uri_getSM = GetConnParams.getConnUri()
	                        + "/messageServlet?key=getSystemMessage";
	                    mapArray = getSystemMessageList(getMessageString(uri_getSM,1));
	                    break;
	                }
					Message msg = mUIHandler.obtainMessage(WHAT_DID_BACKGROUND, tab, 0);
				    msg.obj = mapArray;
				    msg.sendToTarget();
				try {
                  Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				}
			}
		}).start();
 }
	
	@Override
	protected void onDestroy() {
     super.onDestroy();
     // Stops the poll loop. A request already in flight still posts its result, which the handler
     // applies only if its tab is still checked.
     isRunning=false;
	}

	public void sendPM(View view){
		// Opens the new personal message screen with no extras.
		Intent intent=new Intent(this,NewPMActivity.class);
		startActivity(intent);
	}
}
