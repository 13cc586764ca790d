/*
 * Shows one price quote whose fields arrive as intent extras and, below it, a pull-to-refresh list
 * of related quotes fetched page by page from the server. Each load, refresh or load-more runs on
 * a background thread that calls getBJResult for the raw response, parses it with getListBJ into
 * row maps, and posts the list to mUIHandler, which updates the adapter on the main thread. The
 * page counter index, the mid and aid query values and the shared listBJ backing list are the
 * state those paths have in common. Tapping a row opens another instance of this screen with that
 * row's fields, and the quote's image is downloaded separately by Getimage.
 */
package com.velvalia.net;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.velvalia.net.bean.AreaOpe;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.utils.OtherUtils;
import com.velvalia.net.view.PullDownLinearLayout;
import com.velvalia.net.view.PullDownLinearLayout.OnPullDownListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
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

public class BaojiaDetailActivity extends FragmentActivity implements
		OnPullDownListener, OnItemClickListener {
	private TextView dtime;// 时间类
	private ImageView imgpath;// 图片展示
	private TextView area;// 产地
	private TextView pz;// 品种
	private TextView gg;// 规格
	private TextView jg;// 价格
	private TextView lxr;// 联系人
	private TextView hq;// 行情
	private PullDownLinearLayout mPullDownView;
	private ListView mListView;
	private String mid;// 此参数针对老版本代码
	private String aid;// 此参数针对老版本代码
	/**
	 * Page number sent as the "page" parameter; it starts at 1, onRefresh resets it to 1 and
	 * onMore increments it before each request.
	 */
	int index = 1;
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
	private SimpleAdapter adapter;
	/**
	 * Backing list of the adapter; it is created by the first load and then cleared or appended to
	 * in place, so the adapter keeps showing it.
	 */
	private ArrayList<HashMap<String, String>> listBJ;
	private String call_phone;// 拨打电话
	private TextView arctitle;// 标题
	private String stype;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.baojia_detail);

		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Intent intent = getIntent();
		Bundle bd = intent.getExtras();
		// Every key read here matches a key that onItemClick writes, so a row tapped in the list
		// can reopen this screen with its own data.
		String bid = bd.getString("bj_id");
		aid = bd.getString("bj_aid");
		mid = bd.getString("bj_mid");
		String sdtime = bd.getString("bj_dtime");
		String stitle = bd.getString("bj_arctitle");
		String susername = bd.getString("bj_username");
		String sphone = bd.getString("bj_phone");
		call_phone = bd.getString("bj_phone");
		stype = bd.getString("bj_stype");
		final String sbj_pz = bd.getString("bj_pz");
		final String sbj_gg = bd.getString("bj_gg");
		String sbj_jg = bd.getString("bj_jg");
		String sbj_jd = bd.getString("bj_jd");
		String sbj_imgpath = bd.getString("bj_imgpath");
		String sbj_hq = bd.getString("bj_product_hangqing");
		String sbj_nativeplace = bd.getString("bj_nativeplace");

		dtime = (TextView) findViewById(R.id.dtime);
		imgpath = (ImageView) findViewById(R.id.imgpath);
		area = (TextView) findViewById(R.id.area);

		pz = (TextView) findViewById(R.id.pz);
		// 下划线
		pz.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		// Opens the variety detail screen for this quote's variety, passing the type id and the
		// variety name.
		pz.setOnClickListener(new OnClickListener() {// 为按钮绑定事件
					public void onClick(View v) {
						Intent intent = new Intent(BaojiaDetailActivity.this,
								PinzhongDetailActivity.class);
						intent.putExtra("typeid", stype);
						intent.putExtra("pinzhong", sbj_pz);
						startActivity(intent);
					}
				});

		gg = (TextView) findViewById(R.id.gg);
		jg = (TextView) findViewById(R.id.jg);
		hq = (TextView) findViewById(R.id.hq);
		lxr = (TextView) findViewById(R.id.lxr);

		dtime.setText("报价时间：" + OtherUtils.getStandardDate(sdtime));
		area.setText(sbj_nativeplace);
		pz.setText(sbj_pz);
		gg.setText(sbj_gg);
		// Price in bold red followed directly by the jd value, for example "120" and "元/kg" render
		// as a red bold 120 then 元/kg.
		jg.setText(Html.fromHtml("<font color='#FF0000'><b>" + sbj_jg
				+ "</b></font>" + sbj_jd));

		hq.setText(sbj_hq);

		lxr.setText(susername + " " + sphone);

		// Tapping the contact line opens the dialer prefilled with the phone from the extras; it
		// does not place the call itself.
		lxr.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Uri uri = Uri.parse("tel:" + call_phone);
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				startActivity(intent);
			}
		});

		// An image is fetched unless the path is "N", "" or "0"; a failed download leaves a null
		// bitmap rather than hiding the view.
		if ((sbj_imgpath != "N") && (!"N".equals(sbj_imgpath)) && !"".equals(sbj_imgpath) && !"0".equals(sbj_imgpath)) {
			new Getimage().execute(sbj_imgpath);
		} else {
			imgpath.setVisibility(View.GONE);
		}

		// The list view comes from the pull-down container, and loadData runs last because its
		// result handler uses mListView and mPullDownView.
		mPullDownView = (PullDownLinearLayout) findViewById(R.id.list_baojia);
		mPullDownView.setOnPullDownListener(this);
		mListView = mPullDownView.getListView();
		mListView.setOnItemClickListener(this);
		loadData();
	}

	/**
	 * Runs on the main thread, so all adapter and list changes happen here rather than on the
	 * worker threads that fetched the data.
	 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				// loadData always sends the list from getListBJ, which is never null, so in the
				// shown code this branch is always taken, even for an empty result.
				if (msg.obj != null) {
					listBJ = (ArrayList<HashMap<String, String>>) msg.obj;
					adapter = new SimpleAdapter(BaojiaDetailActivity.this,
							listBJ, R.layout.baojia3, new String[] {
									"bj_product_info", "bj_product_jg",
									"bj_product_jd", "bj_product_hangqing",
									"bj_tu", "bj_dtime_str" }, new int[] {
									R.id.product_info, R.id.product_jg,
									R.id.product_jd, R.id.product_hangqing,
									R.id.tu_text, R.id.pub_time });
					mListView.setAdapter(adapter);
					// Turns on automatic load-more once the first page is shown; 1 is passed as
					// the library's second argument.
					mPullDownView.enableAutoFetchMore(true, 1);
				}

				// Called whether or not data arrived so the pull-down view leaves its loading
				// state.
				mPullDownView.notifyDidLoad();
				break;
			case WHAT_DID_REFRESH:
				// Replaces the rows in place; this depends on the first load having already
				// created listBJ and adapter.
				listBJ.clear();
				listBJ.addAll(0, (ArrayList<HashMap<String, String>>) msg.obj);
				adapter.notifyDataSetChanged();
				mPullDownView.notifyDidRefresh();
				break;
			case WHAT_DID_MORE:
				ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) msg.obj;
				// An empty page means the server has no more rows, so the view is told it is done
				// instead of offering another load-more.
				if (list.size() > 0) {
					listBJ.addAll(list);
					adapter.notifyDataSetChanged();
					mPullDownView.notifyDidMore();
				} else {
					adapter.notifyDataSetChanged();
					mPullDownView.notifyDidDone();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Copies every field of the tapped row into a bundle under the same keys onCreate reads,
	 * including bj_mid and bj_aid, which become the next screen's list query.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		HashMap<String, String> item = listBJ.get(position);
		String bid = item.get("bj_id");
		String bmid = item.get("bj_mid");
		String bdtime = item.get("bj_dtime");
		String busername = item.get("bj_username");
		String bphone = item.get("bj_phone");
		String bstype = item.get("bj_stype");
		String sbj_pz = item.get("bj_pz");
		String sbj_gg = item.get("bj_gg");
		String sbj_jg = item.get("bj_jg");
		String sbj_jd = item.get("bj_jd");
		String sbj_imgpath = item.get("bj_imgpath");
		String sbj_hq = item.get("bj_product_hangqing");
		String sbj_nativeplace = item.get("bj_nativeplace");

		Intent intent = new Intent();
		Bundle detailData = new Bundle();
		detailData.putString("bj_id", bid);
		detailData.putString("bj_mid", bmid);
		detailData.putString("bj_dtime", bdtime);
		detailData.putString("bj_username", busername);
		detailData.putString("bj_phone", bphone);
		detailData.putString("bj_stype", bstype);
		detailData.putString("bj_pz", sbj_pz);
		detailData.putString("bj_gg", sbj_gg);
		detailData.putString("bj_jg", sbj_jg);
		detailData.putString("bj_jd", sbj_jd);
		detailData.putString("bj_imgpath", sbj_imgpath);
		detailData.putString("bj_product_hangqing", sbj_hq);
		detailData.putString("bj_nativeplace", sbj_nativeplace);
		detailData.putString("bj_aid", item.get("bj_aid"));
		detailData.putString("bj_arctitle", item.get("bj_arctitle"));

		intent.setClass(BaojiaDetailActivity.this, BaojiaDetailActivity.class);
		intent.putExtras(detailData);
		startActivity(intent);
	}

	/**
	 * Posts page, mid and aid as a UTF-8 form to the getBaojiaByGongqiuForOld servlet key and
	 * returns the trimmed body on HTTP 200; any other status or a protocol or IO error yields "".
	 * It blocks, so it is only called from worker threads.
	 */
	private String getBJResult() {
		HttpClient httpClient = new DefaultHttpClient();
		String url = GetConnParams.getConnUri()
				+ "/baojiaServlet?key=getBaojiaByGongqiuForOld";
		String str = "";
		try {
			List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
			NameValuePair pageParamPair = new BasicNameValuePair("page",
					String.valueOf(index));
			NameValuePair midParamPair = new BasicNameValuePair("mid", mid);
			NameValuePair aidParamPair = new BasicNameValuePair("aid", aid);

			paramPairs.add(pageParamPair);
			paramPairs.add(midParamPair);
			paramPairs.add(aidParamPair);
			/* HttpPost 连接对象 */
			HttpPost httpRequest = new HttpPost(url);
			/* 取得HttpPost默认的参数對象 */
			HttpEntity httpEntity = new UrlEncodedFormEntity(paramPairs,
					HTTP.UTF_8);
			/* 发出HttpRequest */
			httpRequest.setEntity(httpEntity);
			/* 取得HttpResponse */
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			/* 若状态码为200 ok */
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				/* 取出响應字串 */
				str = EntityUtils.toString(httpResponse.getEntity()).trim();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return str;
	}

	/**
	 * 记录以"oooooo"分隔，字段以"==="分隔：
	 * [1]bj_pz [2]bj_gg [3]bj_jg [4]bj_jd [5]bj_product_hangqing
	 * [6]areacode [7]bj_dtime [8]bj_imgpath [9]bj_id [10]bj_mid [11]bj_aid
	 * [12]bj_arctitle [13]bj_username [14]bj_phone [15]bj_click [16]bj_stype
	 */
	private ArrayList<HashMap<String, String>> getListBJ(String code) {
		final SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		ArrayList<HashMap<String, String>> listBaoJia = new ArrayList<HashMap<String, String>>();
		// An empty or null response gives an empty list, which the handlers treat as "no rows".
		if (code != "" && !"".equals(code) && code != null) {
			String bjsStr[] = code.split("oooooo");
			for (int i = 0; i < bjsStr.length; i++) {
				// Each record holds 17 fields (indices 1 to 16 are read; field 0 is never used);
				// empty trailing fields are kept as "".
				String bjStr[] = bjsStr[i].split("===", -1);
				HashMap<String, String> map = new HashMap<String, String>();
				// For a record "0===Ginseng===Grade A===120===yuan/kg===...", this puts "Ginseng："
				// as the row label, "120" as bj_product_jg and "yuan/kg" as bj_product_jd.
				map.put("bj_product_info", bjStr[1] + "：");
				map.put("bj_product_jg", bjStr[3]);
				map.put("bj_product_jd", bjStr[4]);
				map.put("bj_product_hangqing", bjStr[5]);

				String areacode = bjStr[6];
				String areacodeStr = "";
				// A non-empty area code is turned into a place name by AreaOpe.GetArea; an empty
				// code leaves the place blank.
				if (areacode != "" && !"".equals(areacode) && areacode != null) {
					areacodeStr = AreaOpe.GetArea(areacode);
					map.put("bj_nativeplace", areacodeStr);
				} else {
					map.put("bj_nativeplace", "");
				}

				map.put("bj_dtime", bjStr[7]);
				map.put("bj_dtime_str", OtherUtils.getStandardDate(bjStr[7]));

				// Marks rows that have an image with "图", using the same "", "0" and "N"
				// exclusions as onCreate, so a marked row shows its picture when opened.
				if (bjStr[8] != null && bjStr[8] != "" && !"".equals(bjStr[8])
						&& !"0".equals(bjStr[8]) && bjStr[8] != "0"
						&& !"N".equals(bjStr[8]) && bjStr[8] != "N") {
					map.put("bj_tu", "图");
				} else {
					map.put("bj_tu", "");
				}
				map.put("bj_imgpath", bjStr[8]);
				map.put("bj_id", bjStr[9]);
				map.put("bj_mid", bjStr[10]);
				map.put("bj_aid", bjStr[11]);
				map.put("bj_arctitle", bjStr[12]);
				map.put("bj_username", bjStr[13]);
				map.put("bj_phone", bjStr[14]);
				map.put("bj_click", bjStr[15]);
				map.put("bj_stype", bjStr[16]);

				// The variety, spec, price and unit are stored again under the bj_ keys that
				// onItemClick passes on, separate from the display keys bound by the adapter.
				map.put("bj_pz", bjStr[1]);
				map.put("bj_gg", bjStr[2]);
				map.put("bj_jg", bjStr[3]);
				map.put("bj_jd", bjStr[4]);

				listBaoJia.add(map);
			}
			return listBaoJia;
		} else {
			return listBaoJia;
		}
	}

	/**
	 * Fetches and parses the current page off the main thread after a 200 ms pause, then hands the
	 * list to mUIHandler as WHAT_DID_LOAD_DATA.
	 */
	private void loadData() {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ArrayList<HashMap<String, String>> mapArray = getListBJ(getBJResult());
				Message msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
				msg.obj = mapArray;
				msg.sendToTarget();
			}
		}).start();
	}

	public void onRefresh() {
		// Reset before the thread starts so the request asks for page 1 again and the handler
		// replaces the whole list.
		index = 1;
		new Thread(new Runnable() {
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

	public void onMore() {
		// Incremented before the thread starts, so after the first page the first load-more asks
		// for page 2, the next for page 3, and so on.
		index++;
		new Thread(new Runnable() {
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

	/**
	 * AsyncTask异步加载图片
	 */
	public class Getimage extends AsyncTask<String, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			// Stays null if the URL is malformed or the download fails, and onPostExecute then
			// sets that null bitmap on the view.
			Bitmap bmp = null;
			try {
				URL webimage = new URL(params[0]);
				HttpURLConnection conn = (HttpURLConnection) webimage
						.openConnection();
				conn.setDoInput(true);
				conn.connect();
				// 取得返回的输入流
				InputStream inputstream = conn.getInputStream();
				// 数据处理
				bmp = BitmapFactory.decodeStream(inputstream);
				inputstream.close();// 关闭
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bmp;
		}

		// 运行在UI线程中，所以可以直接操作相关UI控件
		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the main thread after doInBackground, so the ImageView can be updated
			// directly here.
			imgpath.setImageBitmap(result);
		}
	}

	/**
	 * Dials the quote's contact only when the phone is non-blank; the dialer starts in a new task.
	 */
	public void onCallClick(View view) {
		if (isNumberValidate(call_phone)) {
			Intent callIntent = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + call_phone));
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(callIntent);
		}
	}

	/**
	 * Opens the messaging app addressed to the quote's contact via an smsto URI, again only for a
	 * non-blank phone.
	 */
	public void onSmsClick(View view) {
		if (isNumberValidate(call_phone)) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SENDTO);
			sendIntent.setData(Uri.parse("smsto:" + call_phone));
			startActivity(sendIntent);
		}
	}

	/**
	 * Only rejects blank or whitespace-only strings; it does not check the characters or length of
	 * the number.
	 */
	private boolean isNumberValidate(String number) {
		return !number.trim().equals("");
	}
}
