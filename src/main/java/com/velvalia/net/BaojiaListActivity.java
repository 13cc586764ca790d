/*
 * Shows a paged, pull-to-refresh list of price quotes fetched from a server and filtered by a set
 * of category ids. onCreate turns seven fixed category lists from ArcTypeUtil into maps, builds
 * the starting typeIds filter from the fruit list, and adds a PullDownLinearLayout whose setup
 * starts the first load. Each load, refresh or load-more runs getBJResult and then getListBJ on a
 * background thread, and posts the parsed rows to mUIHandler, which installs or updates the
 * SimpleAdapter on the main thread. The fields page, typeIds and typeName decide what each request
 * asks for. Returning from the category picker rewrites typeIds and rebuilds the list from page 1.
 */
package com.velvalia.net;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;

import com.velvalia.net.bean.ArcTypeBean;
import com.velvalia.net.bean.AreaOpe;
import com.velvalia.net.utils.ArcTypeUtil;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.utils.OtherUtils;
import com.velvalia.net.view.PullDownLinearLayout;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
 * Acts as its own listener for pull gestures from the list wrapper, for row taps and for changes
 * of the category radio buttons.
 */
public class BaojiaListActivity extends Activity implements
		PullDownLinearLayout.OnPullDownListener, AdapterView.OnItemClickListener,
		RadioGroup.OnCheckedChangeListener {

	/**
	 * Container that holds the current PullDownLinearLayout; updatePullDown removes the old one
	 * from it and addPullDown adds a new one.
	 */
	private LinearLayout linearBaojiaList;
	private RadioGroup rg;

	private final static String TAG = "PublishFragment";

	/**
	 * Message codes posted from worker threads to mUIHandler; each one selects how a parsed page
	 * is merged into the displayed list.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;

	private PullDownLinearLayout pulldown;
	private ListView listview;
	/**
	 * One-based page number sent with every request; addPullDown and onRefresh reset it to 1 and
	 * onMore increments it, always before the worker thread reads it.
	 */
	int page = 1;

	/**
	 * Parenthesised, comma-separated id filter, e.g. fruit ids 3 and 5 give "( 0 ,3,5)"; the
	 * leading 0 means an empty category still yields "( 0 )".
	 */
	private String typeIds;
	private String typeName;// 具体品种名称

	/**
	 * Each category list holds maps with keys id, name and imgid; they are built once in onCreate
	 * and read again by onActivityResult to rebuild typeIds for the checked radio button.
	 */
	private ArrayList<Map<String, Object>> guaguoItems = new ArrayList<Map<String, Object>>();// 瓜果类数据集合
	private ArrayList<Map<String, Object>> shucaiItems = new ArrayList<Map<String, Object>>();// 蔬菜
	private ArrayList<Map<String, Object>> liangyouItems = new ArrayList<Map<String, Object>>();// 粮油
	private ArrayList<Map<String, Object>> chuqinItems = new ArrayList<Map<String, Object>>();// 畜禽
	private ArrayList<Map<String, Object>> qitaItems = new ArrayList<Map<String, Object>>();// 其他类大
	private ArrayList<Map<String, Object>> nongziItems = new ArrayList<Map<String, Object>>();// 农资
	private ArrayList<Map<String, Object>> zhongmiaoItems = new ArrayList<Map<String, Object>>();// 种苗

	/**
	 * listBaojia backs baojiaAdapter; refresh and load-more change it in place and then call
	 * notifyDataSetChanged, and onItemClick reads rows from it by position.
	 */
	private SimpleAdapter baojiaAdapter;
	private ArrayList<HashMap<String, String>> listBaojia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		// 设置为竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.baojia_list);

		// 分类
		linearBaojiaList = (LinearLayout) findViewById(R.id.linear_baojia_list);
		rg = (RadioGroup) findViewById(R.id.rg_baojia_list);
		rg.setOnCheckedChangeListener(this);
		// Supplies the fixed category lists that the seven loops below copy into maps.
		ArcTypeUtil arcTypeUtil = new ArcTypeUtil();

		// ----------加载瓜果数据begin---------
		guaguoItems.clear();
		// Each loop copies id, name and imgid from every bean into a new map; clearing the list
		// first keeps repeated entries out.
		List<ArcTypeBean> listGuaguos = arcTypeUtil.getGuaguos();
		for (ArcTypeBean bean : listGuaguos) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", bean.getId());
			map.put("name", bean.getName());
			map.put("imgid", bean.getImgid());
			guaguoItems.add(map);
		}
		// ----------加载瓜果数据end---------

		// ----------加载蔬菜数据begin---------
		shucaiItems.clear();
		List<ArcTypeBean> listShucais = arcTypeUtil.getShucais();
		for (ArcTypeBean bean : listShucais) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", bean.getId());
			map.put("name", bean.getName());
			map.put("imgid", bean.getImgid());
			shucaiItems.add(map);
		}
		// ----------加载蔬菜数据end---------

		// ----------加载粮油数据begin---------
		liangyouItems.clear();
		List<ArcTypeBean> listLiangyous = arcTypeUtil.getLiangyous();
		for (ArcTypeBean bean : listLiangyous) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", bean.getId());
			map.put("name", bean.getName());
			map.put("imgid", bean.getImgid());
			liangyouItems.add(map);
		}
		// ----------加载粮油数据end---------

		// ----------加载畜禽数据begin---------
		chuqinItems.clear();
		List<ArcTypeBean> listChuqins = arcTypeUtil.getChuqins();
		for (ArcTypeBean bean : listChuqins) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", bean.getId());
			map.put("name", bean.getName());
			map.put("imgid", bean.getImgid());
			chuqinItems.add(map);
		}
		// ----------加载畜禽数据end---------

		// ----------加载其他数据begin---------
		qitaItems.clear();
		List<ArcTypeBean> listQitas = arcTypeUtil.getQitas();
		for (ArcTypeBean bean : listQitas) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", bean.getId());
			map.put("name", bean.getName());
			map.put("imgid", bean.getImgid());
			qitaItems.add(map);
		}
		// ----------加载其他数据end---------

		// ----------加载农资数据begin---------
		nongziItems.clear();
		List<ArcTypeBean> listNongzis = arcTypeUtil.getNongzi();
		for (ArcTypeBean bean : listNongzis) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", bean.getId());
			map.put("name", bean.getName());
			map.put("imgid", bean.getImgid());
			nongziItems.add(map);
		}
		// ----------加载农资数据end---------

		// ----------加载种苗数据begin---------
		zhongmiaoItems.clear();
		List<ArcTypeBean> listZhongmiaos = arcTypeUtil.getZhongmiao();
		for (ArcTypeBean bean : listZhongmiaos) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", bean.getId());
			map.put("name", bean.getName());
			map.put("imgid", bean.getImgid());
			zhongmiaoItems.add(map);
		}
		// ----------加载种苗数据end---------

		// 分类选择监听器
		rg = (RadioGroup) findViewById(R.id.rg_baojia_list);
		rg.setOnCheckedChangeListener(this);

		// 先加载所有的瓜果数据
		typeIds = "( 0 ";
		Iterator<Map<String, Object>> iter = guaguoItems.iterator();
		while (iter.hasNext()) {
			Map<String, Object> temp = iter.next();
			typeIds += ("," + temp.get("id"));
		}
		typeIds += ")";

		// Has to run after typeIds is set, because it starts the first load, which reads typeIds
		// on a worker thread.
		this.addPullDown();

	}

	/**
	 * Creates a new pull-down wrapper, wires its listener and its list view's row click, fills the
	 * container with it, resets page to 1 and starts the first load for the current filter.
	 */
	public void addPullDown() {
		pulldown = new PullDownLinearLayout(this);
		pulldown.setOnPullDownListener(this);
		listview = pulldown.getListView();
		listview.setOnItemClickListener(this);

		LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		linearBaojiaList.addView(pulldown, lp);
		page = 1;

		this.loadData();
	}

	/**
	 * Throws away the old wrapper and its list view, so the next WHAT_DID_LOAD_DATA message builds
	 * a new adapter for the new filter.
	 */
	public void updatePullDown() {
		linearBaojiaList.removeView(pulldown);
		pulldown = null;
		this.addPullDown();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Clearing typeName makes the next request send pzname "all"; the list itself is rebuilt
		// only through onActivityResult.
		typeName = "";
	}

	/**
	 * 检测网络
	 * */
	public boolean checkNetworkConnected() {
		// 检测网络 判断手机是否联网
		ConnectivityManager connMgr = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, so a null result counts as
		// offline.
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取包含报价信息的字符串
	 * */
	private String getBJResult() {
		// Blocking network call, invoked only from the worker threads started by loadData,
		// onRefresh and onMore.
		HttpClient httpClient = new DefaultHttpClient();
		String uri = GetConnParams.getConnUri() + "/baojiaServlet?key="
				+ "getAllBaojia";
		// Stays "" on a non-200 status or an I/O error, and getListBJ turns "" into an empty list.
		String result = "";

		try {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// Three cases, and page is sent in each: with both typeIds and typeName set, both are
			// sent; with only typeIds, pzname is "all"; with no typeIds, stypeid and pzname are
			// both "all".
			if (typeIds != "" && !"".equals(typeIds) && typeIds != null) {
				if (typeName != "" && !"".equals(typeName) && typeName != null) {
					parameters.add(new BasicNameValuePair("page", String
							.valueOf(page)));
					parameters.add(new BasicNameValuePair("stypeid", typeIds));
					parameters.add(new BasicNameValuePair("pzname", typeName));
				} else {

					parameters.add(new BasicNameValuePair("page", String
							.valueOf(page)));
					parameters.add(new BasicNameValuePair("stypeid", typeIds));
					parameters.add(new BasicNameValuePair("pzname", "all"));
				}
			} else {
				parameters.add(new BasicNameValuePair("page", String
						.valueOf(page)));
				parameters.add(new BasicNameValuePair("stypeid", "all"));
				parameters.add(new BasicNameValuePair("pzname", "all"));
			}
			HttpPost request = new HttpPost(uri);
			// The form body is encoded as UTF-8, so non-ASCII category names reach the server
			// intact.
			HttpEntity httpEntity = new UrlEncodedFormEntity(parameters,
					HTTP.UTF_8);
			request.setEntity(httpEntity);
			HttpResponse response = httpClient.execute(request);
			// The body is read only on HTTP 200; any other status returns the empty result.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				result = EntityUtils.toString(entity).trim();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 解析收到的报价字符串（记录以"oooooo"分隔，字段以"==="分隔），
	 * 以获得目标定义的ArrayList,使用SimpleAdapter实现报价信息的显示
	 * */
	@SuppressLint("SimpleDateFormat")
	private ArrayList<HashMap<String, String>> getListBJ(String result) {
		@SuppressWarnings("unused")
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The list is returned empty when the input is empty.
		ArrayList<HashMap<String, String>> listBaoJia = new ArrayList<HashMap<String, String>>();

		if (result != "" && !"".equals(result) && result != null) {
			// String.split drops trailing empty strings, so a separator at the very end of the
			// response adds no extra record.
			String[] bjArray = result.split("oooooo");
			for (int i = 0; i < bjArray.length; i++) {
				// Each record holds 16 fields (indexes 0 to 15); empty trailing fields are kept
				// as "".
				String[] bj = bjArray[i].split("===", -1);
				HashMap<String, String> map = new HashMap<String, String>();

				// The bj_product_* keys feed the row views bound in mUIHandler; the display text
				// is the product name bj[0] with a fixed character appended. The bj_pz to bj_jd
				// keys keep the raw values for the detail screen.
				map.put("bj_product_info", bj[0] + "\uff1a");
				map.put("bj_product_jg", bj[2]);
				map.put("bj_product_jd", bj[3]);

				map.put("bj_pz", bj[0]);
				map.put("bj_gg", bj[1]);
				map.put("bj_jg", bj[2]);
				map.put("bj_jd", bj[3]);

				// 市场行情截取长度固定为128
				map.put("bj_product_hangqing", OtherUtils.getSubString(bj[4], 128));
				String areacode = bj[5];
				// Field 5 is an area code, which AreaOpe turns into a place name; an empty code
				// gives an empty place.
				if (areacode != "" && !"".equals(areacode) && areacode != null) {
					map.put("bj_nativeplace", AreaOpe.GetArea(areacode));
				} else {
					map.put("bj_nativeplace", "");
				}

				map.put("bj_dtime", bj[6]);
				// The raw time is kept for the detail screen and a formatted copy for the row.
				map.put("bj_dtime_str", OtherUtils.getStandardDate(bj[6]));// 展示的日期格式

				// Any image path other than empty, "0" or "N" marks the row with a fixed marker
				// character and keeps the path; otherwise the marker is empty and the path becomes
				// "N".
				if (bj[7] != null && bj[7] != "" && !"".equals(bj[7])
						&& !"0".equals(bj[7]) && bj[7] != "0" && !"N".equals(bj[7])
						&& bj[7] != "N") {
					map.put("bj_tu", "\u56fe");
					map.put("bj_imgpath", bj[7]);
				} else {
					map.put("bj_tu", "");
					map.put("bj_imgpath", "N");
				}

				// Fields 8 to 14 are copied unchanged for onItemClick to pass on to the detail
				// screen.
				map.put("bj_id", bj[8]);
				map.put("bj_mid", bj[9]);
				map.put("bj_aid", bj[10]);
				map.put("bj_arctitle", bj[11]);
				map.put("bj_username", bj[12]);
				map.put("bj_phone", bj[13]);
				map.put("bj_click", bj[14]);

				// 报价的出处,即其文章的分类源自
				map.put("bj_stype", bj[15]);
				listBaoJia.add(map);
			}

			return listBaoJia;
		} else {
			return listBaoJia;
		}
	}

	private void loadData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Waits 200 ms before the request. The result goes through mUIHandler because
					// views may only be touched on the main thread.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				ArrayList<HashMap<String, String>> mapArray = getListBJ(getBJResult());
				// obtainMessage takes a Message from the pool with mUIHandler as its target, so
				// sendToTarget delivers it there.
				Message msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
				msg.obj = mapArray;
				msg.sendToTarget();
			}
		}).start();
	}

	@Override
	public void onRefresh() {
		// Setting page to 1 before the thread starts means getBJResult asks for the first page.
		page = 1;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				ArrayList<HashMap<String, String>> mapArray = getListBJ(getBJResult());
				Message msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH);
				msg.obj = mapArray;
				msg.sendToTarget();
			}
		}).start();
	}

	@Override
	public void onMore() {
		// Advances the page before the request, e.g. after the first load page goes from 1 to 2.
		page += 1;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				ArrayList<HashMap<String, String>> mapArray = getListBJ(getBJResult());
				Message msg = mUIHandler.obtainMessage(WHAT_DID_MORE);
				msg.obj = mapArray;
				msg.sendToTarget();
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The tapped position indexes listBaojia directly; fifteen of its keys are copied into the
		// Bundle under the same names for BaojiaDetailActivity.
		HashMap<String, String> map = listBaojia.get(position);

		String bjId = map.get("bj_id");
		String bjMId = map.get("bj_mid");
		String bjDtime = map.get("bj_dtime");
		String bjArctitle = map.get("bj_arctitle");
		String bjUsername = map.get("bj_username");
		String bjPhone = map.get("bj_phone");
		String bjStype = map.get("bj_stype");
		String bjPZ = map.get("bj_pz");
		String bjGg = map.get("bj_gg");
		String bjJg = map.get("bj_jg");
		String bjJd = map.get("bj_jd");
		String bjImgPath = map.get("bj_imgpath");
		String bjHQ = map.get("bj_product_hangqing");
		String bjArea = map.get("bj_nativeplace");
		String bjAid = map.get("bj_aid");

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("bj_id", bjId);
		bundle.putString("bj_mid", bjMId);
		bundle.putString("bj_dtime", bjDtime);
		bundle.putString("bj_arctitle", bjArctitle);
		bundle.putString("bj_username", bjUsername);
		bundle.putString("bj_phone", bjPhone);
		bundle.putString("bj_stype", bjStype);
		bundle.putString("bj_pz", bjPZ);
		bundle.putString("bj_gg", bjGg);
		bundle.putString("bj_jg", bjJg);
		bundle.putString("bj_jd", bjJd);
		bundle.putString("bj_imgpath", bjImgPath);
		bundle.putString("bj_product_hangqing", bjHQ);
		bundle.putString("bj_nativeplace", bjArea);
		bundle.putString("bj_aid", bjAid);
		
		intent.setClass(this, BaojiaDetailActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void click(View view) {
		// Sends the checked radio button id as bigTypeId and uses request code 0; the result
		// arrives in onActivityResult.
		Intent i = new Intent(this, SelectBaojiaTypeActivity.class);
		i.putExtra("bigTypeId", rg.getCheckedRadioButtonId());
		startActivityForResult(i, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK, data must carry a "typeIds" extra, which is
		// wrapped in parentheses.
		if (resultCode == RESULT_OK) {
			typeIds = "(" + data.getStringExtra("typeIds") + ")";
		} else {

			// Without RESULT_OK, typeIds is rebuilt from the category of the checked radio button.
			// Note that rb_baojia_list_zhongzi maps to zhongmiaoItems and rb_baojia_list_nongfu
			// maps to qitaItems; if no case matches, typeIds keeps its old value.
			switch (rg.getCheckedRadioButtonId()) {
			case R.id.rb_baojia_list_guaguo:
				// 获取瓜果数据
				typeIds = "( 0 ";
				Iterator<Map<String, Object>> iter = guaguoItems.iterator();
				while (iter.hasNext()) {
					Map<String, Object> temp = iter.next();
					typeIds += ("," + temp.get("id"));
				}
				typeIds += ")";
				break;
			case R.id.rb_baojia_list_shucai:
				// 获取蔬菜数据
				typeIds = "( 0 ";
				iter = shucaiItems.iterator();
				while (iter.hasNext()) {
					Map<String, Object> temp = iter.next();
					typeIds += ("," + temp.get("id"));
				}
				typeIds += ")";
				break;
			case R.id.rb_baojia_list_liangyou:
				// 获取粮油数据
				typeIds = "( 0 ";
				iter = liangyouItems.iterator();
				while (iter.hasNext()) {
					Map<String, Object> temp = iter.next();
					typeIds += ("," + temp.get("id"));
				}
				typeIds += ")";
				break;
			case R.id.rb_baojia_list_chuqin:
				// 获取畜禽数据
				typeIds = "( 0 ";
				iter = chuqinItems.iterator();
				while (iter.hasNext()) {
					Map<String, Object> temp = iter.next();
					typeIds += ("," + temp.get("id"));
				}
				typeIds += ")";
				break;
			case R.id.rb_baojia_list_nongzi:
				// 获取农资数据
				typeIds = "( 0 ";
				iter = nongziItems.iterator();
				while (iter.hasNext()) {
					Map<String, Object> temp = iter.next();
					typeIds += ("," + temp.get("id"));
				}
				typeIds += ")";
				break;
			case R.id.rb_baojia_list_zhongzi:
				// 获取种苗数据
				typeIds = "( 0 ";
				iter = zhongmiaoItems.iterator();
				while (iter.hasNext()) {
					Map<String, Object> temp = iter.next();
					typeIds += ("," + temp.get("id"));
				}
				typeIds += ")";
				break;
			case R.id.rb_baojia_list_nongfu:
				// 获取其他数据
				typeIds = "( 0 ";
				iter = qitaItems.iterator();
				while (iter.hasNext()) {
					Map<String, Object> temp = iter.next();
					typeIds += ("," + temp.get("id"));
				}
				typeIds += ")";
				break;
			}
		}
		// Runs for every result, OK or not, so the list reloads from page 1 with the current
		// typeIds.
		updatePullDown();
	}

	/**
	 * Created from a field initializer on the main thread, so it handles messages on the main
	 * looper and may update views.
	 */
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 加载数据
			case WHAT_DID_LOAD_DATA:
				if (msg.obj != null) {
					// Replaces the row list and builds a new adapter; the seven keys bind in order
					// to the seven view ids of each row.
					listBaojia = (ArrayList<HashMap<String, String>>) msg.obj;

					baojiaAdapter = new SimpleAdapter(BaojiaListActivity.this,
							listBaojia,
							R.layout.baojia,
							new String[] { "bj_product_info", "bj_product_jg",
									"bj_product_jd", "bj_product_hangqing",
									"bj_nativeplace", "bj_tu", "bj_dtime_str" },
							new int[] { R.id.product_info, R.id.product_jg,
									R.id.product_jd, R.id.product_hangqing,
									R.id.product_area, R.id.tu_text,
									R.id.pub_time });
					listview.setAdapter(baojiaAdapter);
					// 允许自动加载
					pulldown.enableAutoFetchMore(true, 1);
				}
				// Called whether or not a list arrived, so the wrapper always leaves its loading
				// state.
				pulldown.notifyDidLoad();
				break;
			case WHAT_DID_REFRESH:
				// Replaces the contents in place, keeping the same list object that the adapter
				// already holds.
				listBaojia.clear();
				listBaojia.addAll(0, (ArrayList<HashMap<String, String>>) msg.obj);
				baojiaAdapter.notifyDataSetChanged();
				pulldown.notifyDidRefresh();
				break;
			case WHAT_DID_MORE:
				ArrayList<HashMap<String, String>> temp = (ArrayList<HashMap<String, String>>) msg.obj;
				// An empty page means no more data, so notifyDidDone is called; otherwise the rows
				// are appended and notifyDidMore is called.
				if (temp.size() == 0) {
					baojiaAdapter.notifyDataSetChanged();
					pulldown.notifyDidDone();
				} else {
					listBaojia.addAll(temp);
					baojiaAdapter.notifyDataSetChanged();
					pulldown.notifyDidMore();
				}
				break;
			}
		}
	};
}
