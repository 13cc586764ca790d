/*
 * Shows the logged-in user's profile, read from the LoginInfo preferences, above a paged list of
 * that user's own records in four radio tabs: gongqiu, baojia, news and forum. Every first load,
 * refresh or next-page request runs on a new worker thread. That thread reads the checked tab,
 * posts the page number, user id and last known coordinates to that tab's servlet, splits the text
 * reply into maps, and sends the list to mUIHandler tagged with the tab id. The handler then
 * installs a new adapter, replaces the tab's list in place, or appends to it. The page counter,
 * the four list fields, the adapter and the coordinates written by the location listener are
 * shared across these paths, and every tab switch rebuilds the list view and starts again at page
 * 1.
 */
package com.velvalia.net.fragment.lib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.velvalia.net.BaojiaDetailActivity;
import com.velvalia.net.ForumDetailActivity;
import com.velvalia.net.GongqiuDetailActivity;
import com.velvalia.net.MainActivity;
import com.velvalia.net.NewsDetailActivity;
import com.velvalia.net.R;
import com.velvalia.net.adapter.UserBaojiaBaseAdapter;
import com.velvalia.net.adapter.UserForumBaseAdapter;
import com.velvalia.net.adapter.UserGongqiuBaseAdapter;
import com.velvalia.net.adapter.UserNewsBaseAdapter;
import com.velvalia.net.bean.AreaOpe;
import com.velvalia.net.control.LocationApplication;
import com.velvalia.net.utils.AsyncImageLoader;
import com.velvalia.net.utils.DateUtil;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.utils.ImageCacheUtil;
import com.velvalia.net.utils.OtherUtils;
import com.velvalia.net.view.PullDownLinearLayout;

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
 * Acts as its own listener for four things: pull-down refresh and load-more callbacks from
 * PullDownLinearLayout, tab changes, list item clicks, and clicks on the publish button.
 */
public class ManageFragment extends Fragment implements PullDownLinearLayout.OnPullDownListener,
		RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Message codes for mUIHandler. A first load builds a new adapter, a refresh replaces the
	 * current tab's list contents, and a load-more appends a page; each worker sets arg1 to the
	 * tab id it used.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
	/**
	 * Read once in onCreateView and sent as the "mid" form field with every list request.
	 */
	String userid;
	String username;
	private PullDownLinearLayout mPullDownView;
	/**
	 * Page number sent as the "page" field. loadData and onRefresh reset it to 1, and onMore
	 * increments it on the UI thread before its worker starts. For example, after the first load
	 * the first onMore requests page 2. Worker threads read it when getResultString runs.
	 */
	int index = 1;
	/**
	 * The adapter the current list view shows. A first load with a non-null result replaces it,
	 * while refresh and load-more only call notifyDataSetChanged on it.
	 */
	private BaseAdapter adapter;
	ImageCacheUtil cacheUtil;
	private AsyncImageLoader asyncImageLoader;

	private LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;
	private View manageView;
	private TextView tvName;
	private TextView tvRank;
	private TextView tvJinbi;
	private TextView tvXiaodou;
	private TextView tvXinyong;
	private ImageView ivFace;
	
	private LinearLayout linearContainer;
	private LinearLayout linearInfo;
	private ListView mListView;
	private RadioGroup rg;
	private RadioButton rbGongqiu;
	private RadioButton rbBaojia;
	private RadioButton rbNews;
	private RadioButton rbForum;
	private Button btnPublish; 
	
	/**
	 * Each list is the exact object the adapter of its tab was built with. Refresh and load-more
	 * change these lists in place so the existing adapter sees the new rows, and onItemClick
	 * indexes into them by click position.
	 */
	private ArrayList<HashMap<String, String>> listGongqiu;
	private ArrayList<HashMap<String, String>> listBaojia;
	private ArrayList<HashMap<String, String>> listNews;
	private ArrayList<HashMap<String, String>> listForums;
	
	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public ManageFragment(){}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Stores the preferences in MainActivity's static LoginSP field; each getString below
		// falls back to "" when the key is missing.
		MainActivity.LoginSP = getActivity().getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
		userid = MainActivity.LoginSP.getString("user_id_sp", "");
		username = MainActivity.LoginSP.getString("username_sp", "");
		MainActivity.LoginSP.getString(
				"last_login_date_sp", "");
		// uf is used as the face image URL and as the key of its cached copy.
		String uf = MainActivity.LoginSP.getString("face_sp", "");
		String money = MainActivity.LoginSP.getString("money", "");
		String scores = MainActivity.LoginSP.getString("scores", "");
		String xinyong = MainActivity.LoginSP.getString("xinyong", "");
		String rank = MainActivity.LoginSP.getString("rank", "");

		asyncImageLoader = new AsyncImageLoader();
		cacheUtil = new ImageCacheUtil(getActivity());
		manageView = inflater.inflate(R.layout.manage, container, false);

		btnPublish = (Button) manageView.findViewById(R.id.btn_manage_publish);
		btnPublish.setOnClickListener(this);

		// 头像
		ivFace = (ImageView) manageView.findViewById(R.id.iv_manage_face);
		// The face is chosen in three steps: a file already cached under "touxiang" is decoded
		// directly; otherwise the async loader is asked; otherwise, or when uf is blank, the
		// default face is shown.
		if (!uf.trim().equals(""))
		{
			String path = cacheUtil.isImgExists("touxiang", uf);
			if (!path.equals(""))
			{
				// 该缓存路径不为空,设置头像Bitmap
				Bitmap bitmap =
						BitmapFactory.decodeFile(path);
				ivFace.setImageBitmap(bitmap);
			}
			else
			{
				// loadDrawable returns at once. A non-null return value is shown immediately, and
				// the callback runs later when a download finishes. The callback saves the
				// drawable under "touxiang", so the next onCreateView finds it through isImgExists
				// and decodes the file instead.
				Drawable cachedImage =
						asyncImageLoader.loadDrawable(uf, new AsyncImageLoader.ImageCallback()
						{
							@Override
							public void imageLoaded(
									Drawable imageDrawable, String imageUrl)
							{
								if (imageDrawable != null)
								{
									cacheUtil.saveImage(
											imageDrawable, imageUrl, "touxiang");
									ivFace.setImageDrawable(imageDrawable);
								}
							}
						});
				// A null return means the image is not available yet, so the default face stays
				// until the callback replaces it.
				if (cachedImage == null)
				{
					ivFace.setImageResource(R.drawable.iv_face_default);
				}
				else
				{
					ivFace.setImageDrawable(cachedImage);
				}
			}
		}
		else
		{
			ivFace.setImageResource(R.drawable.iv_face_default);
		}

		// 用户名和会员等级
		tvName = (TextView) manageView.findViewById(R.id.tv_manage_name);
		tvName.setText(username);
		tvRank = (TextView) manageView.findViewById(R.id.tv_manage_rank);
		// Ranks are matched as exact strings. Any other value, including "", leaves the layout's
		// default text and colour, and every matched rank except "10" also changes the text
		// colour.
		if (rank.equals("10")) {
			tvRank.setText("注册会员");
		} else if (rank.equals("50")) {
			tvRank.setText("绿果通讯员");
			tvRank.setTextColor(Color.parseColor("#dab009"));
		} else if (rank.equals("101")) {
			tvRank.setText("金牌VIP");
			tvRank.setTextColor(Color.parseColor("#dab009"));
		} else if (rank.equals("102"))
		{
			tvRank.setTextColor(Color.parseColor("#dab009"));
			tvRank.setText("皇冠VIP");
		}
		else if (rank.equals("118"))
		{
			tvRank.setTextColor(Color.parseColor("#dab009"));
			tvRank.setText("村干部");
		}
		else if (rank.equals("120"))
		{
			tvRank.setTextColor(Color.parseColor("#dab009"));
			tvRank.setText("村长");
		}

		// 金币
		tvJinbi = (TextView) manageView.findViewById(R.id.tv_manage_jinbi);
		tvJinbi.setText(money);
		// 个人小豆
		tvXiaodou = (TextView) manageView.findViewById(R.id.tv_manage_xiaodou);
		tvXiaodou.setText(scores);
		// 信用
		tvXinyong = (TextView) manageView.findViewById(R.id.tv_manage_xinyong);
		tvXinyong.setText(xinyong);

		// radiogroup
		rg = (RadioGroup) manageView.findViewById(R.id.rg_manage);
		rbGongqiu = (RadioButton) manageView.findViewById(R.id.rb_manage_gongqiu);
		rbBaojia = (RadioButton) manageView.findViewById(R.id.rb_manage_baojia);
		rbNews = (RadioButton) manageView.findViewById(R.id.rb_manage_news);
		rbForum = (RadioButton) manageView.findViewById(R.id.rb_manage_forum);
		// Padding is set in code because the tab backgrounds are swapped at run time;
		// onCheckedChanged sets the same 8-pixel padding again after each swap.
		rbGongqiu.setPadding(8, 8, 8, 8);
		rbBaojia.setPadding(8, 8, 8, 8);
		rbNews.setPadding(8, 8, 8, 8);
		rbForum.setPadding(8, 8, 8, 8);//设置四边的像素值
		// The listener is registered only after every tab and the button have been found, because
		// onCheckedChanged touches all of them.
		rg.setOnCheckedChangeListener(this);

		// listview容器
		linearContainer = (LinearLayout) manageView.findViewById(R.id.linear_manage_container);
		// linearInfo is the panel shown instead of rows when a tab has no data or its request
		// failed.
		linearInfo = (LinearLayout) manageView.findViewById(R.id.linear_manage_info);
		
		// The location client is shared through the application object. It is started here and
		// stopped in onStop, so it runs again only after the view is created anew; the listener is
		// removed with the view.
		mLocationClient = ((LocationApplication) getActivity().getApplication()).mLocationClient;
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);
		// Options are applied before start() so the first fix already uses them.
		InitLocation();
		mLocationClient.start();
		// Builds the first list view and immediately loads page 1 for whichever tab the layout has
		// checked; rg and linearContainer must already be assigned.
		addPullDownView();
		return manageView;
	}

	@Override
	public void onCheckedChanged(RadioGroup arg0, int arg1) 
	{
		// Reads the checked id from rg rather than arg1; both give the same tab. Tabs left of the
		// checked one get the "left" unchecked drawable and tabs to its right get the "right" one.
		// For example, with news checked, gongqiu and baojia use left and forum uses right.
		switch (rg.getCheckedRadioButtonId()) 
		{
			case R.id.rb_manage_gongqiu:
				btnPublish.setVisibility(View.VISIBLE);
				btnPublish.setText("发布供求");
				linearInfo.setVisibility(View.VISIBLE);
				rbGongqiu.setBackgroundResource(R.drawable.rb_manage_checked);
				rbBaojia.setBackgroundResource(R.drawable.rb_manage_unchecked_right);
				rbNews.setBackgroundResource(R.drawable.rb_manage_unchecked_right);
				rbForum.setBackgroundResource(R.drawable.rb_manage_unchecked_right);
				break;
			case R.id.rb_manage_baojia:
				// The baojia tab hides the publish button; onClick has no case for baojia either.
				btnPublish.setVisibility(View.GONE);
				linearInfo.setVisibility(View.VISIBLE);
				rbGongqiu.setBackgroundResource(R.drawable.rb_manage_unchecked_left);
				rbBaojia.setBackgroundResource(R.drawable.rb_manage_checked);
				rbNews.setBackgroundResource(R.drawable.rb_manage_unchecked_right);
				rbForum.setBackgroundResource(R.drawable.rb_manage_unchecked_right);
				break;
			case R.id.rb_manage_news:
				btnPublish.setVisibility(View.VISIBLE);
				btnPublish.setText("发布新闻");
				linearInfo.setVisibility(View.VISIBLE);
				rbGongqiu.setBackgroundResource(R.drawable.rb_manage_unchecked_left);
				rbBaojia.setBackgroundResource(R.drawable.rb_manage_unchecked_left);
				rbNews.setBackgroundResource(R.drawable.rb_manage_checked);
				rbForum.setBackgroundResource(R.drawable.rb_manage_unchecked_right);
				break;
			case R.id.rb_manage_forum:
				btnPublish.setVisibility(View.VISIBLE);
				btnPublish.setText("发布帖子");
				linearInfo.setVisibility(View.VISIBLE);
				rbGongqiu.setBackgroundResource(R.drawable.rb_manage_unchecked_left);
				rbBaojia.setBackgroundResource(R.drawable.rb_manage_unchecked_left);
				rbNews.setBackgroundResource(R.drawable.rb_manage_unchecked_left);
				rbForum.setBackgroundResource(R.drawable.rb_manage_checked);
				break;

			default :
				break;
		}

		// Setting a background drawable can replace a view's padding with the drawable's own, so
		// the padding is restored after every background change.
		rbGongqiu.setPadding(8, 8, 8, 8);
		rbBaojia.setPadding(8, 8, 8, 8);
		rbNews.setPadding(8, 8, 8, 8);
		rbForum.setPadding(8, 8, 8, 8);

		// Every tab change throws away the current list view and loads page 1 of the new tab.
		updatePullDown();
	}

	/**
	 * Detaches the old PullDownLinearLayout and hides the info panel before a new one is built. A
	 * late result from the old tab is then dropped by the handler's tab check.
	 */
	public void updatePullDown() {
		linearContainer.removeView(mPullDownView);
		mPullDownView = null;
		linearInfo.setVisibility(View.GONE);
		addPullDownView();
	}

	private void addPullDownView() 
	{
		// Each PullDownLinearLayout brings its own ListView. mListView must be taken from the new
		// one, because the handler sets the adapter on mListView.
		mPullDownView = new PullDownLinearLayout(getActivity());
		mPullDownView.setOnPullDownListener(this);
		mListView = mPullDownView.getListView();
		mListView.setOnItemClickListener(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT); 
		linearContainer.addView(mPullDownView, lp);
		loadData();
	}

	private void loadData()
	{
		// Reset before the worker starts, so getResultString sends page=1.
		index = 1;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				ArrayList<HashMap<String,String>> mapArray = null;

				// The checked tab is read when the worker runs, after the 200 ms pause, and sent with
				// the result; the handler drops a result whose tab is no longer checked.
				int tab = rg.getCheckedRadioButtonId();
				// The tab decides only which servlet is called; all four use the same form fields.
				// With no tab checked the id is -1 and mapArray stays null. That message still
				// passes the handler's tab check, because both values are -1, and the info panel
				// is shown.
				switch (tab) {
					case R.id.rb_manage_gongqiu:
						String uriGongqiu = GetConnParams.getConnUri()
								+ "/gongqiuServlet?key=getUserGongqiu";
						mapArray = getGongqiuResultList(getResultString(uriGongqiu));
						break;
					case R.id.rb_manage_baojia:
						String uri = GetConnParams.getConnUri()
								+ "/baojiaServlet?key=getUserBaojia";
						mapArray = getBaojiaResultList(getResultString(uri));
						break;
					case R.id.rb_manage_news:
						String uriNews = GetConnParams.getConnUri()
								+ "/newsServlet?key=getUserNews";
						mapArray = getNewsResultList(getResultString(uriNews));
						break;
					case R.id.rb_manage_forum:
						String uriForum = GetConnParams.getConnUri()
								+ "/forumServlet?key=getUserForum";
						mapArray = getForumResultList(getResultString(uriForum));
						break;

					default:
						break;
				}

				// The message is delivered to mUIHandler on the looper it was created with; arg1
				// carries the tab so a stale reply can be recognised.
				Message msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
				msg.obj = mapArray;
				msg.arg1 = tab;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Posts a UTF-8 form with page, mid, latitude and longitude, and returns the trimmed reply
	 * body. It returns "" for any non-200 status and for protocol or I/O errors, and each parser
	 * turns "" into null. Before the first location fix the coordinates go out as "0.0".
	 */
	private String getResultString(String uri)
	{
		// A new client is created for every request.
		HttpClient hc = new DefaultHttpClient();
		String result = "";
		try
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("page", String.valueOf(index)));
			params.add(new BasicNameValuePair("mid", userid));
			params.add(new BasicNameValuePair("latitude", ""+latitude));
			params.add(new BasicNameValuePair("longitude", ""+longitude));
			HttpPost request = new HttpPost(uri);
			HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(httpEntity);

			HttpResponse response = hc.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				result = EntityUtils.toString(response.getEntity()).trim();
			}
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null for an empty reply; otherwise each record produces one map whose keys are read
	 * by UserBaojiaBaseAdapter and onItemClick.
	 */
	private ArrayList<HashMap<String,String>> getBaojiaResultList(String result) 
	{
		ArrayList<HashMap<String, String>> listBaojia = new ArrayList<HashMap<String, String>>();
		if (result == "" || "".equals(result) || result == null) {
			return null;
		}

		// Records are separated by "oooooo" and fields inside a record by "===". Each quote record
		// must yield at least 18 fields (index 0 to 17). The limit -1 keeps trailing empty fields,
		// so a record whose last fields are empty keeps its length.
		String[] bjArray = result.split("oooooo");
		for (int i = 0; i < bjArray.length; i++) 
		{
			// Logs each raw record before it is split.
			Log.e("shadowfaxghh","bj="+bjArray[i]);
			String[] bj = bjArray[i].split("===", -1);
			HashMap<String, String> map = new HashMap<String, String>();
			// Product line text: fields 1 and 2 run together and end in a full-width colon, so "A"
			// and "B" give "AB：".
			map.put("bj_product_info", bj[1] + bj[2] + "：");
			map.put("bj_product_jg", bj[3]);
			map.put("bj_product_jd", bj[4]);
			map.put("bj_product_hangqing", bj[5]);

			String areacode = bj[6];
			// An empty area code yields an empty place; any other code is turned into text by
			// AreaOpe.GetArea.
			if (areacode == "" || "".equals(areacode) || areacode == null) 
			{
				map.put("bj_nativeplace", "");
			}
			else
			{
				map.put("bj_nativeplace", AreaOpe.GetArea(areacode));
			}

			// The raw time is kept for the detail screen, while bj_dtime_str holds the display
			// form from OtherUtils.getStandardDate.
			map.put("bj_dtime", bj[7]);
			map.put("bj_dtime_str", OtherUtils.getStandardDate(bj[7]));
			// The click count gets the suffix "次": "12" becomes "12次", and an empty field becomes
			// "0次".
			if (bj[15] == "" || "".equals(bj[15]) || bj[15] == null)
			{
				map.put("bj_click_num", "0次");
			}
			else
			{
				map.put("bj_click_num", bj[15] + "次");
			}

			// "", "0" and "N" all mean the record has no image, and bj_tu is then empty; any other
			// value sets bj_tu to "图". The raw field is still stored as bj_imgpath.
			if (bj[8] == null || bj[8] == "" || "".equals(bj[8])
					|| "0".equals(bj[8]) || bj[8] == "0" || "N".equals(bj[8])
					|| bj[8] == "N")
			{
				// 表示无图
				map.put("bj_tu", "");
			}
			else
			{
				map.put("bj_tu", "图");
			}
			map.put("bj_imgpath", bj[8]);
			map.put("bj_id", bj[9]);
			map.put("bj_mid", bj[10]);
			map.put("bj_aid", bj[11]);
			map.put("bj_arctitle", bj[12]);
			map.put("bj_username", bj[13]);
			map.put("bj_phone", bj[14]);
			// Fields 1 to 4 are stored a second time under these shorter keys, which onItemClick
			// copies into the detail bundle.
			map.put("bj_pz", bj[1]);
			map.put("bj_gg", bj[2]);
			map.put("bj_jg", bj[3]);
			map.put("bj_jd", bj[4]);
			map.put("bj_ischeck", bj[16]);
			map.put("bj_product_type", bj[0]);
			map.put("bj_stype", bj[17]);


			listBaojia.add(map);
		}

		return listBaojia;
	}

	/**
	 * Returns null for an empty reply; otherwise it maps fields by position, formatting a few of
	 * them for display.
	 */
	private ArrayList<HashMap<String,String>> getGongqiuResultList(String result)
	{
		ArrayList<HashMap<String, String>> listGongqiu = new ArrayList<HashMap<String, String>>();
		if (result == "" || "".equals(result) || result == null) {
			return null;
		}
		// Uses the same record and field separators as quotes. Each supply/demand record must
		// yield at least 19 fields (index 0 to 18), trailing empty fields included.
		String[] gongqiuArray = result.split("oooooo");
		for (int i = 0; i < gongqiuArray.length; i++) 
		{
			String[] gongqiu = gongqiuArray[i].split("===", -1);
			HashMap<String, String> map = new HashMap<String, String>();

			map.put("gongqiu_id", gongqiu[0]);
			map.put("gongqiu_mid", gongqiu[1]);
			map.put("gongqiu_arcrank", gongqiu[2]);
			map.put("gongqiu_typeid", gongqiu[3]);
			map.put("gongqiu_typename", gongqiu[4]);
			map.put("gongqiu_pinzhong", gongqiu[5]);
			
			// Same click-count rule as the baojia parser: an empty field gives "0次".
			if (gongqiu[6] == "" || "".equals(gongqiu[6]) || gongqiu[6] == null)
			{
				map.put("gongqiu_click", "0次");
			}
			else
			{
				map.put("gongqiu_click", gongqiu[6] + "次");
			}

			// Only the formatted form of field 7 is kept; the raw value is not stored.
			map.put("gongqiu_sortrank", OtherUtils.getStandardDate(gongqiu[7]));

			map.put("gongqiu_title", gongqiu[8]);
			map.put("gongqiu_saleday", gongqiu[9]);
			map.put("gongqiu_salend", gongqiu[10]);
			// Joins fields 9 and 10 with a hyphen, so "3" and "5" give "3-5"; both parts are also
			// kept separately.
			map.put("gongqiu_shangshiqi", gongqiu[9] + "-" + gongqiu[10]);

			map.put("gongqiu_postname", gongqiu[11]);
			map.put("gongqiu_posttel", gongqiu[12]);
			map.put("gongqiu_litpic", gongqiu[13]);
			map.put("gongqiu_desc", gongqiu[14]);
			map.put("gongqiu_color", gongqiu[15]);
			map.put("gongqiu_nativeplace", gongqiu[16]);
			// The publish date is reduced by DateUtil.getYMD; the raw value is not stored.
			map.put("gongqiu_pubdate", DateUtil.getYMD(gongqiu[17]));
			map.put("gongqiu_moreaddress", gongqiu[18]);
			listGongqiu.add(map);
		}

		return listGongqiu;
	}

	/**
	 * Returns null for an empty reply; otherwise it copies seven fields per record by position
	 * with no formatting, so news_click has no "次" suffix.
	 */
	private ArrayList<HashMap<String,String>> getNewsResultList(String result)
	{
		ArrayList<HashMap<String, String>> listNews = new ArrayList<HashMap<String, String>>();
		if (result == "" || "".equals(result) || result == null) {
			return null;
		} 
		// Each news record must yield at least 7 fields, trailing empty fields included.
		String[] newsArray = result.split("oooooo");
		for (int i = 0; i < newsArray.length; i++)
		{
			String[] news = newsArray[i].split("===", -1);
			HashMap<String, String> map = new HashMap<String, String>();

			map.put("news_id", news[0]);
			map.put("news_typeid", news[1]);
			map.put("news_sortrank", news[2]);
			map.put("news_title", news[3]);
			map.put("news_color", news[4]);
			map.put("news_click", news[5]);
			map.put("news_arcrank", news[6]);
			listNews.add(map);
		}
		return listNews;
	}
	
	
	/**
	 * Returns null for an empty reply; otherwise it copies nine fields per record by position with
	 * no formatting. forum_views and forum_face are later passed to the forum detail screen.
	 */
	private ArrayList<HashMap<String,String>> getForumResultList(String result)
	{
		ArrayList<HashMap<String, String>> listForum = new ArrayList<HashMap<String, String>>();
		if (result == "" || "".equals(result) || result == null) {
			return null;
		}
		// Each forum record must yield at least 9 fields, trailing empty fields included.
		String[] forumArray = result.split("oooooo");
		for (int i = 0; i < forumArray.length; i++)
		{
			String[] forums = forumArray[i].split("===", -1);
			HashMap<String, String> map = new HashMap<String, String>();

			map.put("forum_id", forums[0]);
			map.put("forum_typeid", forums[1]);
			map.put("forum_dateline", forums[2]);
			map.put("forum_subject", forums[3]);
			map.put("forum_color", forums[4]);
			map.put("forum_replies", forums[5]);
			map.put("forum_views", forums[6]);
			map.put("forum_displayorder", forums[7]);
			map.put("forum_face", forums[8]);
			listForum.add(map);
		}
		return listForum;
	}
	
	@Override
	public void onRefresh() 
	{
		// A pull-down refresh always goes back to page 1, so later load-more requests continue
		// from page 2.
		index = 1;
		new Thread(new Runnable() 
		{
			@Override
			public void run() {
				try 
				{
					Thread.sleep(200);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				ArrayList<HashMap<String,String>> mapArray = null;
				int tab = rg.getCheckedRadioButtonId();
				switch (tab) {
					case R.id.rb_manage_gongqiu:
						String uriGongqiu = GetConnParams.getConnUri()
								+ "/gongqiuServlet?key=getUserGongqiu";
						mapArray = getGongqiuResultList(getResultString(uriGongqiu));
						break;
					case R.id.rb_manage_baojia:
						String uri = GetConnParams.getConnUri()
								+ "/baojiaServlet?key=getUserBaojia";
						mapArray = getBaojiaResultList(getResultString(uri));
						break;
					case R.id.rb_manage_news:
						String uriNews = GetConnParams.getConnUri()
								+ "/newsServlet?key=getUserNews";
						mapArray = getNewsResultList(getResultString(uriNews));
						break;
					case R.id.rb_manage_forum:
						String uriForum = GetConnParams.getConnUri()
								+ "/forumServlet?key=getUserForum";
						mapArray = getForumResultList(getResultString(uriForum));
						break;

					default:
						break;
				}
				// Tagged as a refresh, so the handler replaces the tab's list contents instead of
				// building a new adapter.
				Message msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH);
				msg.obj = mapArray;
				msg.arg1 = tab;
				msg.sendToTarget();
			}
		}).start();
	}

	@Override
	public void onMore() {
		// Incremented before the worker reads it, so this request asks for the next page.
		index = index + 1;
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
					Thread.sleep(200);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				ArrayList<HashMap<String,String>> mapArray = null;
				int tab = rg.getCheckedRadioButtonId();
				switch (tab)
				{
					case R.id.rb_manage_gongqiu:
						String uriGongqiu = GetConnParams.getConnUri()
								+ "/gongqiuServlet?key=getUserGongqiu";
						mapArray = getGongqiuResultList(getResultString(uriGongqiu));
						break;
					case R.id.rb_manage_baojia:
						String uri = GetConnParams.getConnUri()
								+ "/baojiaServlet?key=getUserBaojia";
						mapArray = getBaojiaResultList(getResultString(uri));
						break;
					case R.id.rb_manage_news:
						String uriNews = GetConnParams.getConnUri()
								+ "/newsServlet?key=getUserNews";
						mapArray = getNewsResultList(getResultString(uriNews));
						break;
					case R.id.rb_manage_forum:
						String uriForum = GetConnParams.getConnUri()
								+ "/forumServlet?key=getUserForum";
						mapArray = getForumResultList(getResultString(uriForum));
						break;

					default:
						break;
				}
				// Tagged as load-more, so the handler appends the rows or ends paging.
				Message msg = mUIHandler.obtainMessage(WHAT_DID_MORE);
				msg.obj = mapArray;
				msg.arg1 = tab;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * All list and adapter changes happen here, in the order in which the workers' messages
	 * arrive.
	 */
	private Handler mUIHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// 切换栏目后, 旧栏目的结果不再处理
			if (msg.arg1 != rg.getCheckedRadioButtonId())
				return;
			switch (msg.what) 
			{
				case WHAT_DID_LOAD_DATA:
					// A non-null result replaces the tab's list field and builds a new adapter for
					// it. An empty list shows the info panel; a null result (failed request or
					// empty reply) shows the panel and leaves the previous adapter in place.
					if (msg.obj != null) 
					{
						if(rg.getCheckedRadioButtonId() == R.id.rb_manage_baojia)
						{
							listBaojia = (ArrayList<HashMap<String, String>>) msg.obj;
							adapter = new UserBaojiaBaseAdapter(getActivity(), listBaojia);
							if(listBaojia.size() == 0)
								linearInfo.setVisibility(View.VISIBLE);
							else
								linearInfo.setVisibility(View.GONE);
						}
						else if(rg.getCheckedRadioButtonId() == R.id.rb_manage_gongqiu)
						{
							listGongqiu = (ArrayList<HashMap<String, String>>) msg.obj;
							adapter = new UserGongqiuBaseAdapter(getActivity(), listGongqiu);
							if(listGongqiu.size() == 0)
								linearInfo.setVisibility(View.VISIBLE);
							else
								linearInfo.setVisibility(View.GONE);
						}
						else if(rg.getCheckedRadioButtonId() == R.id.rb_manage_news)
						{
							listNews = (ArrayList<HashMap<String, String>>) msg.obj;
							adapter = new UserNewsBaseAdapter(getActivity(), listNews);
							if(listNews.size() == 0)
								linearInfo.setVisibility(View.VISIBLE);
							else
								linearInfo.setVisibility(View.GONE);
						}else if(rg.getCheckedRadioButtonId() == R.id.rb_manage_forum)
						{
							listForums = (ArrayList<HashMap<String, String>>) msg.obj;
							adapter = new UserForumBaseAdapter(getActivity(), listForums);
							if(listForums.size() == 0)
								linearInfo.setVisibility(View.VISIBLE);
							else
								linearInfo.setVisibility(View.GONE);
						}
						mListView.setAdapter(adapter);
						// Clicks are registered again along with the new adapter; addPullDownView
						// already did this once.
						mListView.setOnItemClickListener(ManageFragment.this);
						mPullDownView.enableAutoFetchMore(true, 1);
					} 
					else
						linearInfo.setVisibility(View.VISIBLE);
					// Runs whether or not data arrived, so the pull-down view always leaves its
					// loading state.
					mPullDownView.notifyDidLoad();
					break;
				case WHAT_DID_REFRESH:
					// 请求失败时保留原有数据
					if (msg.obj != null)
					{
						if(rg.getCheckedRadioButtonId() == R.id.rb_manage_baojia)
						{
							// clear followed by addAll keeps the same list object, so the adapter
							// built by the first load sees the new rows. On the cleared list,
							// inserting at 0 is the same as appending.
							listBaojia.clear();
					        listBaojia.addAll(0,(ArrayList<HashMap<String, String>>) msg.obj);
						}
						else if(rg.getCheckedRadioButtonId() == R.id.rb_manage_gongqiu)
						{
							listGongqiu.clear();
					        listGongqiu.addAll(0,(ArrayList<HashMap<String, String>>) msg.obj);
						}
						else if(rg.getCheckedRadioButtonId() == R.id.rb_manage_news)
						{
							listNews.clear();
					        listNews.addAll(0,(ArrayList<HashMap<String, String>>) msg.obj);
						}else if(rg.getCheckedRadioButtonId() == R.id.rb_manage_forum)
						{
							listForums.clear();
					        listForums.addAll(0,(ArrayList<HashMap<String, String>>) msg.obj);
						}
					}
					// Runs even when the refresh failed, so the old rows stay and the refresh
					// indicator still ends.
					adapter.notifyDataSetChanged();
					mPullDownView.notifyDidRefresh();
					break;
				case WHAT_DID_MORE: 
					if (msg.obj != null) 
					{
						@SuppressWarnings("unchecked")
						ArrayList<HashMap<String, String>> moreInfo = (ArrayList<HashMap<String, String>>) msg.obj;
						// A non-empty page is appended and paging continues. An empty page ends
						// paging through notifyDidDone.
						if(moreInfo.size() > 0)
						{
							if(rg.getCheckedRadioButtonId() == R.id.rb_manage_baojia)
								listBaojia.addAll(moreInfo);
							else if(rg.getCheckedRadioButtonId() == R.id.rb_manage_gongqiu)
								listGongqiu.addAll(moreInfo);
							else if(rg.getCheckedRadioButtonId() == R.id.rb_manage_news)
								listNews.addAll(moreInfo);
							else if(rg.getCheckedRadioButtonId() == R.id.rb_manage_forum)
								listForums.addAll(moreInfo);

							adapter.notifyDataSetChanged();
							mPullDownView.notifyDidMore();
						}
						else
						{
							adapter.notifyDataSetChanged();
							mPullDownView.notifyDidDone();
						}
					} 
					else
					{
						// A failed next-page request is handled like the end of the data.
						adapter.notifyDataSetChanged();
						mPullDownView.notifyDidDone();
					}
					break;

				default:
					break;
			}
		};
	};

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
							long arg3) 
	{
		// position is used directly as an index into the checked tab's list. Each tab sends a
		// different set of extras to its detail screen.
		if(rg.getCheckedRadioButtonId() == R.id.rb_manage_gongqiu)
		{
			HashMap<String, String> map = listGongqiu.get(position);
			Intent intent = new Intent();
			intent.setClass(getActivity(), GongqiuDetailActivity.class);
			intent.putExtra("id", map.get("gongqiu_id"));
			getActivity().startActivity(intent);
		}
		else if(rg.getCheckedRadioButtonId() == R.id.rb_manage_baojia)
		{
			HashMap<String, String> map = listBaojia.get(position);

			// The baojia detail screen receives the parsed fields in a bundle, including the raw
			// time, image path and area name.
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
			bundle.putString("bj_aid", map.get("bj_aid"));
			Intent intent = new Intent();
			intent.setClass(getActivity(), BaojiaDetailActivity.class);
			intent.putExtras(bundle);
			getActivity().startActivity(intent);
		}
		else if(rg.getCheckedRadioButtonId() == R.id.rb_manage_news)
		{
			HashMap<String, String> map = listNews.get(position);
			Intent intent = new Intent(getActivity(),
					NewsDetailActivity.class);
			intent.putExtra("newsid", map.get("news_id"));
			getActivity().startActivity(intent);
		}
		else if(rg.getCheckedRadioButtonId() == R.id.rb_manage_forum)
		{
			HashMap<String, String> map = listForums.get(position);
			Intent intent = new Intent(getActivity(),
					ForumDetailActivity.class);
			intent.putExtra("forumid", map.get("forum_id"));
			intent.putExtra("click", map.get("forum_views"));
			intent.putExtra("face", map.get("forum_face"));
			getActivity().startActivity(intent);
		}
		
	}

	@Override
	public void onClick(View arg0) 
	{
		// Maps the checked tab to a publish code for MainActivity.checkPublish: gongqiu is 1, news
		// is 2 and forum is 3. On the baojia tab the button is hidden and nothing happens.
		if(rg.getCheckedRadioButtonId() == R.id.rb_manage_gongqiu)
		{
			((MainActivity)getActivity()).checkPublish(1);
		}
		else if(rg.getCheckedRadioButtonId() == R.id.rb_manage_news)
		{
			((MainActivity)getActivity()).checkPublish(2);
		}
		else if(rg.getCheckedRadioButtonId() == R.id.rb_manage_forum)
		{
			((MainActivity)getActivity()).checkPublish(3);
		}
	}

	/**
	 * Location options applied by InitLocation: high-accuracy mode and gcj02 coordinates.
	 */
	private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
	private String tempcoor = "gcj02";
	/**
	 * Written by MyLocationListener and read by getResultString on worker threads. Both stay 0
	 * until the first fix arrives.
	 */
	double latitude = 0;
	double longitude = 0;
	
	private void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(tempMode);//设置定位模式
		option.setCoorType(tempcoor);//设置坐标类型
		option.setScanSpan(5000);//设置发起定位请求的间隔时间为5000ms 
		// No address lookup is requested; only latitude and longitude are used.
		option.setIsNeedAddress(false);
		mLocationClient.setLocOption(option);
	}
	
	
	@Override
	public void onStop() 
	{
		super.onStop();
		// Stops the periodic location requests; latitude and longitude keep the last fix.
		mLocationClient.stop();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Detaches this fragment's listener from the shared client, so the next onCreateView
		// registers a fresh one without adding a duplicate.
		mLocationClient.unRegisterLocationListener(mMyLocationListener);
	}

	// 定位SDK监听函数，记录最新经纬度
	public class MyLocationListener implements BDLocationListener
	{
		@Override
		public void onReceiveLocation(BDLocation location)
		{
			// Each callback overwrites both values, so the next request sends the latest fix.
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
	}
}
