/*
 * Shows a form for publishing a price quote. It fills the category from the intent extras and the
 * user's name, phone and area from the "LoginInfo" shared preferences, and lets the user pick a
 * pricing unit from a popup list and attach a photo from the camera or the gallery. A location
 * client registered in onCreate updates latitude and longitude every 5000 ms until onStop. The
 * publish button checks four fields, shows a progress dialog and runs pulishToServer on a worker
 * thread. That method shrinks and uploads the image when the preview holds a drawable, then posts
 * the form, and the handler on the main thread turns the returned code into a dialog or bonus
 * popup. picFileFullName is the path that both the preview and the upload read.
 */
package com.velvalia.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.velvalia.net.bean.AreaOpe;
import com.velvalia.net.control.LocationApplication;
import com.velvalia.net.utils.CustomProgressDialog;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.utils.IPUtils;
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
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class PublishBaojiaActivity extends FragmentActivity {

	private TextView tvType, tvPinzhong, tvPts, tvAddr, tvUsername, tvPhone, clickToUpload;
	private EditText etGuige, etPrice, etMsg;
	private LinearLayout layout;
	private String[] pzArray; //品种数据
	private ListView pzListView; //品种列表  
	private PopupWindow popupWindow; //品种弹出层
	private Button publishBtn; //发布按钮
	/**
	 * Set once by initConfig: aid and typeid come from the intent and are sent with each publish,
	 * and userid comes from the login preferences and is sent as mid.
	 */
	private String aid, typeid, typename, userid; //信息ID、所属类别
	private String useraddress;  //用户所在地
	private ImageView ivUpload; //待上传的图片显示的ImageView

	
	ImageView ivWaiting;  //等待页面图片
	public RelativeLayout relativeWaiting;  //等待页面
	BitmapFactory.Options opts;
	/**
	 * The current preview bitmap; onActivityResult recycles it before decoding a new one, so at
	 * most one preview is held.
	 */
	private Bitmap bitmap;
	
	private LocationClient mLocationClient; //百度定位服务
	private LocationMode tempMode = LocationMode.Hight_Accuracy;  //设置高精度定位
	private String tempcoor = "gcj02";  //设置国测局经纬度坐标系格式
	/**
	 * These stay 0.0 until the first location callback; the request sends whatever values are
	 * current when pulishToServer builds it.
	 */
	double latitude = 0.0,longitude = 0.0; //纬度、经度
	public MyLocationListener mMyLocationListener; //定位监听类
	
	private CustomProgressDialog progressDialog = null; //等待框
	
	private SelectPicPopupWindow menuWindow; //弹出“照相”或“从相册选择”类
	private static final String TAG = "PublishActivity"; //日志用tag
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100; //拍照
	private static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 200; //选择相册图片
	public static final int TO_SELECT_PHOTO = 3;
	private String picPath = "";
	
	/**
	 * Static, so it is shared by every instance of this activity; takePicture sets it before the
	 * camera starts, the gallery branch of onActivityResult sets it, and uploadFile reads it.
	 */
	private static String picFileFullName;  //拍照获取的图片临时存放路径
	
	/**
	 * Entries offered by showPopupWindow2; the chosen one is copied as text into tvPts and sent as
	 * pts.
	 */
	private String[] jdArray = {"元/斤","元/公斤","元/吨","元/亩","元/只","元/箱","元/株","元/根","元/头","元/只","元/件","元/包","元/袋","元/台","元/两"};
	

	/**
	 * Binds the form views and wires the unit picker, photo menu and publish button. It then
	 * prepares the upload decode options, reads the extras and login data, registers the location
	 * listener and starts the client held by the application object.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because the platform rejects window features once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题栏
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //竖屏显示窗口
        
        setContentView(R.layout.publish_baojia_form); //加载指定布局
        
        tvPinzhong = (TextView)this.findViewById(R.id.tv_publish_baojia_pinzhong);
        etGuige = (EditText)this.findViewById(R.id.et_publish_baojia_guige);
        
        etPrice = (EditText) this.findViewById(R.id.et_publish_baojia_price);
        // The phone input type gives the price field a dial-pad style keyboard.
        etPrice.setInputType(InputType.TYPE_CLASS_PHONE); 

        tvPts = (TextView)this.findViewById(R.id.tv_publish_baojia_pts);
        tvPts.setOnClickListener(new OnClickListener() { //显示计价单位弹出列表层
        	public void onClick(View arg0) {
				showPopupWindow2();
			}
        	
        });
        
        etMsg = (EditText)this.findViewById(R.id.et_publish_baojia_msg);
        
        ivUpload = (ImageView)this.findViewById(R.id.pic_waiting_for_upload); //图片显示容器
        
        clickToUpload = (TextView)this.findViewById(R.id.click_to_upload); //图片上传点击触发
        // Adds the underline flag to the label's existing paint so it looks like a link.
        clickToUpload.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        clickToUpload.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// A new menu window is built on every tap; its buttons call itemsOnClick, which
				// dismisses it through the menuWindow field.
				menuWindow = new SelectPicPopupWindow(PublishBaojiaActivity.this, itemsOnClick);  
		        menuWindow.showAtLocation((View) PublishBaojiaActivity.this.findViewById(R.id.linear_publish_baojia), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //显示窗口  
			}
        });
        
        tvType = (TextView)this.findViewById(R.id.tv_publish_baojia_type);
        tvAddr = (TextView)this.findViewById(R.id.tv_publish_baojia_addr);
        tvUsername = (TextView)this.findViewById(R.id.tv_publish_baojia_username);
        tvPhone = (TextView)this.findViewById(R.id.tv_publish_baojia_phone);
        
        publishBtn = (Button)this.findViewById(R.id.publish_btn); //发布按钮
        publishBtn.setOnClickListener(publish_btn_listener);
        
        // Decode options used only by uploadFile. inSampleSize 4 keeps a quarter of each side, so
        // a 2000x1600 photo decodes at 500x400, and RGB_565 uses 2 bytes per pixel.
        opts = new BitmapFactory.Options();
		opts.inTempStorage = new byte[100 * 1024];
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inPurgeable = true;
		opts.inSampleSize = 4;
		opts.inInputShareable = true;  //获取资源图片
        
        // Runs after every view is bound because it writes into tvPinzhong, tvType, tvAddr,
        // tvUsername and tvPhone.
        initConfig();  //初始化配置
        
        
        //百度定位服务
        mLocationClient = ((LocationApplication) getApplication()).mLocationClient;
	    // The client belongs to the application object, so this listener is removed in onDestroy
	    // and the client is stopped in onStop.
	    mMyLocationListener = new MyLocationListener();
	    mLocationClient.registerLocationListener(mMyLocationListener); 
        // Options are applied before start so that the first request already uses high accuracy
        // and the 5000 ms interval.
        InitLocation();
    	mLocationClient.start();
      
    }

	//初始化界面配置
    private void initConfig() {
    	// Copies the launch extras and the saved login fields into the form and the fields that
    	// pulishToServer sends.
    	Intent mIntent = getIntent();
    	Bundle bundle = mIntent.getExtras();
    	// Callers must supply gongqiu_pinzhong: getString returns null for a missing key, and the
    	// equals call below would then throw.
    	aid = bundle.getString("gongqiu_id");
    	typeid = bundle.getString("gongqiu_typeid");
    	typename = bundle.getString("gongqiu_typename");
    	
    	String pz = bundle.getString("gongqiu_pinzhong");
    	// An empty variety leaves the layout's own text in tvPinzhong.
    	if(!pz.equals("")) {
    		tvPinzhong.setText(pz);
    	}
    	
    	tvType.setText(typename);
    	
    	// Stores the handle in the static MainActivity.LoginSP, which pulishToServer reads again
    	// for the rank value.
    	MainActivity.LoginSP = getSharedPreferences("LoginInfo", MODE_PRIVATE);
    	// The address view shows the area value passed through AreaOpe.GetArea, while useraddress
    	// keeps the raw stored value that is sent as nativeplace.
    	tvAddr.setText(AreaOpe.GetArea(MainActivity.LoginSP.getString("area_sp", "")));
    	tvUsername.setText(MainActivity.LoginSP.getString("realname_sp", ""));
    	tvPhone.setText(MainActivity.LoginSP.getString("phone_sp", ""));
    	userid = MainActivity.LoginSP.getString("user_id_sp", "");
    	useraddress = MainActivity.LoginSP.getString("area_sp", "");
	}
    

    //发表报价页面中点击“品种”文本框时弹出列表层
    public void showPopupWindow() {
		// 获取自定义布局文件的视图
		layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog, null);
		
		// The adapter reads pzArray, so the array must hold the variety names before this method
		// runs.
		pzListView = (ListView) layout.findViewById(R.id.lv_dialog);
		pzListView.setAdapter(new ArrayAdapter<String>(PublishBaojiaActivity.this, R.layout.text, R.id.tv_text,  pzArray));

		// 创建PopupWindow实例,宽度和高度分别为wrap_content
		popupWindow = new PopupWindow(this);
		popupWindow.setBackgroundDrawable(new BitmapDrawable()); //点击空白处时，隐藏掉pop窗口
		popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		// A focusable popup receives the list taps and can be closed with the back key.
		popupWindow.setFocusable(true); 
		popupWindow.setContentView(layout);

		// 显示PopupWindow
		popupWindow.showAtLocation((View) findViewById(R.id.linear_publish_baojia), Gravity.CENTER, 0, 0);
		
		// After a pick, the text goes into tvPinzhong and the field is cleared, so the next call
		// builds a fresh popup.
		pzListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				tvPinzhong.setText(pzArray[position]);  //向品种文本框中填充选中的品种
				popupWindow.dismiss(); //选中一个品种项后隐藏品种列表
				popupWindow = null;
			}
		});
    }
    
    
    //发表报价页面中点击“计价单位”文本框时弹出列表层
    public void showPopupWindow2() {
    	// Uses the same popup setup as showPopupWindow but lists jdArray and writes the choice to
    	// tvPts. Both methods share the layout, pzListView and popupWindow fields, so only one
    	// list popup is tracked at a time.
    	layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog, null);
		
    	pzListView = (ListView) layout.findViewById(R.id.lv_dialog);
    	pzListView.setAdapter(new ArrayAdapter<String>(PublishBaojiaActivity.this, R.layout.text, R.id.tv_text,  jdArray));

		popupWindow = new PopupWindow(this);
		popupWindow.setBackgroundDrawable(new BitmapDrawable()); //点击空白处时，隐藏掉pop窗口
		popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true); 
		popupWindow.setContentView(layout);
		popupWindow.showAtLocation((View) findViewById(R.id.linear_publish_baojia), Gravity.CENTER, 0, 0);
		
		pzListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				tvPts.setText(jdArray[position]);
				popupWindow.dismiss();
				popupWindow = null;
			}
		});
    }
    
    
    //“发布”按钮的事件监听类
	private OnClickListener publish_btn_listener = new OnClickListener() {
		// Variety, spec, price and unit must all be non-empty; the extra message and the photo are
		// optional. For example, a blank price shows the warning and sends nothing.
		public void onClick(View v) {
			if(tvPinzhong.getText().toString()=="" || "".equals(tvPinzhong.getText().toString())
				|| tvPinzhong.getText().toString().length()==0 	|| tvPinzhong.getText().toString() ==null ||
				   etGuige.getText().toString()=="" || "".equals(etGuige.getText().toString())
				|| etGuige.getText().toString().length()==0 		|| etGuige.getText().toString() ==null ||
				   etPrice.getText().toString()=="" || "".equals(etPrice.getText().toString())
				|| etPrice.getText().toString().length()==0 		|| etPrice.getText().toString() ==null ||
				   tvPts.getText().toString()=="" || "".equals(tvPts.getText().toString())
				|| tvPts.getText().toString().length()==0 		|| tvPts.getText().toString() ==null){
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(PublishBaojiaActivity.this);
				dialog.setTitle("提示"); 
				dialog.setMessage("品种、规格、价格、计价单位都不能为空!"); 
				dialog.setPositiveButton("确定", null);
				dialog.show();
				
			} else {
				// The dialog is shown on the main thread before the worker starts, and
				// handleMessage dismisses it whatever the result.
				showProgress();
				// The network calls run off the main thread because the platform does not allow
				// them there.
				new Thread(new Runnable() {
					public void run() {
						
						String flag = pulishToServer(tvPinzhong.getText().toString(), etGuige.getText().toString(),
								etPrice.getText().toString(), tvPts.getText().toString(), etMsg.getText().toString(), picPath);
						
						// obtainMessage binds the message to handler, so sendToTarget delivers the
						// result string to handleMessage on the main thread.
						Message msg = handler.obtainMessage();
						msg.obj = flag;
						msg.sendToTarget();  //将Message对象发送出去
					}
					
				}).start();
			
			}
		}
	};
	
	
	//主线程中的handler
	Handler handler = new Handler() {
		// Maps the code from pulishToServer: -4 means the image failed, -2 and -3 mean success
		// with a bonus of 1 or 10, -1 means plain success, and any other text (such as "0" or
		// "success" when the post got no body) means failure.
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			String flag = (String) msg.obj;
			
			// This dialog cannot be cancelled, so the button is the only way out, and it also
			// closes the activity.
			if(flag=="-4" || "-4".equals(flag)){
				AlertDialog.Builder dialog = new AlertDialog.Builder(PublishBaojiaActivity.this);
				dialog.setTitle("提示信息") 
					  .setMessage("图片上传失败！")
					  .setCancelable(false)
					  .setPositiveButton("确定", new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int id) {
							dialog.cancel(); //隐藏自己
							PublishBaojiaActivity.this.finish();   //关闭当前页面
						 }
					  });
				AlertDialog alert = dialog.create();
				alert.show();
				
			} else if (flag.equals("-2")) { //奖励金币
				showBonusWindow("发表报价成功", "1", "金币");
			
			} else if (flag.equals("-3")) { //奖励小豆
				showBonusWindow("发表报价成功", "10", "小豆");
			
			} else if (flag == "-1" || "-1".equals(flag)){
				AlertDialog.Builder dialog = new AlertDialog.Builder(PublishBaojiaActivity.this);
				dialog.setTitle("提示信息") 
					  .setMessage("发布报价成功！")
					  .setCancelable(false)
					  .setPositiveButton("确定", new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int id) {
							dialog.cancel(); //隐藏自己
							PublishBaojiaActivity.this.finish();   //关闭当前页面
						 }
					  });
				AlertDialog alert = dialog.create();
				alert.show();
			} else { //网络错误或服务器未发布
				new AlertDialog.Builder(PublishBaojiaActivity.this).setTitle("提示信息")
					.setMessage("发布报价失败！").setPositiveButton("确定", null).show();
			}
		}
	};
	
	
	//上传图片（如有）后将报价数据提交到服务器
	public String pulishToServer(String pinzhong, String guige, String price, String pts, String msg, String path) {
		// result starts as "0" and becomes "success" after an image upload; only a 200 reply with
		// a body replaces it, so a failed post leaves one of these values, which the handler
		// treats as failure.
		String result = "0";
		SimpleDateFormat format = new SimpleDateFormat("HHmmss");
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH counts from zero, hence the +1. Month and day are not zero-padded, so the
		// third month gives a folder string of the year followed by "//3//".
		String ymd = String.valueOf(year) + "//" + String.valueOf(month) + "//"; //服务器端图片目录
		// The name is the day of the month followed by HHmmss, so day 7 at 14:05:09 gives
		// "7140509.jpg". Two uploads in the same second of the same day get the same name.
		String newName = String.valueOf(day) + format.format(new Date()) + ".jpg"; //上传后的图片名
		
		// A drawable in the preview marks a photo as attached. Any upload result other than
		// "success", including "nothing" when the file cannot be decoded, returns -4 before the
		// form is posted.
		if (ivUpload.getDrawable() != null) {
			result = uploadFile(picFileFullName, ymd, newName);
			if (!result.equals("success")) {
				return "-4"; //图片上传失败
			}
		}
		
		HttpClient client = new DefaultHttpClient();
		HttpEntity entity = null;
		String uristr = GetConnParams.getConnUri() + "/baojiaServlet?key=publishBaojia";
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("mid", userid));
		params.add(new BasicNameValuePair("username", tvUsername.getText().toString()));
		params.add(new BasicNameValuePair("phone", tvPhone.getText().toString()));
		params.add(new BasicNameValuePair("nativeplace", useraddress));
		params.add(new BasicNameValuePair("typeid", typeid));
		params.add(new BasicNameValuePair("pinzhong", pinzhong));
		params.add(new BasicNameValuePair("guige", guige));
		params.add(new BasicNameValuePair("price", price));
		params.add(new BasicNameValuePair("pts", pts));
		params.add(new BasicNameValuePair("msg", msg));
		// rank falls back to "-1" when the login data has none.
		String rank = MainActivity.LoginSP.getString("rank", "-1");
		params.add(new BasicNameValuePair("rank", rank));
		params.add(new BasicNameValuePair("ip", IPUtils.getIP(getApplicationContext())));
		// imgpath carries only the generated file name; the date folder went to the server
		// separately as ymd in the upload URL.
		if (ivUpload.getDrawable() != null) {
			params.add(new BasicNameValuePair("imgpath", newName));
		} else {
			params.add(new BasicNameValuePair("imgpath", ""));
		}
		// These are the last values stored by the location listener, or 0.0 if no fix has arrived.
		params.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));
		params.add(new BasicNameValuePair("longitude", String.valueOf(longitude)));
		
		try {
			HttpPost request = new HttpPost(uristr);
			HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(httpEntity);
			HttpResponse response = client.execute(request);
			// Only a 200 reply has its body read; any other status leaves result unchanged.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				entity = response.getEntity();
			}
			if (entity != null) {
				result = EntityUtils.toString(entity);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// consumeContent releases the response stream, and shutdown closes the client's
			// connections whether or not the request threw.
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
	
	
	//压缩图片并保存到本地，然后上传到服务器
	private String uploadFile(String filePath, String ymd, String newName) {
		// Decodes with the shared opts, so each side has already been cut to a quarter before the
		// size check below.
		Bitmap rawBitmap = BitmapFactory.decodeFile(filePath, opts);
		if (rawBitmap == null) {
			return "nothing"; //图片文件已不存在
		}
		float rawWidth = rawBitmap.getWidth();
		float rawHeight = rawBitmap.getHeight();
		float newWidth = 420f;
		float newHeight = 540f;
		float ratio;
		// Scales to fit inside 420x540 and keeps the aspect ratio. A 1000x500 decode has a ratio
		// of 2.0, above 420/540 ≈ 0.78, so ratio = 0.42, giving 420x210. A 300x800 decode has
		// 0.375, below it, so ratio = 0.675, giving about 202x540. Images within both limits keep
		// ratio 1.
		if (rawWidth > newWidth || rawHeight > newHeight) { //超出尺寸时按比例缩小
			if (rawWidth / rawHeight > newWidth / newHeight) {
				ratio = newWidth / rawWidth;
			} else {
				ratio = newHeight / rawHeight;
			}
		} else {
			ratio = 1f;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(ratio, ratio);
		// Applies the matrix to the whole source rectangle to produce the scaled copy; the final
		// true argument turns on bitmap filtering while scaling.
		Bitmap newBitmap = Bitmap.createBitmap(rawBitmap, 0, 0, (int) rawWidth, (int) rawHeight, matrix, true);
		
		String fullPath = null;
		// The copy goes to velvalia/images on external storage when it is mounted, otherwise to
		// the app cache directory, under the same generated name.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdCardDir = Environment.getExternalStorageDirectory();
			try {
				File dir = new File(sdCardDir.getCanonicalPath() + "/velvalia/images/");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				fullPath = sdCardDir.getCanonicalPath() + "/velvalia/images/" + newName;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			File cacheDir = getCacheDir();
			String cachePath = cacheDir.getPath() + "/";
			fullPath = cachePath + newName;
		}
		
		File file = new File(fullPath);
		// Removes any earlier file with the same name before the new one is written.
		if (file.exists()) {
			file.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 90 has no effect on the output.
			newBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();
			Log.i(TAG, "已经保存");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The file is checked again because a failed write leaves nothing to send. The raw file is
		// then posted as the body, with the name and folder in the query string.
		File file1 = new File(fullPath);
		if (file1.exists()) {
			HttpClient httpClient = new DefaultHttpClient();
			FileEntity entity = null;
			try {
				String uristr = GetConnParams.getConnUri() + "/productServlet?key=uploadFile&img=" + newName + "&ymd=" + ymd;
				HttpPost request = new HttpPost(uristr);
				entity = new FileEntity(file1, "binary/octet-stream");
				request.setEntity(entity);
				entity.setContentEncoding("binary/octet-stream");
				// A 200 status returns "success", any other status or an exception returns
				// "failed", and a missing file returns "nothing".
				int statusCode = httpClient.execute(request).getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					return "success";
				}
				return "failed";
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (entity != null) {
						entity.consumeContent();
					}
					httpClient.getConnectionManager().shutdown();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return "failed";
		} else {
			return "nothing";
		}
	}
	    
    
	//加载等待框
    private void showProgress() {
		// The dialog is created once and reused on later publishes.
		if(progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(PublishBaojiaActivity.this);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("正在提交报价数据,请稍后...");
		}

		progressDialog.show();
    }
    
    
    /**
     * Only passes the call to the superclass; the platform calls it only for configuration changes
     * that the manifest declares as handled.
     */
    @Override  
    public void onConfigurationChanged(Configuration newConfig) {  
        super.onConfigurationChanged(newConfig);  
    }
    
    
    public Bitmap decodeBitmap(String path){
    	BitmapFactory.Options opts=new BitmapFactory.Options();
    	// The first pass reads only the size. With inJustDecodeBounds set, decodeFile returns null
    	// even for a valid file, so the null check below only logs.
    	opts.inJustDecodeBounds = true;
    	Bitmap bmp = BitmapFactory.decodeFile(path, opts);
    	
    	if(bmp==null){
    	 System.out.println("bitmap为空");
    	}
    	
    	float realWidth = opts.outWidth;
    	float realHeight = opts.outHeight;
    	System.out.println("真实图片高度："+ realHeight +"宽度:"+realWidth);
    	
    	float bs = realHeight > realWidth ? realHeight : realWidth; //取最大的值
    	
    	// The sample size is the longer side divided by 300, truncated, and the decoder rounds it
    	// down to a power of two. A 4000x3000 photo gives 13, used as 8, so it decodes at 500x375.
    	// Images under 300 on both sides give 0, which is raised to 1.
    	int scale = (int) (bs / 300f);
    	if(scale <= 0){
    		scale = 1;
    	}
    	// The second pass decodes the pixels with the sample size computed above.
    	opts.inSampleSize = scale;
    	opts.inJustDecodeBounds = false;

    	//重新读入图片，注意这次要把options.inJustDecodeBounds设为false哦
    	bmp = BitmapFactory.decodeFile(path, opts);
    	if (bmp == null) {
    		return null; //无法解码（文件不存在）时无预览
    	}
    	int w = bmp.getWidth();
    	int h = bmp.getHeight();
    	System.out.println("缩略图高度："+ h +"宽度:"+w);
    	return bmp;
    }
    
    
    //弹出层中的选择项点击事件监听类  
    private OnClickListener itemsOnClick = new OnClickListener() {  
		public void onClick(View v) {
			// Dismisses the menu first, then opens the camera or the gallery; any other button
			// only closes the menu.
			menuWindow.dismiss();
			switch (v.getId()) {  
            
	            case R.id.btn_take_photo:  
	            	takePicture();
	                break;  
	            case R.id.btn_pick_photo:  
	            	openAlbum();
	                break;  
	            default:  
	                break;  
			}
		}  
    };  
    
    
    //判断有没有SD卡，如果有就调用手机的相机应用拍照
    public void takePicture() {
    	// Without mounted external storage, no camera is launched and only a log line is written.
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	          Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	          File outDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	          if (!outDir.exists()) { //如果存意向的Storage路径不存在，则创建之 
	              outDir.mkdirs();
	          }
	          File outFile = new File(outDir, System.currentTimeMillis() + ".jpg"); //以系统的时间作为图片的名字
	          
	          // The path is stored before launching so that onActivityResult can decode the photo
	          // the camera saves to this file.
	          picFileFullName = outFile.getAbsolutePath();
	          intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
	          intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
	          startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE); //返回结果到本页面
	    } else { 
	      Log.e(TAG, "请确认已经插入SD卡");
	    }
	}
    
    
    //打开本地相册选择图片
    public void openAlbum() {
		Intent intent = new Intent();  
        intent.setType("image/*");        
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, PICK_IMAGE_ACTIVITY_REQUEST_CODE); //返回结果到本页面
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// For either source, the previous preview is recycled before the new file is decoded and
    	// shown; a cancelled or failed result keeps the earlier picture and path.
    	super.onActivityResult(requestCode, resultCode, data);  
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {  //通过照相获取图片
            if (resultCode == Activity.RESULT_OK) {  
            	Log.e(TAG, "获取图片成功，path=" + picFileFullName);
                if(bitmap != null){
                	bitmap.recycle();
        		}
                bitmap = decodeBitmap(picFileFullName);
        		ivUpload.setImageBitmap(bitmap); //读取指定路径下图片,将图片尺寸缩小成小图
                ivUpload.setVisibility(View.VISIBLE); //显示上传预览框
                
            } else if (resultCode == Activity.RESULT_CANCELED) {   
                // User cancelled the image capture
            } else {    
                Log.e(TAG, "拍照失败");
                // Image capture failed, advise user
            }    
        } else if (requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE) {  //从相册选择中获取图片   
            if (resultCode == Activity.RESULT_OK) {  
                Uri uri = data.getData();
                if (uri != null) { 
                    // The Uri is turned into a file path because decodeBitmap and uploadFile both
                    // read from the file system.
                    picFileFullName = getRealPathFromURI(uri);
                    Log.e(TAG, "获取图片成功，path=" + picFileFullName); 
                    if(bitmap != null){
                    	bitmap.recycle();
            		}
                    bitmap = decodeBitmap(picFileFullName);
            		ivUpload.setImageBitmap(bitmap); //读取指定路径下图片
            		
                } else { 
                	
                    Log.e(TAG, "从相册获取图片失败");
                    
                }
            }
        }
    }
    
    
    public void toast(String msg) {
    	Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    
    
    //将图片URL转换为绝对路径
    public String getRealPathFromURI(Uri contentUri) {
    	String res = null;
		try {
			// Queries the media DATA column for the file path. Any exception, including one from a
			// null cursor or a provider without that column, falls back to the Uri's own path.
			String[] proj = { MediaStore.Images.Media.DATA };
	    	Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	    	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    	cursor.moveToFirst();
	    	res = cursor.getString(column_index);
		} catch (Exception e) {
			res = contentUri.getPath();
		}
    	return res;
    }
    
    
    //定位时间间隔设置
    private void InitLocation() {
		// A 5000 ms interval keeps the coordinates fresh while the form is open, and no address
		// lookup is asked for because only latitude and longitude are used.
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(tempMode); // 设置定位模式
		option.setCoorType(tempcoor); // 设置返回的坐标系类型
		option.setScanSpan(5000); // 设置发起定位请求的间隔时间为5000ms
		option.setIsNeedAddress(false); // 定位结果不需要地址信息
		mLocationClient.setLocOption(option); // 设置定位参数
	}

    //监听定位地址
    public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Overwrites the shared fields on each fix; the worker thread reads them when it
			// builds the publish request.
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
	}   
    
    @Override
	protected void onStop() {
			super.onStop();
			// start is called only in onCreate, so after this stop the coordinates keep their last
			// values.
			mLocationClient.stop();
	}
    
    @Override
	protected void onDestroy() {
			super.onDestroy();
			// The listener registered in onCreate is removed here because the client outlives this
			// activity in the application object.
			mLocationClient.unRegisterLocationListener(mMyLocationListener);
	}
		
    
    //显示奖励弹出层
  	public void showBonusWindow(String title, String num, String type) {
  	    // 获取自定义布局文件的视图
  	    LinearLayout linear = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popup_bonus_button, null);
  	    
  	    // Fills the title, amount and unit labels; for code -3 the handler passes "10".
  	    TextView tvTitle =(TextView) linear.findViewById(R.id.tv_bonus_title_button);
  	    tvTitle.setText(title);
  	    
  	    TextView tvNum =(TextView) linear.findViewById(R.id.tv_bonus_num_button);
  	    tvNum.setText(num);
  	    
  	    TextView tvType =(TextView) linear.findViewById(R.id.tv_bonus_type_button);
  	    tvType.setText(type);

  	    
  	    Button btn = (Button) linear.findViewById(R.id.btn_bonus_button);
  	    // The button finishes the activity. Touching outside the popup only dismisses it and
  	    // leaves the form open, because the popup below has a background and accepts outside
  	    // touches.
  	    btn.setOnClickListener(new OnClickListener(){
  	    	public void onClick(View v) {
  	    		finish(); //关闭当前页面
  			}
  	    });

  	    // 创建PopupWindow实例,宽度和高度分别为wrap_content
  	    PopupWindow popupWindow = new PopupWindow(this);
  	    popupWindow.setBackgroundDrawable(new BitmapDrawable()); //点击空白处时，隐藏掉pop窗口
  	    popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
  	    popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
  	    popupWindow.setOutsideTouchable(true);
  	    popupWindow.setFocusable(true); 
  	    popupWindow.setContentView(linear);

  	    // 显示PopupWindow
  	    popupWindow.showAtLocation((View) findViewById(R.id.linear_publish_baojia), Gravity.CENTER, 0, 0);

  	    
  	}
	
}
