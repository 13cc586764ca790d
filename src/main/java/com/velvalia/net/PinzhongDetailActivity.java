/*
 * Shows the detail screen for one variety record that is fetched from the server. onCreate reads
 * the "pinzhong" and "typeid" intent extras, binds the views and starts the waiting animation,
 * then calls loadPinzhongData. That method runs a worker thread that posts a form through
 * getPinzhongResult, turns the reply into a map with getPinzhong, and hands the map to mUIHandler.
 * On the main thread the handler fills the text fields and renders the body as HTML. It takes the
 * picture from the disk cache or loads it asynchronously, then hides the waiting overlay; a null
 * map instead shows a toast and closes the screen.
 */
package com.velvalia.net;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalia.net.utils.AsyncImageLoader;
import com.velvalia.net.utils.DateUtil;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.utils.ImageCacheUtil;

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

public class PinzhongDetailActivity extends Activity {

	/**
	 * Message code sent by the loader thread and matched in handleMessage.
	 */
	private static final int WHAT_DID_LOAD_PINZHONG = 0;

	/**
	 * Created in a field initializer while the activity is built on the main thread, so
	 * handleMessage runs on the UI thread, where the views may be touched.
	 */
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_LOAD_PINZHONG:
				// A null map means getPinzhong rejected the reply: it was "-1", empty after a
				// failed request, or had fewer than seven fields.
				if (msg.obj != null) {
					HashMap<String, String> pinzhong = (HashMap<String, String>) msg.obj;

					tvTitle.setText(pinzhong.get("pinzhong"));
					tvType.setText(pinzhong.get("pinzhong_typename"));

					String date = pinzhong.get("pinzhong_senddate");
					tvDate.setText(DateUtil.getYMD(date));
					tvClick.setText("点击次数：" + pinzhong.get("pinzhong_click") + "次");

					// 设置Html文本
					String html = pinzhong.get("pinzhong_body");
					// No image getter and no tag handler are passed, so pictures embedded in the
					// body HTML are not fetched here; only the markup is rendered as styled text.
					Spanned sp = Html.fromHtml(html, null, null);
					tvDesc.setText(sp);

					String imgUrl = pinzhong.get("pinzhong_litpic");
					// 如果该品种的图片不为空
					if (!imgUrl.trim().equals("")) {
						String cacheImg = "";
						// 检测该图片是否已经缓存
						cacheImg = cacheUtil.isImgExists("pinzhong", imgUrl);
						// 如果缓存中已经有该图片,直接去取
						if (!cacheImg.equals("")) {
							// Decoding with opts gives a half-width, half-height RGB_565 bitmap
							// rather than the full-size original.
							iv.setImageBitmap(BitmapFactory.decodeFile(
									cacheImg, opts));
						} else {
							iv.setTag(imgUrl);
							// The code handles both outcomes: a drawable returned at once is shown
							// directly, while a null return shows the default image until the
							// callback fires, saves the drawable to the "pinzhong" disk cache and
							// replaces the placeholder.
							Drawable cacheDrawable = asyncImageLoader
									.loadDrawable(imgUrl,
											new AsyncImageLoader.ImageCallback() {
												@Override
												public void imageLoaded(
														Drawable imageDrawable,
														String imageUrl) {
													if (imageDrawable != null) {
														cacheUtil.saveImage(
																imageDrawable,
																imageUrl,
																"pinzhong");
														iv.setImageDrawable(imageDrawable);
													}
												}
											});
							// 如果暂时没有取到图片,使用默认库存图片
							if (cacheDrawable == null) {
								iv.setImageResource(R.drawable.iv_gongqiu_default);
							} else {
								iv.setImageDrawable(cacheDrawable);
							}
						}
					} else {
						iv.setTag("xxx");
						iv.setImageResource(R.drawable.iv_gongqiu_default);
					}
					// The overlay is hidden only on success; the failure branch closes the
					// activity instead.
					relativeWaiting.setVisibility(View.GONE);
				} else {
					Toast.makeText(PinzhongDetailActivity.this, "未查询到该品种数据",
							Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			}
		}
	};

	private TextView tvTitle;
	private TextView tvType;
	private TextView tvDate;
	private TextView tvClick;
	private TextView tvDesc;
	private ImageView iv;
	private AsyncImageLoader asyncImageLoader;
	ImageCacheUtil cacheUtil;
	BitmapFactory.Options opts;
	String typeid;
	String pinzhong;
	RelativeLayout relativeWaiting;
	ImageView ivWaiting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 竖屏
		setContentView(R.layout.activity_pinzhong_detail);

		asyncImageLoader = new AsyncImageLoader();
		// 初始化缓存类
		cacheUtil = new ImageCacheUtil(this);
		opts = new BitmapFactory.Options();
		// The decode options cut memory use. RGB_565 stores 2 bytes per pixel instead of
		// ARGB_8888's 4, and inSampleSize 2 halves each side, so an 800x600 picture decodes to
		// 400x300, a quarter of the pixels.
		opts.inTempStorage = new byte[100 * 1024];
		opts.inPreferredConfig = Bitmap.Config.RGB_565; // 默认是Bitmap.Config.ARGB_8888
		opts.inPurgeable = true; // 同时设置才会有效
		opts.inSampleSize = 2;
		opts.inInputShareable = true;

		pinzhong = getIntent().getStringExtra("pinzhong");//typeid，pinzhong
		typeid = getIntent().getStringExtra("typeid");

		iv = (ImageView) findViewById(R.id.iv_pinzhong_detail);
		tvTitle = (TextView) findViewById(R.id.tv_pinzhong_detail_title);
		tvType = (TextView) findViewById(R.id.tv_pinzhong_detail_type);
		tvDate = (TextView) findViewById(R.id.tv_pinzhong_detail_date);
		tvClick = (TextView) findViewById(R.id.tv_pinzhong_detail_click);
		tvDesc = (TextView) findViewById(R.id.tv_pinzhong_detail_desc);
		relativeWaiting = (RelativeLayout) findViewById(R.id.relative_pinzhong_detail_waiting);
		ivWaiting = (ImageView)findViewById(R.id.iv_pinzhong_detail_waiting); 
		// The cast requires the waiting image's background in the layout to be an
		// AnimationDrawable.
		AnimationDrawable animationDrawable = (AnimationDrawable)ivWaiting.getBackground();
		animationDrawable.start(); //loading动画

		// Called last because the worker thread reads typeid and pinzhong, and the handler writes
		// to the views, all assigned above.
		loadPinzhongData();
	}

	// 采用多线程加载品种详情
	private void loadPinzhongData() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Waits 200 ms before the request; an interrupt is only logged and the load
					// continues.
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// 获取联网返回结果
				String result = getPinzhongResult();

				// 解析返回结果,获取品种数据
				HashMap<String, String> mapArray = getPinzhong(result);

				// 返回数据到主线程,显示品种详情
				Message msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_PINZHONG);
				// mapArray may be null; the handler turns that into a toast and finish().
				msg.obj = mapArray;
				msg.sendToTarget();
			}
		}).start();
	}

	// 获取联网返回结果
	private String getPinzhongResult() {
		// Stays empty on a non-200 status or an exception. getPinzhong then rejects it, because
		// "".split gives one field, which is fewer than seven.
		String result = "";
		HttpClient client = new DefaultHttpClient();

		String uristr = GetConnParams.getConnUri() + "/pinzhongServlet?key=getPinzhong";

		HttpResponse response;

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Both values come from the intent extras and travel UTF-8 form-encoded in the POST
			// body, while the servlet action is in the query string.
			params.add(new BasicNameValuePair("typeid", typeid));//品种类型分类id
			params.add(new BasicNameValuePair("pinzhong", pinzhong));//品种名称

			HttpPost request = new HttpPost(uristr);
			HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");// 使用UTF-8字符集
			request.setEntity(httpEntity);// 设置请求体参数

			response = client.execute(request);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Trimming keeps a trailing newline from breaking the "-1" comparison or ending up
				// in the last field.
				result = EntityUtils.toString(response.getEntity()).trim();
			}

		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}

	// 解析以"==="分隔的返回结果
	private HashMap<String, String> getPinzhong(String result) {

		HashMap<String, String> pinzhong;
		// 服务器未找到该品种的数据,或联网失败,或答复不足七个字段
		if (result.equals("-1") || result.split("===", -1).length < 7) {
			pinzhong = null;
		} else {
			// 生成HashMap,用于显示品种详情
			pinzhong = new HashMap<String, String>();

			if (result != "" && !"".equals(result) && result != null) {
				// The reply holds at least seven "===" separated fields in the order listed
				// below; field 4 may be blank, meaning no picture, and the last may be blank too.
				String[] pinzhongArray = result.split("===", -1);

				// pinzhong_typeid / pinzhong_click / pinzhong / pinzhong_senddate
				// pinzhong_litpic / pinzhong_body / pinzhong_typename
				pinzhong.put("pinzhong_typeid", pinzhongArray[0]);
				pinzhong.put("pinzhong_click", pinzhongArray[1]);
				pinzhong.put("pinzhong", pinzhongArray[2]);
				pinzhong.put("pinzhong_senddate", pinzhongArray[3]);
				pinzhong.put("pinzhong_litpic", pinzhongArray[4]);
				pinzhong.put("pinzhong_body", pinzhongArray[5]);
				// Any fields past index 6 are ignored.
				pinzhong.put("pinzhong_typename", pinzhongArray[6]);
			}
		}
		return pinzhong;
	}
}
