/*
 * Lets the user edit one existing listing: it fetches the record by the id passed in the launching
 * Intent, fills the form, and posts the edited fields back to the server. onCreate wires up the
 * views and ends with loadData, which does the network read on a worker thread and hands the
 * parsed map to the handler; the handler fills the fields on the main thread. On publish, the
 * input is checked, then pulishToServer runs on another worker thread: it uploads a newly chosen
 * picture first and then posts the form, and the handler shows the outcome. The month and area
 * pickers share one popupWindow field and the bean lists and positions. The camera and album
 * results share picFileFullName.
 */
package com.velvalia.net;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalia.net.bean.AreaOpe;
import com.velvalia.net.utils.AsyncImageLoader;
import com.velvalia.net.utils.CustomProgressDialog;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.utils.ImageCacheUtil;
import com.velvalia.net.view.SelectPicPopupWindow;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Both network calls run on plain worker threads and report back only through handler messages, so
 * every view update stays on the main thread.
 */
public class UpdateGongqiuFormActivity extends FragmentActivity {

	private TextView tvName, tvType, tvTitle, tvPhone;
	private TextView tvStart, tvEnd, tvProvince, tvTown, tvCity;
	private ImageView ivUpload;
	private EditText etTitle, etMoreAddress, etDesc;
	private Button btnUpload, btnPublish;
	/**
	 * Its only use in the shown code is this declaration.
	 */
	private static int RESULT_UPDATE = 0;
	/**
	 * Message codes for the handler: the loaded record arrives as WHAT_DID_LOAD_DATA and the
	 * update result as MSG_PULISH. They must stay distinct or the handler would treat one result
	 * as the other.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	protected static final int MSG_PULISH = 1;
	/**
	 * Created in showProgress and dismissed when the MSG_PULISH message arrives, so it is never
	 * null when that message is handled.
	 */
	public CustomProgressDialog progressDialog = null;

	/**
	 * moreaddress, desc, litpic and nativeplace are first set by the handler from the loaded
	 * record. pulishToServer later replaces nativeplace with the code it sends.
	 */
	private String id, nativeplace, moreaddress,desc,litpic,oldImagePath;
	private String username, userphone,userid,typename,pinzhong;

	private TextView tvShangshi, tvPinzhong;
	private AsyncImageLoader asyncImageLoader;
	ImageCacheUtil cacheUtil;
	private LinearLayout layout;
	private PopupWindow popupWindow;
	private SelectPicPopupWindow menuWindow;
	/**
	 * monthArray indexes match list rows one-to-one, so a clicked position maps straight to its
	 * month label.
	 */
	private ListView monthListView, provinceListView, cityListView,
			townListView;
	private String[] monthArray = { "1月", "2月", "3月", "4月", "5月", "6月", "7月",
			"8月", "9月", "10月", "11月", "12月" };
	/**
	 * Each area level keeps two parallel lists: display names for the adapter and beans for codes.
	 * They are rebuilt together so the same position means the same area in both.
	 */
	private ArrayList<String> provinces = new ArrayList<String>();
	private ArrayList<AreaOpe.AreaBean> provinceBeans = null;
	/**
	 * Index of the chosen province in provinceBeans. calculateAddressPosition sets it from the
	 * loaded record and the province picker changes it; cityPosition and townPosition work the
	 * same way one level down.
	 */
	int provincePosition = 0;

	private ArrayList<String> citys = new ArrayList<String>();
	private ArrayList<AreaOpe.AreaBean> cityBeans = null;
	int cityPosition = 0;

	private ArrayList<String> towns = new ArrayList<String>();
	private ArrayList<AreaOpe.AreaBean> townBeans = null;
	int townPosition = 0;
	// 省、市、县级代号
	private String provinceCode, cityCode, townCode;

	// 拍照回传标识
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	// 图片保存路径
	private String picFileFullName = "";
	// 相机要写入的路径, 拍照成功后才成为图片路径
	private String photoPath;
	// 相册选择图片标识码
	private static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 200;

	/**
	 * The preview decoded from the last camera or album result; it is recycled before the next one
	 * is decoded.
	 */
	private Bitmap bitmap;

	private static final String TAG = "PublishGongqiuFormActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView or the framework rejects
		// the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.update_gongqiu_form);

		asyncImageLoader = new AsyncImageLoader();
		cacheUtil = new ImageCacheUtil(this);

		// Login details come from the shared LoginInfo preferences; missing keys fall back to
		// empty strings, so the name and phone lines can be blank.
		MainActivity.LoginSP = getSharedPreferences("LoginInfo",
				Context.MODE_PRIVATE);
		username = MainActivity.LoginSP.getString("username_sp", "");
		userphone = MainActivity.LoginSP.getString("phone_sp", "");

		tvName = (TextView) findViewById(R.id.tv_update_gongqiu_name);
		tvName.setText(username);
		tvPhone = (TextView) findViewById(R.id.tv_update_gongqiu_phone);
		tvPhone.setText(userphone);

		// 接收传过来的数据
		Intent intent = getIntent();
		// The launcher must pass extras holding gongqiu_id, gongqiu_typename and gongqiu_pinzhong.
		// Without any extras, bundle is null and the next line throws.
		Bundle bundle = intent.getExtras();
		id = bundle.getString("gongqiu_id");

		tvTitle = (TextView) findViewById(R.id.tv_update_gongqiu_title);
		tvType = (TextView) findViewById(R.id.tv_update_gongqiu_type);
		String typename = bundle.getString("gongqiu_typename");
		String pinzhong = bundle.getString("gongqiu_pinzhong");
		// The category line is built only from these extras and is not refreshed from the server
		// reply.
		tvType.setText("所属栏目: " + typename + " - " + pinzhong);

		etTitle = (EditText) findViewById(R.id.et_update_gongqiu_title);
		etMoreAddress = (EditText) findViewById(R.id.et_update_gongqiu_moreaddress);
		etDesc = (EditText) findViewById(R.id.et_update_gongqiu_desc);

		btnUpload = (Button) findViewById(R.id.btn_update_gongqiu_upload);
		// Adds an underline to the button text so it looks like a link.
		btnUpload.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		btnUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A new selection popup is built on every click and kept in menuWindow, so
				// selectPicOnClickListener can dismiss the one that is showing.
				menuWindow = new SelectPicPopupWindow(
						UpdateGongqiuFormActivity.this,
						selectPicOnClickListener);
				menuWindow.showAtLocation(
						(View) findViewById(R.id.update_gongqiu_layout),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});

		btnPublish = (Button) findViewById(R.id.btn_update_gongqiu_publish);
		// Validation and submission live in publish_btn_listener.
		btnPublish.setOnClickListener(publish_btn_listener);

		tvStart = (TextView) findViewById(R.id.tv_update_gongqiu_start);
		tvEnd = (TextView) findViewById(R.id.tv_update_gongqiu_end);
		// Both month fields share one popup routine; the TextView passed in is the one that
		// receives the chosen month.
		tvStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showMonthPopupWindow(tvStart);
			}
		});
		tvEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showMonthPopupWindow(tvEnd);
			}
		});

		tvProvince = (TextView) findViewById(R.id.tv_update_gongqiu_province);
		tvProvince.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showProvincePopupWindow();
			}
		});
		tvCity = (TextView) findViewById(R.id.tv_update_gongqiu_city);
		tvCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showCityPopupWindow();
			}
		});
		tvTown = (TextView) findViewById(R.id.tv_update_gongqiu_town);
		tvTown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showTownPopupWindow();
			}
		});
		ivUpload = (ImageView) findViewById(R.id.iv_update_gongqiu_upload);

		relativeWaiting = (RelativeLayout) findViewById(R.id.relative_update_gongqiu_waiting);
		// 让AnimationDrawable动起来
		ivWaiting = (ImageView) findViewById(R.id.iv_update_gongqiu_waiting);
		// The waiting image's background must be an AnimationDrawable or this cast fails; starting
		// it here keeps the spinner running until the data arrives.
		AnimationDrawable animationDrawable = (AnimationDrawable) ivWaiting
				.getBackground();
		animationDrawable.start();
		
		// Called last, after every view is bound, because the handler writes into these views when
		// the record arrives.
		loadData();
	}

	/**
	 * The 200 ms pause and the HTTP request run off the main thread. The parsed map is always sent
	 * back, even when empty, so the handler can decide whether to close the screen.
	 */
	private void loadData() {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(200L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				HashMap<String,String> mapArray = getGongqiu(getGongqiuResult());
				Message msg = handler.obtainMessage(WHAT_DID_LOAD_DATA);
				msg.obj = mapArray;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Posts the record id as a UTF-8 form field and returns the trimmed reply body. Any status
	 * other than 200, or a protocol or I/O error, leaves the result as an empty string, which
	 * getGongqiu turns into an empty map.
	 */
	private String getGongqiuResult() {
		String result = "", uristr;
		HttpClient client = new DefaultHttpClient();
		uristr = GetConnParams.getConnUri() + "/gongqiuServlet?key=getGongqiuById";
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("gongqiuid", id));

			HttpPost request = new HttpPost(uristr);
			HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(httpEntity);
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity()).trim();
			}
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}

	private HashMap<String, String> getGongqiu(String result) {
		
		// An empty map is the failure signal that the WHAT_DID_LOAD_DATA branch of the handler
		// checks.
		HashMap<String,String> gongqiu = new HashMap<String,String>();
		
		if (result != "" && !"".equals(result) && result != null) {
			
			// The server reply is one line of fields joined by "==="; at least 18 fields are
			// expected in this fixed order, trailing empty fields included, and fewer throw
			// ArrayIndexOutOfBoundsException. An empty reply leaves the map empty.
			String[] gongqiuArray = result.split("===", -1);
			gongqiu.put("gongqiu_id", gongqiuArray[0]);
			gongqiu.put("gongqiu_mid", gongqiuArray[1]);
			gongqiu.put("gongqiu_arcrank", gongqiuArray[2]);
			gongqiu.put("gongqiu_typeid", gongqiuArray[3]);
			gongqiu.put("gongqiu_pinzhong", gongqiuArray[4]);
			gongqiu.put("gongqiu_click", gongqiuArray[5]);
			gongqiu.put("gongqiu_sortrank", gongqiuArray[6]);
			gongqiu.put("gongqiu_title", gongqiuArray[7]);
			gongqiu.put("gongqiu_saleday", gongqiuArray[8]);
			gongqiu.put("gongqiu_salend", gongqiuArray[9]);
			gongqiu.put("gongqiu_postname", gongqiuArray[10]);
			gongqiu.put("gongqiu_posttel", gongqiuArray[11]);
			gongqiu.put("gongqiu_litpic", gongqiuArray[12]);
			gongqiu.put("gongqiu_desc", gongqiuArray[13]);
			gongqiu.put("gongqiu_color", gongqiuArray[14]);
			gongqiu.put("gongqiu_nativeplace", gongqiuArray[15]);
			gongqiu.put("gongqiu_pubdate", gongqiuArray[16]);
			gongqiu.put("gongqiu_moreaddress", gongqiuArray[17]);
		}
		return gongqiu;
	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				
				// Every value read below comes from getGongqiu, so all 18 keys are present
				// whenever the map is non-empty.
				HashMap<String,String> gongqiu = (HashMap<String, String>) msg.obj;
				// 加载失败时没有可修改的数据, 提示后关闭
				if (gongqiu.isEmpty()) {
					toast("加载失败!");
					finish();
					break;
				}
				// A "NULL" title is rebuilt from area, variety and name, as GongqiuListActivity does.
				String title = gongqiu.get("gongqiu_title");
				etTitle.setText(title.equals("NULL") ? AreaOpe.GetArea(gongqiu.get("gongqiu_nativeplace"))
						+ gongqiu.get("gongqiu_pinzhong") + ":" + gongqiu.get("gongqiu_postname") : title);
				moreaddress = gongqiu.get("gongqiu_moreaddress");
				etMoreAddress.setText(moreaddress);
				desc = gongqiu.get("gongqiu_desc");
				etDesc.setText(desc);
				String saleday = gongqiu.get("gongqiu_saleday");
				tvStart.setText(saleday);
				String salend = gongqiu.get("gongqiu_salend");
				tvEnd.setText(salend);
				
				// calculateAddressPosition must run before the three area labels are set, because
				// it derives provinceCode, cityCode and townCode from nativeplace.
				nativeplace = gongqiu.get("gongqiu_nativeplace");
				calculateAddressPosition();
				
				tvProvince.setText(AreaOpe.ALL_AREAS.get(provinceCode));
				tvCity.setText(AreaOpe.ALL_AREAS.get(cityCode));
				tvTown.setText(AreaOpe.ALL_AREAS.get(townCode));
				
				// An empty litpic means the record has no picture and the placeholder stays.
				// Otherwise a non-empty path from the local "gongqiu" cache is decoded at once; an
				// empty path starts an asynchronous download.
				litpic = gongqiu.get("gongqiu_litpic");
				if(!litpic.equals("")){
					String path = cacheUtil.isImgExists("gongqiu",litpic);
					if(!path.equals("")){
						oldImagePath = path;
						ivUpload.setImageBitmap(BitmapFactory.decodeFile(path,opts));
					}else{
						// The download finishes later. The image is saved to the cache either way,
						// but it is shown only while picFileFullName is still empty, so a late
						// download never covers a photo the user picked in the meantime.
						asyncImageLoader.loadDrawable(litpic, new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable, String imageUrl) {
								if (imageDrawable != null) {
									oldImagePath = cacheUtil.saveImage(imageDrawable,imageUrl,"gongqiu");
									if(picFileFullName.equals("")){
										ivUpload.setImageDrawable(imageDrawable);
									}
								}
							}
						});
					}
				}
				
				// The waiting overlay is hidden only on a successful load; on failure the activity
				// finishes instead.
				relativeWaiting.setVisibility(View.GONE);
				break;
			case MSG_PULISH:
				// The dialog from showProgress is closed first, whatever the result.
				progressDialog.dismiss();
				String msgString = (String) msg.obj;

				// pulishToServer returns "-1" when the picture upload fails or the update request
				// fails. Any other reply, including an empty body with status 200, takes the
				// success branch.
				if(msgString.equals("-1")){
					AlertDialog.Builder builder = new AlertDialog.Builder(UpdateGongqiuFormActivity.this);  
					builder.setTitle("提示信息").setMessage("更新失败！").setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which)
					    {
					    	dialog.cancel();
					    }  
					});
					AlertDialog alert = builder.create();  
					alert.show();
					
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(UpdateGongqiuFormActivity.this);  
					builder.setTitle("提示信息").setMessage("更新成功！").setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which)
					    {
					    	// Closing on OK returns the user to the previous screen only after the
					    	// update has succeeded; after a failure the form stays open for
					    	// another try.
					    	finish();
							dialog.cancel();
					    }  
					});
					AlertDialog alert = builder.create();  
					alert.show();
				}
				
			default:
				break;
			}
		}
	};

	/**
	 * 
	 *「发布供求」单击按钮事件
	 * 
	 **/
	private View.OnClickListener publish_btn_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Checks run in order and stop at the first failure: title not empty, end month chosen
			// (the "--月" placeholder counts as not chosen), and a description of at least 5
			// characters. The duration 2000 is passed as the Toast length value.
			if(etTitle.getText().toString().equals("")){
				Toast.makeText(UpdateGongqiuFormActivity.this, "请输入供求标题!", 2000).show();
			}else if(tvEnd.getText().toString().equals("--月")){
				Toast.makeText(UpdateGongqiuFormActivity.this, "请选择上市期!", 2000).show();
			}else if(etDesc.getText().toString().length()<5){
				Toast.makeText(UpdateGongqiuFormActivity.this, "产品介绍不能少于30个字!", 2000).show();
			}else{
				// The progress dialog must exist before the worker starts, because the MSG_PULISH
				// handler dismisses it unconditionally.
				showProgress();
				new Thread(new Runnable() {
					@Override
					public void run() {
						String PublishResult = pulishToServer();
						Message msg = handler.obtainMessage(MSG_PULISH);
						msg.obj = PublishResult;
						msg.sendToTarget();
					}
				}).start();
			}
		}
	};

	/**
	 * 
	 * 显示进度条
	 * 
	 **/
	private void showProgress() {
		// A new dialog replaces the field on every submission; it cannot be cancelled by touching
		// outside.
		progressDialog = CustomProgressDialog
				.createDialog(UpdateGongqiuFormActivity.this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage("正在提交供求数据,请稍后...");
		progressDialog.show();
	}

	// 为弹出窗口实现监听类
	private View.OnClickListener selectPicOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The picker is dismissed before the camera or album activity starts, so it is not
			// left over the form when the user returns.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				// 拍照
				takePicture();
				break;
			case R.id.btn_pick_photo:
				// 打开相册
				openAlbum();
				break;
			}
		}
	};
	
	/**
	 * Writes the clicked month label into the TextView it was built with, then closes the shared
	 * popup and clears the field so the next picker starts fresh.
	 */
	public class MonthOnItemClickListener implements AdapterView.OnItemClickListener {
		private TextView textview;

		public MonthOnItemClickListener() {
		}

		public MonthOnItemClickListener( TextView textview) {
			this.textview = textview;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			textview.setText(monthArray[position]);
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	/**
	 * All four pickers inflate the same dialog layout and reuse the layout and popupWindow fields;
	 * opening one replaces the reference to any earlier popup.
	 */
	public void showMonthPopupWindow(TextView textview) {
		layout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.dialog, null);
		monthListView = (ListView) layout.findViewById(R.id.lv_dialog);
		monthListView.setAdapter(new ArrayAdapter<String>(this,
				R.layout.text, R.id.tv_text, monthArray));

		popupWindow = new PopupWindow(this);
		// A background drawable is set along with outside-touchable and focusable, so touching
		// outside the list closes the popup.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(layout);
		popupWindow.showAtLocation(
				(View) findViewById(R.id.update_gongqiu_layout),
				Gravity.CENTER, 0, 0);
		monthListView.setOnItemClickListener(new MonthOnItemClickListener(
				textview));
	}

	/**
	 * The province beans are loaded once and kept, but the name list is rebuilt on every opening
	 * so it always matches provinceBeans position by position.
	 */
	public void showProvincePopupWindow() {
		if (provinceBeans == null) {
			provinceBeans = AreaOpe.getProvinces();
		}
		provinces.clear();
		for (AreaOpe.AreaBean bean : provinceBeans) {
			provinces.add(bean.getName());
		}
		layout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.dialog, null);
		provinceListView = (ListView) layout.findViewById(R.id.lv_dialog);
		provinceListView.setAdapter(new ArrayAdapter<String>(this,
				R.layout.text, R.id.tv_text, provinces));

		popupWindow = new PopupWindow(this);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(layout);
		popupWindow.showAtLocation(
				(View) findViewById(R.id.update_gongqiu_layout),
				Gravity.CENTER, 0, 0);

		provinceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Choosing a province resets the lower levels: the city becomes the first city of
				// that province and the town becomes that city's first town. Without this reset,
				// stale city and town positions would point into the previous province's lists.
				provincePosition = position;
				// 显示省
				tvProvince.setText(provinces.get(position));
				// 获取对应的市
				cityBeans = AreaOpe
						.getCits(provinceBeans.get(provincePosition).getCode());
				tvCity.setText(cityBeans.get(0).getName());
				cityPosition = 0;
				townBeans = AreaOpe
						.getTowns(cityBeans.get(cityPosition).getCode());
				// A city with no towns gets a blank, disabled town field. pulishToServer reads
				// that disabled state and then sends the city code instead of a town code.
				if (townBeans.size() == 0) {
					// 没有县级
					townPosition = 0;
					tvTown.setText("");
					tvTown.setEnabled(false);
				} else {
					townPosition = 0;
					tvTown.setText(townBeans.get(townPosition).getName());
					tvTown.setEnabled(true);
				}

				popupWindow.dismiss();
				popupWindow = null;
			}
		});
	}

	/**
	 * The lists are filled lazily when the province picker was never opened. In that case
	 * cityBeans comes from the province at provincePosition, which calculateAddressPosition set
	 * from the loaded record.
	 */
	public void showCityPopupWindow() {
		if (provinceBeans == null || provinceBeans.size() == 0) {
			provinceBeans = AreaOpe.getProvinces();
		}

		if (cityBeans == null || cityBeans.size() == 0) {
			cityBeans = AreaOpe
					.getCits(provinceBeans.get(provincePosition).getCode());
		}

		citys.clear();
		for (AreaOpe.AreaBean bean : cityBeans) {
			citys.add(bean.getName());
		}
		layout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.dialog, null);
		cityListView = (ListView) layout.findViewById(R.id.lv_dialog);
		cityListView.setAdapter(new ArrayAdapter<String>(this, R.layout.text,
				R.id.tv_text, citys));

		popupWindow = new PopupWindow(this);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(layout);
		popupWindow.showAtLocation(
				(View) findViewById(R.id.update_gongqiu_layout),
				Gravity.CENTER, 0, 0);
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Only the town level is reset here; the province stays as it is.
				cityPosition = position;
				tvCity.setText(citys.get(cityPosition));
				// 获取对应的县
				townBeans = AreaOpe
						.getTowns(cityBeans.get(cityPosition).getCode());
				if (townBeans.size() == 0) {
					// 没有县级
					townPosition = 0;
					tvTown.setText("");
					tvTown.setEnabled(false);
				} else {
					townPosition = 0;
					tvTown.setText(townBeans.get(townPosition).getName());
					tvTown.setEnabled(true);
				}

				popupWindow.dismiss();
				popupWindow = null;
			}
		});
	}

	/**
	 * Each missing list is built from the level above using the stored positions, so opening the
	 * town picker first still lists the towns of the loaded record's city.
	 */
	public void showTownPopupWindow() {
		if (provinceBeans == null) {
			provinceBeans = AreaOpe.getProvinces();
		}
		if (cityBeans == null) {
			cityBeans = AreaOpe
					.getCits(provinceBeans.get(provincePosition).getCode());
		}
		if (townBeans == null) {
			townBeans = AreaOpe.getTowns(cityBeans.get(cityPosition).getCode());
		}
		towns.clear();
		for (AreaOpe.AreaBean bean : townBeans) {
			towns.add(bean.getName());
		}
		layout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.dialog, null);
		townListView = (ListView) layout.findViewById(R.id.lv_dialog);
		townListView.setAdapter(new ArrayAdapter<String>(this, R.layout.text,
				R.id.tv_text, towns));
		popupWindow = new PopupWindow(this);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(layout);
		popupWindow.showAtLocation(
				(View) findViewById(R.id.update_gongqiu_layout),
				Gravity.CENTER, 0, 0);

		townListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				townPosition = position;
				tvTown.setText(towns.get(townPosition));
				popupWindow.dismiss();
				popupWindow = null;
			}
		});
	}

	/**
	 * 
	 * 调用HttpClient发送请求
	 * 
	 **/
	private String pulishToServer() {
		// Builds the picture's upload folder and file name from the current time. ymd is the year,
		// then "//", then the 1-based month (Calendar.MONTH counts from 0), then "//". newName is
		// the day of the month followed by HHmmss, so day 5 at 14:03:09 gives "5140309.jpg".
		String result = "0", uristr;
		HttpPost request = null;
		HttpResponse response = null;
		HttpEntity entity = null;
		HttpEntity httpEntity = null;
		
		SimpleDateFormat imgName = new SimpleDateFormat("HHmmss");
		Calendar c = Calendar.getInstance();

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DATE);
		String ymd = String.valueOf(year) + "//"+ String.valueOf(month) + "//";
		String newName = String.valueOf(day)
						+ imgName.format(new Date()) + ".jpg";
		
		// The picture goes up before the form. If the upload does not return "success" (including
		// "nothing" for a missing file), the form is never posted and "-1" is reported.
		if (!picFileFullName.equals("")) {
			result = uploadFile(picFileFullName, ymd, newName);
			if (!result.equals("success")) {
				return "-1";
			}
		}

		HttpClient client = new DefaultHttpClient();
		uristr = GetConnParams.getConnUri() + "/gongqiuServlet?key=updateGongqiu";
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("id", id));
		params.add(new BasicNameValuePair("saleday", tvStart.getText().toString()));
		params.add(new BasicNameValuePair("salend", tvEnd.getText().toString()));
		
		// litpic carries the new file name only when a new picture was chosen and uploaded;
		// otherwise it is sent empty.
		if (!picFileFullName.equals("")) {
			params.add(new BasicNameValuePair("litpic",newName));
		} else {
			params.add(new BasicNameValuePair("litpic",""));
		}
		
		// A town that is enabled and has a name is sent as the area code. Otherwise the city code
		// is sent; that covers cities without towns.
		if (tvTown.isEnabled()&&!tvTown.getText().toString().equals("")) {
			// The lists are only filled once a picker has been opened; until all three exist the
			// record's own code, loaded with it, is sent instead.
			if (provinceBeans != null && cityBeans != null && townBeans != null) {
				nativeplace = townBeans.get(townPosition).getCode();
			} else {
				nativeplace = townCode;
			}
			AreaOpe.GetArea(nativeplace);
			params.add(new BasicNameValuePair("nativeplace", nativeplace));
		} else {
			if (provinceBeans != null && cityBeans != null && townBeans != null) {
				nativeplace = cityBeans.get(cityPosition).getCode();
			} else {
				nativeplace = cityCode;
			}
			AreaOpe.GetArea(nativeplace);
			params.add(new BasicNameValuePair("nativeplace", nativeplace));
		}
		
		params.add(new BasicNameValuePair("moreaddress", etMoreAddress.getText().toString()));
		params.add(new BasicNameValuePair("description", etDesc.getText().toString()));
		params.add(new BasicNameValuePair("title", etTitle.getText().toString()));
		
		// Reset after the upload step so that only a 200 reply overwrites it. An exception, or any
		// other status, reaches the handler as "-1".
		result = "-1"; // 请求失败或非200时报告更新失败
		try {
			request = new HttpPost(uristr);

			httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(httpEntity);
			response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				entity = response.getEntity();
				result = EntityUtils.toString(entity);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The reply entity is consumed and the client's connection manager shut down on every
			// path, because a new client is created for each call.
			try {
				if (entity != null) {
					entity.consumeContent();
				}
				client.getConnectionManager().shutdown();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 
	 *「上传图片文件」
	 * 
	 * @param filePath
	 * @param ymd 
	 * @param newName 
	 * @return String
	 */
	private String uploadFile(String filePath, String ymd, String newName) {
		String result = "failed";
		File file = null;

		Bitmap bitmapAfter = BitmapFactory.decodeFile(filePath,opts);
		if (bitmapAfter == null)
			return "nothing"; // 图片文件已不存在
		float widthAfter = bitmapAfter.getWidth();
		float heightAfter = bitmapAfter.getHeight();
		float widthBefore = 420;
		float heightBefore = 540;
		// 预定义的一个比例值
		float scale = 1f;

		// 如果缩放对象大于预定大小，对图片进行缩小

		if (widthAfter > widthBefore || heightAfter > heightBefore) {
			// 选择长缩放比例最小的
			if ((widthAfter / heightAfter) > (widthBefore / heightBefore)) {
				scale = widthBefore / widthAfter;
			} else {
				scale = heightBefore / heightAfter;
			}
		}
		Matrix matrix = new Matrix();
		// 设置缩放比例
		matrix.postScale(scale, scale);
		// The whole source area is passed with the matrix, so the new bitmap has the source size
		// times scale; filtering is on for smoother downscaling.
		bitmapAfter = Bitmap.createBitmap(bitmapAfter, 0, 0,
				(int) widthAfter, (int) heightAfter,
				matrix, true);

		String imageName = null;
		// With external storage mounted, the copy goes to a velvalia/images folder there, which is
		// created if missing. Otherwise it goes to the app's cache directory.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			try {
				File PathFile = new File(sdcardDir.getCanonicalPath() + "/velvalia/images/");
				if (!PathFile.exists()) {
					PathFile.mkdirs(); // 通过mkdirs(),创建整个路径，包括所有不存在的父目录。
				}
				imageName = sdcardDir.getCanonicalPath()+ "/velvalia/images/" + newName;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			File filedir = getCacheDir(); // 获取应用程序的缓存目录
			String dir = filedir.getPath() + "/";
			imageName = dir + newName;
		}
		File newfile = new File(imageName);
		// Any earlier file with the same name is deleted first so the new picture replaces it.
		if (newfile.exists()) {
			newfile.delete();
		}
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(newfile);
			bitmapAfter.compress(Bitmap.CompressFormat.PNG, 90,fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
			Log.i(TAG, "已经保存");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The saved copy is what gets uploaded. If writing failed and no file exists, no request
		// is made.
		file = new File(imageName);
		if (file.exists()) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = null;
			FileEntity fileEntity = null;
			try {
				String uristr = GetConnParams.getConnUri()
						+ "/productServlet?key=uploadFile&img=" + newName
						+ "&ymd=" + ymd;
				httpPost = new HttpPost(uristr);
				// The body is the raw file bytes. The server learns the file name and folder only
				// from the img and ymd query parameters.
				fileEntity = new FileEntity(file, "binary/octet-stream");
				httpPost.setEntity(fileEntity);
				fileEntity.setContentEncoding("binary/octet-stream");
				HttpResponse httpRes = httpClient.execute(httpPost);
				switch (httpRes.getStatusLine().getStatusCode()) {
				case HttpStatus.SC_OK:
					result = "success";
					break;
				default:
					break;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fileEntity != null) {
						fileEntity.consumeContent();
					}
					httpClient.getConnectionManager().shutdown();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			result = "nothing";
		}
		return result;
	}

	/**
	 * 屏幕方向改变事件
	 * */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 获得照片缩略图
	 * 
	 * @param path
	 *            完整图片路径
	 * @return 返回解码的缩略图bitmap
	 */
	public Bitmap decodeBitmap(String path) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		Bitmap bmp = BitmapFactory.decodeFile(path, op); // 获取尺寸信息
		if (bmp == null)
			System.out.println("bitmap为空");
		float realWidth = op.outWidth, realHeight = op.outHeight;
		System.out.println("真实图片高度：" + realHeight + "宽度:" + realWidth);
		// 按较长的一边计算缩放比例
		realHeight = realHeight > realWidth ? realHeight : realWidth;
		int scale = (int) (realHeight / 300); // 设置缩放比例
		if (scale <= 0)
			scale = 1;
		op.inSampleSize = scale;
		op.inJustDecodeBounds = false;

		bmp = BitmapFactory.decodeFile(path, op);
		if (bmp == null)
			return null; // 无法解码(文件不存在)时无预览
		int w = bmp.getWidth(), h = bmp.getHeight();
		System.out.println("缩略图高度：" + h + "宽度:" + w);
		return bmp;
	}

	/**
	 * "拍照"按钮点击事件
	 */
	public void takePicture() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File outDir = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES);
			if (!outDir.exists()) {
				outDir.mkdirs();
			}
			// The current time in milliseconds makes each capture's file name unique within the
			// public Pictures folder.
			File outFile = new File(outDir, System.currentTimeMillis() + ".jpg");
			photoPath = outFile.getAbsolutePath();
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
			i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			startActivityForResult(i, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		} else {
			Log.e(TAG, "请确认已经插入SD卡");
		}
	}

	/**
	 * 打开系统相册
	 */
	public void openAlbum() {
		// The system picker returns a content URI, which onActivityResult turns into a file path
		// with getRealPathFromURI.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);// 打开相册
		startActivityForResult(intent, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * 重写返回方法，加载图片
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// In both branches the previous preview bitmap is recycled before the new one is decoded.
		// If decoding returns null, the image view is cleared, but picFileFullName still points at
		// the chosen file.
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				picFileFullName = photoPath;
				Log.e(TAG, "获取图片成功，path=" + picFileFullName);
				// 先回收，然后装载图片
				if (bitmap != null) {
					bitmap.recycle();
				}
				bitmap = decodeBitmap(picFileFullName);
				ivUpload.setImageBitmap(bitmap);
			} else if (resultCode == Activity.RESULT_CANCELED) {
			} else {
				Log.e(TAG, "拍照失败");
			}
		} else if (requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE) {
			// A cancelled album pick leaves picFileFullName unchanged, so an earlier choice stays
			// marked for upload.
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				if (uri != null) {
					picFileFullName = getRealPathFromURI(uri);
					Log.e(TAG, "获取图片成功，path=" + picFileFullName);
					// 先回收，然后装载图片
					if (bitmap != null) {
						bitmap.recycle();
					}
					bitmap = decodeBitmap(picFileFullName);
					ivUpload.setImageBitmap(bitmap);
				} else {
					Log.e(TAG, "从相册获取图片失败");
				}
			}
		}
	}
	
	/**
	 * 弹出Toast消息
	 * 
	 * @param msg
	 */
	public void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 通过uri获取文件的绝对路径
	 * 
	 * @param contentUri
	 * @return
	 */
	public String getRealPathFromURI(Uri contentUri) {
		// Reads the file path from the media store's DATA column of the first row. Any failure in
		// the query or lookup falls back to the URI's own path.
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(contentUri, proj, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} catch (Exception e) {
			return contentUri.getPath();
		}
	}
	
	/**
	 * 
	 * 地址回显初始化
	 * 
	 **/
	public void calculateAddressPosition(){
		// Derives the three area codes from nativeplace. With no "." the whole value is the city
		// code and there is no town; with a "." the full value is the town code and the part
		// before it is the city code. The province code is the city code rounded down to a
		// multiple of 500: "1520" gives 1520/500*500 = 1500, and "1520.3" gives town "1520.3",
		// city "1520" and province "1500". A non-numeric city part makes parseInt throw.
		String[] codeArray = nativeplace.split("\\.");
		int codeArrayNum = codeArray.length;
		if(codeArrayNum==1){
			townCode = "";
		}else{
			townCode = nativeplace;
		}
		cityCode = codeArray[0];
		int pcode = Integer.parseInt(cityCode)/500*500;
		provinceCode = pcode+"";
		
		int j;
		ArrayList<AreaOpe.AreaBean> pBeans = AreaOpe.getProvinces();
		// Each search keeps the previous position when no code matches, so an unknown province
		// leaves provincePosition where it was, 0 at first.
		for(j=0;j<pBeans.size();j++){
			AreaOpe.AreaBean ab = pBeans.get(j);
			if(ab.getCode().equals(provinceCode)){
				provincePosition = j;
				break;
			}
		}
		
		ArrayList<AreaOpe.AreaBean> cBeans = AreaOpe.getCits(provinceCode);
		for(j=0;j<cBeans.size();j++){
			AreaOpe.AreaBean ab = cBeans.get(j);
			if(ab.getCode().equals(cityCode)){
				cityPosition = j;
				break;
			}
		}
		
		// The town search runs only when a town code exists; otherwise townPosition keeps its
		// earlier value.
		if(!townCode.equals("")){
			ArrayList<AreaOpe.AreaBean> tBeans = AreaOpe.getTowns(cityCode);
			for(j=0;j<tBeans.size();j++){
				AreaOpe.AreaBean ab = tBeans.get(j);
				if(ab.getCode().equals(townCode)){
					townPosition = j;
					break;
				}
			}
		}
	}

	/**
	 * The loading overlay covers the form until the handler has filled it.
	 */
	public RelativeLayout relativeWaiting;
	ImageView ivWaiting;
    
	BitmapFactory.Options opts;//图片属性声明
}
