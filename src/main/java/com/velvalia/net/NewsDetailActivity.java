/*
 * Shows one news item, chosen by the "newsid" intent extra, with its comment list, and lets a
 * logged-in user post a comment. Background threads send form-encoded POSTs to the news servlet,
 * split the "==="-separated replies into string maps, and hand them as Messages to mUIHandler,
 * which fills the views on the UI thread. Loading is chained: onCreate starts loadNewsDetail, the
 * NEWS_DETAIL_LOADED case starts loadComment, and WHAT_COMMENT_LOAD hides the waiting overlay.
 * Posting runs publishNewsComment, then refetches the list. Images in the body HTML come from
 * imageGetter, which reads the disk cache or downloads and then re-renders the body.
 */
package com.velvalia.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalia.net.adapter.NewsCommentBaseAdapter;
import com.velvalia.net.utils.AsyncImageLoader;
import com.velvalia.net.utils.DateUtil;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.utils.IPUtils;
import com.velvalia.net.utils.ImageCacheUtil;
import com.velvalia.net.utils.ImbeddedListViewUtil;
import com.velvalia.net.view.MyListView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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

public class NewsDetailActivity extends Activity {

	/**
	 * Replaced as a whole each time a list arrives; the adapter is rebuilt around the new list
	 * rather than notified of changes.
	 */
	private ArrayList<HashMap<String, String>> commentList;
	private NewsCommentBaseAdapter adapter;
	private MyListView listview;
	private int page = 1;
	/**
	 * Written by the posting thread with publishNewsComment's reply and read later by the
	 * NEWS_COMMENT_SUCCESS case to pick the message; the fetch methods declare their own local
	 * ret, which hides this field.
	 */
	private String ret;

	/**
	 * Created in the comment button's click handler; both comment result cases dismiss it, so they
	 * rely on a post having been started first.
	 */
	ProgressDialog dialog;
	BitmapFactory.Options opts;
	/**
	 * Raw body HTML, kept so the image download callback can run Html.fromHtml again once an image
	 * arrives.
	 */
	String strBody;
	TextView tvTitle, tvSource, tvWriter, tvClick, tvDate, tvBody;
	EditText etComment;
	Button btnComment;
	private AsyncImageLoader asyncImageLoader;
	ImageCacheUtil cacheUtil;
	private ScrollView scroll;
	String newsid;

	/**
	 * The what codes for mUIHandler; each background task here sends one of the first four.
	 */
	public static final int NEWS_DETAIL_LOADED = 0;
	public static final int WHAT_COMMENT_LOAD = 1;
	public static final int NEWS_COMMENT_SUCCESS = 2;
	public static final int NEWS_COMMENT_FAIL = 3;
	public static final int REQUEST_CODE = 1;

	/**
	 * Overlay with an animated spinner; it is hidden when comments arrive, or straight away when
	 * the detail map is empty.
	 */
	RelativeLayout relativeWaiting;
	ImageView ivWaiting;

	/**
	 * Built as a field, so it attaches to the looper of the thread that constructs the activity,
	 * and handleMessage runs there.
	 */
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case NEWS_DETAIL_LOADED:
				HashMap<String, String> map = (HashMap<String, String>) msg.obj;
				// getNewsDetailMap returns an empty map when the reply is empty, which includes a
				// failed or non-200 request; in that case comments are never loaded.
				if (map.isEmpty()) { // 新闻未取到
					relativeWaiting.setVisibility(View.GONE);
					Toast.makeText(NewsDetailActivity.this, "加载失败", Toast.LENGTH_LONG).show();
					break;
				}

				tvTitle.setText(map.get("title"));
				tvDate.setText(map.get("date"));
				tvSource.setText(map.get("source"));
				tvWriter.setText(map.get("writer"));

				strBody = map.get("body");
				// Html.fromHtml calls imageGetter synchronously for each img tag while it builds
				// the Spanned.
				Spanned text = Html.fromHtml(strBody, imageGetter, null);
				tvBody.setText(text);

				tvClick.setText(map.get("click"));

				// Comments are requested only after the detail is shown, so the overlay stays up
				// until both have loaded.
				loadComment();
				break;
			case WHAT_COMMENT_LOAD:
				if (msg.obj != null) {
					commentList = (ArrayList<HashMap<String, String>>) msg.obj;
					adapter = new NewsCommentBaseAdapter(NewsDetailActivity.this, commentList);
					listview.setAdapter(adapter);
					// Run after every setAdapter in this class, so the list is resized for the new
					// rows.
					ImbeddedListViewUtil.setListViewHeightBasedOnChildren(listview);
				}
				relativeWaiting.setVisibility(View.GONE);
				break;
			case NEWS_COMMENT_SUCCESS:
				if (msg.obj != null) {
					// A reply of "-1" gives a plain toast; "-2" and "-3" open the bonus popup with
					// 1 金币 or 10 小豆. Any other non-"0" reply refreshes the list without a message.
					if (ret.equals("-1")) {
						Toast.makeText(NewsDetailActivity.this,
								"发布成功", Toast.LENGTH_LONG)
								.show();
					} else if (ret.equals("-2")) {
						showBonusWindow("发表评论成功", "1", "金币");
					} else if (ret.equals("-3")) {
						showBonusWindow("发表评论成功", "10", "小豆");
					}
					commentList = (ArrayList<HashMap<String, String>>) msg.obj;

					adapter = new NewsCommentBaseAdapter(NewsDetailActivity.this, commentList);
					listview.setAdapter(adapter);
					ImbeddedListViewUtil.setListViewHeightBasedOnChildren(listview);
					dialog.dismiss();

					// Moves to the last row; with 5 comments the selection is index 4.
					listview.setSelection(adapter.getCount() - 1);
					// Clears the field only if it still has focus; losing focus makes
					// onFocusChange put the hint back.
					if (etComment.hasFocus()) {
						etComment.setText("");
						etComment.clearFocus();
					}
				}
				break;
			case NEWS_COMMENT_FAIL:
				dialog.dismiss();
				Toast.makeText(NewsDetailActivity.this, "发布失败", Toast.LENGTH_LONG)
						.show();
				break;
			}
		}

	};

	final Html.ImageGetter imageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String url) {
			// Returns a stored file path, or an empty string when the image for this url is not
			// cached under "news".
			String retString = cacheUtil.isImgExists("news", url);
			Drawable drawable;
			if (!retString.equals("")) {// sdcard
				// Decoded with opts, so inSampleSize 2 halves each side of the stored image.
				Bitmap bmp = BitmapFactory.decodeFile(retString, opts);
				
				DisplayMetrics dm =getResources().getDisplayMetrics();
				bmp.setDensity(dm.densityDpi);
				
				drawable=new BitmapDrawable(getResources(), bmp);
				double imgWidth=bmp.getWidth();
				double screenWidth=dm.widthPixels;
				// Stretches the image to the full screen width. For example, a file 1200 px wide
				// decodes to 600 px; on a 720 px screen the rate is 1.2 and the bounds become 720
				// by 1.2 times the decoded height.
				double scaleRate=screenWidth/imgWidth;
				drawable.setBounds(0, 0, (int) (bmp.getWidth()*scaleRate), (int) (bmp.getHeight()*scaleRate));
				
			} else {// net
				// Returns whatever loadDrawable gives now. When the callback delivers a drawable,
				// it is saved through cacheUtil under "news" and the whole body is parsed again,
				// which calls this getter once more for every image.
				drawable = asyncImageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						if (imageDrawable != null) {
							cacheUtil.saveImage(imageDrawable, imageUrl, "news");
							Spanned text = Html.fromHtml(strBody, imageGetter, null);
							tvBody.setText(text);
						}
					}
				});

			}
			return drawable;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.news_detail);
		// Read once; every request in this class sends this value.
		newsid = getIntent().getStringExtra("newsid");
		asyncImageLoader = new AsyncImageLoader();
		cacheUtil = new ImageCacheUtil(this);

		relativeWaiting = (RelativeLayout) this.findViewById(R.id.relative_news_detail_waiting);
		ivWaiting = (ImageView) this.findViewById(R.id.iv_news_detail_waiting);
		// The layout must give ivWaiting an AnimationDrawable background, or this cast throws.
		AnimationDrawable animationDrawable = (AnimationDrawable) ivWaiting.getBackground();
		animationDrawable.start();

		scroll=(ScrollView) findViewById(R.id.scroll_news_detail);
		tvTitle = (TextView) findViewById(R.id.tv_news_detail_title);
		tvSource = (TextView) findViewById(R.id.tv_news_detail_source);
		tvWriter = (TextView) findViewById(R.id.tv_news_detail_writer);
		tvClick = (TextView) findViewById(R.id.tv_news_detail_click);
		tvDate = (TextView) findViewById(R.id.tv_news_detail_date);
		tvBody = (TextView) findViewById(R.id.tv_news_detail_body);
		etComment = (EditText) findViewById(R.id.et_news_detail_comment);

		etComment.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				// Only warns when nobody is logged in; the field still keeps focus, and onClick
				// checks the login again before posting.
				if (hasFocus) {
					etComment.setHint("");
					// Being logged in means a non-empty "username_sp" value in
					// MainActivity.LoginSP.
					String userid = MainActivity.LoginSP.getString("username_sp", "");
					if (userid == null || userid.trim().equals("")) {
						Toast.makeText(NewsDetailActivity.this, "请先登录",
								Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					etComment.setHint("我来说两句");
				}
			}
		});

		// Options for decoding cached images: RGB_565 uses 2 bytes per pixel, inSampleSize 2
		// halves both sides, and a 100 KB temp buffer is reused by the decoder.
		opts = new BitmapFactory.Options();
		opts.inTempStorage = new byte[100 * 1024];
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inPurgeable = true;
		opts.inSampleSize =2;
		opts.inInputShareable =true;
		
		btnComment = (Button) findViewById(R.id.btn_news_detail_comment);
		btnComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Blank or whitespace-only text is rejected before the login check runs.
				if (etComment.getText().toString().trim().equals("")) {
					Toast.makeText(NewsDetailActivity.this,
							"评论不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				String userid = MainActivity.LoginSP.getString("username_sp", "");
				if (userid == null || userid.trim().equals("")) {
					Toast.makeText(NewsDetailActivity.this, "请先登录",
							Toast.LENGTH_LONG).show();
					return;
				}
				// Hides the keyboard from the focused view's window whenever softInputMode is not
				// SOFT_INPUT_STATE_HIDDEN.
				if (getWindow().getAttributes().softInputMode!=WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
					// 软件盘是否显示
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}

				// A new dialog for each post, kept in the field so the handler can dismiss it.
				dialog = new ProgressDialog(NewsDetailActivity.this);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setMessage("正在发表...");
				dialog.setCancelable(true);
				dialog.show();
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Runs off the UI thread. A result of "0" is also what publishNewsComment
						// returns when there is no reply body, so that case goes to
						// NEWS_COMMENT_FAIL.
						ret = publishNewsComment();

						if (!ret.equals("0")) {
							// Fetches the full list again after posting, so the success case shows
							// the server's current comments.
							ArrayList<HashMap<String, String>> map = getNewsCommentList(getNewsCommentString());
							Message msg = mUIHandler
									.obtainMessage(NewsDetailActivity.NEWS_COMMENT_SUCCESS);
							msg.obj = map;
							msg.sendToTarget();
						} else {
							Message msg = mUIHandler
									.obtainMessage(NewsDetailActivity.NEWS_COMMENT_FAIL);
							msg.sendToTarget();
						}
					}
				}).start();
			}

		});

		listview = (MyListView) findViewById(R.id.list_news_detail_comment);
		loadNewsDetail();
	}

	private void loadNewsDetail() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A network failure yields "", so the map is empty and the handler shows the
				// load-failure toast.
				HashMap<String, String> map = getNewsDetailMap(getNewsDetailString(newsid));
				Message msg = mUIHandler
						.obtainMessage(NewsDetailActivity.NEWS_DETAIL_LOADED);
				msg.obj = map;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Returns the trimmed body on HTTP 200. Any other status or an exception returns "". A new
	 * DefaultHttpClient is made on every call.
	 */
	private String getNewsDetailString(String newsid) {
		String ret = "";
		HttpClient client = new DefaultHttpClient();
		String uri = GetConnParams.getConnUri()
				+ "/newsServlet?key=getNewsDetail";

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("newsid", newsid));
			HttpPost request = new HttpPost(uri);
			HttpEntity httpEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			request.setEntity(httpEntity);
			HttpResponse response = client.execute(request);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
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
	 * Needs at least seven "==="-separated fields: id, raw date, title, source, writer, body HTML
	 * and click count. The date goes through DateUtil.getYMD, and the click text becomes "点击:"
	 * plus field 6. Fewer fields throw ArrayIndexOutOfBoundsException.
	 */
	private HashMap<String, String> getNewsDetailMap(String result) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Only a non-empty reply is parsed; an empty reply gives an empty map.
		if (result != ""
				&& !"".equals(result)
				&& result != null) {
			String[] newsDetailArray = result.split("===");

			map.put("newsid", newsDetailArray[0]);
			map.put("date", DateUtil.getYMD(newsDetailArray[1]));
			map.put("title", newsDetailArray[2]);
			map.put("source", newsDetailArray[3]);
			map.put("writer", newsDetailArray[4]);
			map.put("body", newsDetailArray[5]);
			map.put("click", "点击:" + newsDetailArray[6]);
		}

		return map;
	}

	private void loadComment() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ArrayList<HashMap<String, String>> map = getNewsCommentList(getNewsCommentString());
				Message msg = mUIHandler
						.obtainMessage(NewsDetailActivity.WHAT_COMMENT_LOAD);
				msg.obj = map;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Same request as getNewsDetailString, but with key getNewsComment, and it reads the newsid
	 * field rather than a parameter.
	 */
	private String getNewsCommentString() {
		String ret = "";
		HttpClient client = new DefaultHttpClient();
		String uri = GetConnParams.getConnUri()
				+ "/newsServlet?key=getNewsComment";

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("newsid", newsid));
			HttpPost request = new HttpPost(uri);
			HttpEntity httpEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			request.setEntity(httpEntity);
			HttpResponse response = client.execute(request);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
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
	 * Records are split on "oooooo", and each record's fields on "===": username, note, raw date,
	 * rank. For example, "a===hi===X===3oooooob===ok===Y===1" gives two maps with usernames "a:"
	 * and "b:". A record with fewer than four fields throws.
	 */
	private ArrayList<HashMap<String, String>> getNewsCommentList(String str) {
		ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();
		if (str != "" && !"".equals(str) && str != null) {
			String[] strArray = str.split("oooooo");
			for (int i = 0; i < strArray.length; i++) {
				String[] comment = strArray[i].split("===");
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("username", comment[0] + ":");
				map.put("note", comment[1]);
				// getYMDHM's result is turned into a string by concatenating it with "".
				map.put("date", "" + DateUtil.getYMDHM(comment[2]));
				map.put("rank", comment[3]);
				ret.add(map);
			}
		}

		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the comment field has focus, Back clears and unfocuses it instead of closing the
		// activity; returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && etComment.hasFocus()) {
			etComment.setText("");
			etComment.clearFocus();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Posts the news id as aid, the stored user id as mid, the username as userid, the comment
	 * text and the device IP. Returns the untrimmed reply body, or "0" when there is no HTTP 200
	 * entity or the request throws.
	 */
	public String publishNewsComment() {
		String ret = "0";
		HttpClient client = new DefaultHttpClient();
		HttpEntity entity = null;
		String uristr = GetConnParams.getConnUri()
				+ "/newsServlet?key=publishNewsComment";
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("aid", newsid));
		String mid = MainActivity.LoginSP.getString("user_id_sp", "");
		params.add(new BasicNameValuePair("mid", mid));
		String userid = MainActivity.LoginSP.getString("username_sp", "");
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("note", etComment.getText()
				.toString()));
		params.add(new BasicNameValuePair("userip", IPUtils.getIP(this)));
		try {
			HttpPost request = new HttpPost(uristr);
			HttpEntity httpEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			request.setEntity(httpEntity);
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				entity = response.getEntity();
			}
			// entity is set only after a 200 status, so any other status keeps the "0" default.
			if (entity != null) {
				ret = EntityUtils.toString(entity);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path: consumes any entity and shuts down this call's connection
			// manager, because each call makes its own client.
			try {
				if (entity != null) {
					entity.consumeContent();
				}
				client.getConnectionManager().shutdown();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}
	/**
	 * 赠送金币、小豆窗口
	 * 
	 * @param title
	 *            标题
	 * @param num
	 *            数量
	 * @param type
	 *            类型
	 */
	public void showBonusWindow(String title, String num, String type) {
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout linear = (LinearLayout) inflater.inflate(R.layout.popup_bonus, null);
		TextView tvTitle = (TextView) linear.findViewById(R.id.tv_bonus_title);
		tvTitle.setText(title);
		TextView tvNum = (TextView) linear.findViewById(R.id.tv_bonus_num);
		tvNum.setText(num);
		TextView tvType = (TextView) linear.findViewById(R.id.tv_bonus_type);
		tvType.setText(type);
		PopupWindow popupWindow = new PopupWindow(this);
		// A non-null background, together with outside-touchable and focusable, lets an outside
		// tap or Back close the popup; nothing in this class closes it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(linear);
		// Centered over the linear_news_detail view, with no offset.
		popupWindow.showAtLocation((View) findViewById(R.id.linear_news_detail), Gravity.CENTER, 0, 0);
	}
}
