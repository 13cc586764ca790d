/*
 * Collects a new member's details, checks them as they are typed, and posts them to the server as
 * a form. On start the activity takes one location fix from the shared Baidu location client and
 * reverse-geocodes it into an area code. From that code it fills the province, city and town
 * fields and the list positions behind them, and only then are those fields clickable and the
 * waiting overlay hidden. Every edit reruns the field checks, which enable the register button
 * only when registerCheck reports no problem. Pressing it sends the form from a worker thread and
 * hands the reply to the main-thread handler, which either shows the server's rejection or stores
 * the returned profile in the login preferences and closes with RESULT_OK.
 */
package com.velvalia.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.velvalia.net.bean.AreaOpe;
import com.velvalia.net.bean.AreaOpe.AreaBean;
import com.velvalia.net.control.LocationApplication;
import com.velvalia.net.utils.CustomProgressDialog;
import com.velvalia.net.utils.DataCheck;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.utils.IPUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Also serves as the geocode listener, so mSearch reports its reverse lookup straight to
 * onGetReverseGeoCodeResult below.
 */
public class RegisterActivity extends Activity implements OnGetGeoCoderResultListener{
	//定位相关
	private LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;
	/**
	 * Location mode and coordinate type are read only by InitLocation; the latitude and longitude
	 * later posted to the server are in this coordinate type.
	 */
	private LocationClientOption.LocationMode tempMode = LocationMode.Hight_Accuracy;
	private String tempcoor="gcj02";
	/**
	 * These stay 0.0 until the first fix arrives, and publishToServer sends them as they are, so
	 * registering before any fix posts 0.0 for both.
	 */
	double latitude = 0.0;
	double longitude = 0.0;
	/**
	 * Stays null until onCreate creates it, which is why the location listener checks it before
	 * starting a lookup.
	 */
	GeoCoder mSearch = null; //搜索模块
	/**
	 * Cleared by the first non-null fix, so only that fix is stored and geocoded even though the
	 * client keeps reporting every 5000 ms.
	 */
	boolean isFirstLoc = true;//是否第一次定位
	// 等待进度条
	public CustomProgressDialog progressDialog = null;
	//获取位置的areacode
	private String areacode;

	/**
	 * A single popup field is shared by the type, province, city and town pickers; each show
	 * method replaces it, and each item click dismisses it and sets it back to null.
	 */
	private PopupWindow popupWindow;		//下拉框
	private ListView typeListView;			//会员类型下拉框
	private ListView provinceListView;		//省份下拉框
	private ListView cityListView;			//市县下拉框
	private ListView townListView;			//乡镇下拉框
	private LinearLayout layout;
	private TextView tvTown;		//所在乡镇
	private TextView errorTv; 		//错误提示
	private EditText register_product_et;
	private ImageView register_productTipImg;		//主营产品验证提示
	private TextView register_productTipTv;			//主营产品验证提示
	private EditText register_phone_et;
	private ImageView register_phoneTipImg;		//手机号验证提示
	private TextView register_phoneTipTv;		//手机号验证提示
	private EditText register_realName_et;
	private ImageView register_realNameTipImg;		//真实姓名验证提示
	private TextView register_realNameTipTv;		//真实姓名验证提示
	
	/**
	 * The animated image sits inside relativeWaiting, which covers the form until the reverse
	 * geocode result arrives.
	 */
	ImageView ivWaiting;// 等待动画
	RelativeLayout relativeWaiting;// 等待动画所在布局

	private TextView tvType;		//会员类型
	/**
	 * Entries shown by the type picker; the chosen text itself, not its index, is posted later as
	 * mtype.
	 */
	private String typeArray[]={"农产品经纪人","经销商","涉农企业","农业合作社","家庭农场","车主","货运信息部","物流公司"};

	private TextView tvProvince;	//省份
	private ArrayList<String> provinces=new ArrayList<String>();
	private ArrayList<AreaBean> provinceBeans=null;
	/**
	 * provincePosition, cityPosition and townPosition index into provinceBeans, cityBeans and
	 * townBeans. The picker clicks set them and calculateAddressPosition overwrites them, and
	 * publishToServer uses them to choose the area code it sends.
	 */
	int provincePosition=0;
	/**
	 * provinceCode, cityCode and townCode are set only by calculateAddressPosition and are saved
	 * to the login preferences after a successful registration.
	 */
	private String provinceCode;
	
	private TextView tvCity;		//市县
	private ArrayList<String> citys=new ArrayList<String>();
	private ArrayList<AreaBean> cityBeans=null;
	int cityPosition=0;
	private String cityCode;
	
	private ArrayList<String> towns=new ArrayList<String>();
	private ArrayList<AreaBean> townBeans=null;
	int townPosition=0;
	private String townCode;
	
	private ArrayAdapter<AreaBean> shengAdapter;
	private List<AreaBean> shengList;
	private ArrayAdapter<AreaBean> shiAdapter;
	private List<AreaBean> shiList;		//市区数据
	private ArrayAdapter<AreaBean> xianAdapter;
	private List<AreaBean> xianList;	//县数据

	private EditText userNameEt;
	private TextView userNameTipTv;		//用户名提示
	private ImageView userNameTipImg;		//用户名提示
	private EditText userPwdEt;
	private ImageView userPwdTipImg;		//用户密码验证提示
	private TextView userPwdTipTv;		//用户密码验证提示

	private Button registerBtn;
	private TextView registerLoginTv;
	private ArrayAdapter<String> userTypeAdapter;

	/**
	 * Message code that links the worker thread's post in the register click to the matching
	 * branch in handler.
	 */
	private static int WHAT_REGISTER = 0;
	private String[] userInfo;	//用户信息
	
	/**
	 * initView runs first so the text views and tip views exist before the location and geocode
	 * callbacks write to them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, because the platform refuses
		// the request once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.activity_register);
		initView();
		 // Uses the location client shared through the application object and adds this screen's
		 // listener to it, until onDestroy.
		 mLocationClient =  ((LocationApplication)getApplication()).mLocationClient; 
		 mMyLocationListener = new MyLocationListener();
		 mLocationClient.registerLocationListener(mMyLocationListener);
		 // The options are applied before start so the client begins with this mode, coordinate
		 // type and interval.
		 InitLocation();  
		 mLocationClient.start();
		 
		// This geocoder makes the single reverse lookup for the first fix; onStop destroys it.
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		
		relativeWaiting = (RelativeLayout) findViewById(R.id.relative_register_waiting);
		ivWaiting = (ImageView) findViewById(R.id.iv_register_waiting);
		// 启动等待动画
		AnimationDrawable animationDrawable = (AnimationDrawable) ivWaiting
				.getBackground();
		// The animation keeps running until onGetReverseGeoCodeResult hides relativeWaiting.
		animationDrawable.start();
	}
	
	/**
	 * 初始化控件
	 */
	private void initView() {
		// Finds every view and attaches the listeners. The register button begins disabled and
		// only check() can enable it.
		tvType=(TextView)findViewById(R.id.tv_register_type);
		tvType.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTypePopupWindow();
			}
		});
		
		tvProvince=(TextView)findViewById(R.id.tv_register_province);
		tvCity=(TextView)findViewById(R.id.tv_register_city);
		tvTown=(TextView)findViewById(R.id.tv_register_town);
		userNameEt = (EditText) findViewById(R.id.userNameEt);
		userNameTipTv = (TextView) this.findViewById(R.id.userNameTipTv);
		userNameTipImg = (ImageView)findViewById(R.id.userNameTipImg);
		userPwdEt = (EditText) findViewById(R.id.userPwdEt);
		userPwdTipImg = (ImageView) findViewById(R.id.userPwdTipImg);
		userPwdTipTv = (TextView) this.findViewById(R.id.userPwdTipTv);
		register_product_et=(EditText)this.findViewById(R.id.register_product_et);
		register_productTipImg=(ImageView)findViewById(R.id.register_productTipImg);
		register_productTipTv=(TextView)findViewById(R.id.register_productTipTv);
		register_phone_et=(EditText)this.findViewById(R.id.register_phone_et);
		register_phoneTipImg=(ImageView)findViewById(R.id.register_phoneTipImg);
		register_phoneTipTv=(TextView)this.findViewById(R.id.register_phoneTipTv);
		register_realName_et=(EditText)this.findViewById(R.id.register_realName_et);
		register_realNameTipImg=(ImageView)findViewById(R.id.register_realNameTipImg);
		register_realNameTipTv=(TextView)this.findViewById(R.id.register_realNameTipTv);
		registerBtn = (Button) this.findViewById(R.id.registerBtn);
		registerLoginTv = (TextView) this.findViewById(R.id.registerLoginTv);
		errorTv = (TextView) this.findViewById(R.id.tv_error);
		registerBtn.setEnabled(false);
		registerBtn.setBackgroundResource(R.drawable.login_btn_shape_disable);
		
		registerBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {		
				// Type and residence come from pickers rather than text fields, so they are not
				// part of registerCheck and are tested only when the button is pressed.
				if(tvType.getText().toString().equals("")){
					Toast.makeText(RegisterActivity.this, "请选择会员类型", Toast.LENGTH_LONG).show();
				}else if(tvProvince.getText().toString().toString().equals("") || tvCity.getText().toString().equals("")){
					//判断是否选择了常居地
					Toast.makeText(RegisterActivity.this, "请选择常居地", Toast.LENGTH_LONG).show();
				}else{
					// The dialog is shown on the main thread before the worker starts; handler
					// dismisses it when the reply message arrives.
					showProgress();
					// The HTTP call runs off the main thread. Its result, which may be null, goes
					// back through handler so that views are touched only on the main thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							String ret = publishToServer();
							Message msg = new Message();
							msg.what = WHAT_REGISTER;
							msg.obj = ret;
							handler.sendMessage(msg);
						}
					}).start();
				}
			}
		});
		
		registerLoginTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Closes without setting a result, so the caller receives the default
				// RESULT_CANCELED.
				finish();
			}
		});

		userNameEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// Chinese names must have 2 to 7 characters and other names 4 to 15. For example,
				// a 3-character name that DataCheck.isChinese rejects shows the under-4 tip.
				String userName = userNameEt.getText().toString();
				if (userName != null && !userName.equals("")) {
					// Which pair of length limits applies depends on which side of
					// DataCheck.isChinese the name falls.
					if (DataCheck.isChinese(userName)) {
						if (userName.length() >= 2&& userName.length() <= 7) {
							// Exactly one of the tip text and the tick image is shown at a time.
							userNameTipTv.setVisibility(View.GONE);
							userNameTipImg.setVisibility(View.VISIBLE);
						} else if (userName.length() < 2) {
							userNameTipTv.setVisibility(View.VISIBLE);
							userNameTipImg.setVisibility(View.GONE);
							userNameTipTv.setText("中文用户名长度不少于2位");
						} else {
							userNameTipTv.setVisibility(View.VISIBLE);
							userNameTipImg.setVisibility(View.GONE);
							userNameTipTv.setText("中文用户名长度不多于7位");
						}
					} else {
						if (userName.length() >= 4&& userName.length() <= 15) {
							userNameTipTv.setVisibility(View.GONE);
							userNameTipImg.setVisibility(View.VISIBLE);
						} else if (userName.length() < 4) {
							userNameTipTv.setVisibility(View.VISIBLE);
							userNameTipImg.setVisibility(View.GONE);
							userNameTipTv.setText("英文用户名不少于4位");
						} else {
							userNameTipTv.setVisibility(View.VISIBLE);
							userNameTipImg.setVisibility(View.GONE);
							userNameTipTv.setText("英文用户名不多于15位");
						}
					}
				} else {
					userNameTipTv.setVisibility(View.VISIBLE);
					userNameTipImg.setVisibility(View.GONE);
					userNameTipTv.setText("设置会员名");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				check();
			}
		});
		userPwdEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				String pwd = userPwdEt.getText().toString();
				// Length is tested first. Only a password of 6 or more characters goes through the
				// three DataCheck simplicity tests, and failing any one of them shows the
				// too-simple tip.
				if (pwd.length() >= 6) {
					if (DataCheck.equalStr(pwd)|| DataCheck.isOrderNumeric(pwd)|| DataCheck.isOrderNumeric_(pwd)) {
						userPwdTipImg.setVisibility(View.GONE);
						userPwdTipTv.setVisibility(View.VISIBLE);
						userPwdTipTv.setText("密码太过简单");
					} else {
						userPwdTipImg.setVisibility(View.VISIBLE);
						userPwdTipTv.setVisibility(View.GONE);
					}
				} else {
					userPwdTipImg.setVisibility(View.GONE);
					userPwdTipTv.setVisibility(View.VISIBLE);
					userPwdTipTv.setText("密码长度不少于6位");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The button state is recomputed after every user name, password, product, phone
				// and real-name edit.
				check();
			}
		});
		register_product_et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// The text is trimmed before testing, so leading or trailing spaces do not count
				// toward the 4 characters.
				String productName = register_product_et.getText().toString().trim();
				if(DataCheck.isChinese(productName)&&productName.length()>=4){
					register_productTipImg.setVisibility(View.VISIBLE);
					register_productTipTv.setVisibility(View.GONE);
				}else{
					register_productTipImg.setVisibility(View.GONE);
					register_productTipTv.setVisibility(View.VISIBLE);
					register_productTipTv.setText("主营产品不少于4位中文");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				check();
			}
		});
		
		register_phone_et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				String phone = register_phone_et.getText().toString().trim();
				// The tick appears only when DataCheck.isMobile accepts the trimmed number.
				if(DataCheck.isMobile(phone)){
					register_phoneTipTv.setVisibility(View.GONE);
					register_phoneTipImg.setVisibility(View.VISIBLE);
				}else{
					register_phoneTipTv.setVisibility(View.VISIBLE);
					register_phoneTipImg.setVisibility(View.GONE);
					register_phoneTipTv.setText("请输入正确的手机号码");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				check();
			}
		});
		
		register_realName_et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				String name = register_realName_et.getText().toString().trim();
				// Follows the same rule as the product field, with a minimum of 2 characters.
				if(DataCheck.isChinese(name)&&name.length()>=2){
					register_realNameTipImg.setVisibility(View.VISIBLE);
					register_realNameTipTv.setVisibility(View.GONE);
				}else{
					register_realNameTipImg.setVisibility(View.GONE);
					register_realNameTipTv.setVisibility(View.VISIBLE);
					register_realNameTipTv.setText("请输入2位以上的真实中文姓名");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				check();
			}
		});
	}
	
	/**
	 *	验证输入框
	 */
	private void check() {
		// Reads all five text fields and lets registerCheck's message decide the outcome: an empty
		// message enables the button, while any other message disables it and is shown in errorTv.
		String userName = userNameEt.getText().toString();
		String userPwd = userPwdEt.getText().toString();
		String product = register_product_et.getText().toString();
		String phone = register_phone_et.getText().toString();
		String realName = register_realName_et.getText().toString();
		
		// These branches give early text for an empty name or password, but the registerCheck
		// result below sets errorTv and the button again in every case, so its message is the one
		// that stays.
		if (userName.equals("") && userPwd.equals("")){
			errorTv.setText("设置会员名");
			registerBtn.setEnabled(false);
			registerBtn.setBackgroundResource(R.drawable.login_btn_shape_disable);
		}else if (userName.equals("") && !userPwd.equals("")) {
			errorTv.setText("设置会员名");
			registerBtn.setEnabled(false);
			registerBtn.setBackgroundResource(R.drawable.login_btn_shape_disable);
		} else if (!userName.equals("") && userPwd.equals("")) {
			errorTv.setText("设置一个密码");
			registerBtn.setEnabled(false);
			registerBtn.setBackgroundResource(R.drawable.login_btn_shape_disable);
		}
		String resultStr=registerCheck(userName,userPwd,product,phone,realName);
		System.out.println("----------------"+resultStr);
		if (resultStr.equals("")) {
			errorTv.setText("");
			registerBtn.setEnabled(true);
			registerBtn.setBackgroundResource(R.drawable.login_btn_bg);
		} else {
			errorTv.setText(resultStr);
			registerBtn.setEnabled(false);
			registerBtn.setBackgroundResource(R.drawable.login_btn_shape_disable);
		}
	}

	/**
	 * 验证输入信息
	 * @param userName
	 * @param pwd
	 * @param productName
	 * @param phone
	 * @param realName
	 * @return 返回提示错误信息
	 */
	public static String registerCheck(String userName,String pwd,String productName,String phone,String realName) {
		// Tests the fields in a fixed order (name, password, product, phone, real name) and
		// returns the first failure message, or "" when all pass. It is static and reads no views,
		// so its result depends only on its arguments. For example, a valid name with password
		// "12345" returns the under-6 message without looking at the later fields.
		String resultStr = "";
		// A null or empty name fails at once with the set-name prompt, before any other field is
		// examined.
		if (userName != null && !userName.equals("")) {
			if (DataCheck.isChinese(userName)) {
				if (userName.length() < 2|| userName.length() > 7) {
					resultStr = userName.length() < 2 ? "中文用户名长度不少于2位": "中文用户名长度不多于7位";
					return resultStr;
				}
			} else {
				if (userName.length() < 4|| userName.length() > 15) {
					resultStr = userName.length() < 4 ? "英文用户名不少于4位": "英文用户名不多于15位";
					return resultStr;
				}
			}

			// Uses the same password rule as the password watcher: under 6 characters fails on
			// length, and otherwise any of the three DataCheck tests marks the password as too
			// simple.
			if (pwd.length() >= 6) {
				if (DataCheck.equalStr(pwd)||DataCheck.isOrderNumeric(pwd)|| DataCheck.isOrderNumeric_(pwd)) {
					resultStr = "密码太过简单";
					return resultStr;
				}
			} else {
				resultStr = "密码长度不少于6位";
				return resultStr;
			}
			
			// Product must pass DataCheck.isChinese and have at least 4 characters; phone and real
			// name follow with their own tests.
			if(!DataCheck.isChinese(productName)||productName.length()<4){
				resultStr = "主营产品不少于4位中文字符";
				return resultStr;
			}
			
			if(!DataCheck.isMobile(phone)){
				resultStr = "请输入正确的手机号码";
				return resultStr;
			}
			
			if(!DataCheck.isChinese(realName)||realName.length()<2){
				resultStr = "请输入2位以上真实中文姓名";
				return resultStr;
			}
		}else{
			resultStr = "设置会员名";
			return resultStr;
		}
		return resultStr;
	}
	

	/**
	 * 在屏幕中间弹出会员类型选择框
	 * */
	public void showTypePopupWindow() {
		// Inflates a fresh list layout on each call and centres the popup over the register
		// layout; choosing an entry writes it into tvType and closes the popup.
		layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog, null);
		typeListView = (ListView) layout.findViewById(R.id.lv_dialog);
		typeListView.setAdapter(new ArrayAdapter<String>(this,R.layout.text,R.id.tv_text, typeArray));
		popupWindow = new PopupWindow(RegisterActivity.this);
		// A background drawable together with outside touches lets a tap outside the popup close
		// it, and focusable lets the popup receive key events such as back.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(layout);
		popupWindow.showAtLocation((View) findViewById(R.id.linear_register), Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
		typeListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				tvType.setText(typeArray[position]);
				popupWindow.dismiss();
				popupWindow = null;
			}
		});
	}
	/**
	 * 在屏幕中间弹出省份选择框
	 * */
	public void showProvincePopupWindow() {
		// The province list is loaded from AreaOpe once and kept. The name list is rebuilt from it
		// on every open, so list row i always matches provinceBeans.get(i).
		if(provinceBeans==null){
			provinceBeans=AreaOpe.getProvinces();
		}
		provinces.clear();
		for(AreaBean bean:provinceBeans){
			provinces.add(bean.getName());
		}
		layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog, null);
		provinceListView = (ListView) layout.findViewById(R.id.lv_dialog);
		provinceListView.setAdapter(new ArrayAdapter<String>(this,R.layout.text,R.id.tv_text, provinces));
		popupWindow = new PopupWindow(RegisterActivity.this);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(layout);
		popupWindow.showAtLocation((View) findViewById(R.id.linear_register), Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
		provinceListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				provincePosition=position;
				tvProvince.setText(provinces.get(position));
				// Choosing a province reloads cityBeans for it and resets city and town to the
				// first entry of each list, so the three positions match the texts shown.
				cityBeans=AreaOpe.getCits(provinceBeans.get(provincePosition).getCode());
				tvCity.setText(cityBeans.get(0).getName());
				cityPosition=0;
				townBeans = AreaOpe.getTowns(cityBeans.get(cityPosition).getCode());
				// When a city has no towns, tvTown is left empty and disabled, which makes
				// publishToServer post the city code instead of a town code.
				if (townBeans.size() == 0) {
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
	 * 在屏幕中间弹出市县选择框
	 * */
	public void showCityPopupWindow() {
		// Lists are loaded only when missing or empty; otherwise the cities of the most recently
		// picked or geocoded province are reused.
		if(provinceBeans==null||provinceBeans.size()==0){
			provinceBeans=AreaOpe.getProvinces();
		}
		if(cityBeans==null||cityBeans.size()==0){
			cityBeans=AreaOpe.getCits(provinceBeans.get(provincePosition).getCode());
		}
		citys.clear();
		for(AreaBean bean:cityBeans){
			citys.add(bean.getName());
		}
		layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog, null);
		cityListView = (ListView) layout.findViewById(R.id.lv_dialog);
		cityListView.setAdapter(new ArrayAdapter<String>(this,R.layout.text,R.id.tv_text, citys));
		popupWindow = new PopupWindow(RegisterActivity.this);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(layout);
		popupWindow.showAtLocation((View) findViewById(R.id.linear_register), Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
		cityListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				cityPosition=position;
				tvCity.setText(citys.get(position));
				// Choosing a city reloads its towns and resets the town to the first one, or
				// disables the town field when there are none.
				townBeans = AreaOpe.getTowns(cityBeans.get(cityPosition).getCode());
				if (townBeans.size() == 0) {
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
	 * 在屏幕中间弹出乡镇选择框
	 * */
	public void showTownPopupWindow() {
		// Loads any missing list along the province, city and town chain using the current
		// positions, then lists the towns of the current city. Choosing a town only updates
		// townPosition and the town text.
		if(provinceBeans==null){
			provinceBeans=AreaOpe.getProvinces();
		}
		if(cityBeans==null){
			cityBeans=AreaOpe.getCits(provinceBeans.get(provincePosition).getCode());
		}
		if(townBeans==null){
			townBeans = AreaOpe.getTowns(cityBeans.get(cityPosition).getCode());
		}
		towns.clear();
		for(AreaBean bean:townBeans){
			towns.add(bean.getName());
		}
		layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog, null);
		townListView = (ListView) layout.findViewById(R.id.lv_dialog);
		townListView.setAdapter(new ArrayAdapter<String>(this,R.layout.text,R.id.tv_text, towns));
		popupWindow = new PopupWindow(RegisterActivity.this);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(layout);
		popupWindow.showAtLocation((View) findViewById(R.id.linear_register), Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
		townListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				townPosition=position;
				tvTown.setText(towns.get(position));
				popupWindow.dismiss();
				popupWindow = null;
			}
		});
	}
	
	// 显示网络进度条
	private void showProgress() {
		// A new dialog is created for each press and cannot be closed by touching outside it;
		// handler dismisses it.
		progressDialog = CustomProgressDialog.createDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage("正在提交数据,请稍后...");
		progressDialog.show();
	}

	/**
	 * 提交数据
	 */
	private String publishToServer() {
		// Runs on the worker thread. It builds the form from the views and the location fields,
		// posts it, and returns the reply body as a string. It returns null when an exception
		// occurs or when the status is not 200.
		HttpClient client = new DefaultHttpClient();
		HttpEntity entity = null;
		String uristr = GetConnParams.getConnUri()+"/userServlet?key=register";
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		String nativeplace;
		String address;
		// The town code is sent only when the town field is enabled and shows a name; otherwise
		// the code at cityPosition is sent. AreaOpe.GetArea turns whichever code is chosen into
		// the address text.
		if(tvTown.isEnabled()&&!tvTown.getText().toString().equals("")){
			nativeplace = townBeans.get(townPosition).getCode();
			address = AreaOpe.GetArea(nativeplace);
		}else{
			nativeplace = cityBeans.get(cityPosition).getCode();
			address = AreaOpe.GetArea(nativeplace);
		}
		params.add(new BasicNameValuePair("nativeplace", nativeplace));
		params.add(new BasicNameValuePair("address", address));
		params.add(new BasicNameValuePair("mtype", tvType.getText().toString()));
		params.add(new BasicNameValuePair("userid", userNameEt.getText().toString()));
		params.add(new BasicNameValuePair("pwd", userPwdEt.getText().toString()));
		params.add(new BasicNameValuePair("cp", register_product_et.getText().toString()));
		params.add(new BasicNameValuePair("phone", register_phone_et.getText().toString()));
		params.add(new BasicNameValuePair("uname", register_realName_et.getText().toString()));
		params.add(new BasicNameValuePair("ip", IPUtils.getIP(this)));
		// The coordinates become text by string concatenation; for example, 0.0 is sent as "0.0".
		params.add(new BasicNameValuePair("latitude", latitude+""));
		params.add(new BasicNameValuePair("longitude", longitude+""));
		
		String result = null;
		try {
			HttpPost request = new HttpPost(uristr);
			// The form is encoded as UTF-8 so that the Chinese values in the fields are sent in
			// that encoding.
			HttpEntity httpEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			request.setEntity(httpEntity);
			HttpResponse response = client.execute(request);
			// Only a 200 reply supplies an entity. For other statuses result stays null, as on a
			// network failure.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				entity = response.getEntity();
			}
			result = entity == null ? null : EntityUtils.toString(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each call creates its own client, so in every outcome the entity is consumed and
			// that client's connection manager is shut down.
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

	// 判断字符串去掉首尾空白后是否全部为中文字符
	public boolean isAllChines(String text) {
		// Counts the characters in the range U+4E00 to U+9FA5 and compares the count with the
		// trimmed length. groupCount() is 0 for this pattern, so the inner loop adds one per
		// match. "中文" gives 2 of 2 and returns true, "中a" gives 1 of 2 and returns false, and an
		// empty or all-blank text gives 0 of 0 and returns true.
		int count = 0;
		String s = text.trim();
		String regEx = "[\\u4e00-\\u9fa5]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(s);
		while (m.find()) {
			for (int i = 0; i <= m.groupCount(); i++) {
				count = count + 1;
			}
		}
		if (count == s.length()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Created on the main thread together with the activity, so handleMessage runs there and may
	 * update views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == WHAT_REGISTER) {
				progressDialog.dismiss();
				String result = (String) msg.obj;
				// "-1" and "-2" are the server's rejection codes. Each one clears the offending
				// field and moves focus there, so the user retypes only that value. A null result
				// (network failure or non-200 reply) keeps every field for another try.
				if(result == null){
					errorTv.setText("注册失败");
				}else if(result.equals("-1")){
					userNameEt.setText("");
					userNameEt.requestFocus();
					errorTv.setText("用户名已存在");
				}else if(result.equals("-2")){
					register_phone_et.setText("");
					register_phone_et.requestFocus();
					errorTv.setText("手机号码已被注册");
				}else {
					// A successful reply is one string whose fields are separated by "===".
					// Indexes 0 to 5 and 9 to 15 are read, so the reply must contain at least 16
					// parts.
					String[] userInfo=result.split("===");
					//接收服务端传回的areacode
					areacode = userInfo[9];
					// The server's area code in userInfo[9] replaces the geocoded one, and
					// calculateAddressPosition recomputes the codes and positions from it before
					// they are stored below.
					calculateAddressPosition();	//计算所在地位置
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// Each value is written with its own commit to the preferences object that
					// MainActivity.LoginSP now refers to.
					MainActivity.LoginSP = getSharedPreferences("LoginInfo",MODE_PRIVATE);
					MainActivity.LoginSP.edit().putString("user_id_sp", userInfo[0]).commit();
					MainActivity.LoginSP.edit().putString("username_sp",userInfo[1]).commit();
					MainActivity.LoginSP.edit().putString("realname_sp",userInfo[2]).commit();
					MainActivity.LoginSP.edit().putString("address_sp",userInfo[3]).commit();
					MainActivity.LoginSP.edit().putString("phone_sp", userInfo[4]).commit();
					MainActivity.LoginSP.edit().putString("face_sp",userInfo[5]).commit();
					MainActivity.LoginSP.edit().putString("area_sp",userInfo[9]).commit();
					MainActivity.LoginSP.edit().putString("rank",userInfo[10]).commit();
					MainActivity.LoginSP.edit().putString("spacesta",userInfo[11]).commit();
					// The login date is stored as yyyy-MM-dd HH:mm:ss, the form MainActivity parses.
					MainActivity.LoginSP.edit().putString("last_login_date_sp", sdf.format(new Date())).commit();
					MainActivity.LoginSP.edit().putString("province_code",provinceCode).commit();
					MainActivity.LoginSP.edit().putString("city_code",cityCode).commit();
					MainActivity.LoginSP.edit().putString("town_code",townCode).commit();
					MainActivity.LoginSP.edit().putInt("province_position",provincePosition).commit();
					MainActivity.LoginSP.edit().putInt("city_position",cityPosition).commit();
					MainActivity.LoginSP.edit().putInt("town_position",townPosition).commit();
					MainActivity.LoginSP.edit().putString("money",userInfo[12]).commit();
					MainActivity.LoginSP.edit().putString("scores",userInfo[13]).commit();
					MainActivity.LoginSP.edit().putString("xinyong",userInfo[14]).commit();
					MainActivity.LoginSP.edit().putString("jointime",userInfo[15]).commit();
					// Marks the user as logged in for MainActivity through its static fields.
					MainActivity.loginedUsername = userInfo[1];
					MainActivity.nologindays=0;
					
					AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
					builder.setTitle("提示信息").setMessage("注册成功！").setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									// RESULT_OK tells the caller that registration succeeded. The
									// dialog cannot be cancelled, so it closes only through this
									// button.
									setResult(RESULT_OK);
									finish();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		};
	};
	
	/**
	 * Turns areacode into townCode, cityCode and provinceCode, then finds the index of each code
	 * in the matching AreaOpe list. A code without a dot has no town part. For example, "1234.5"
	 * gives cityCode "1234", townCode "1234.5" and provinceCode "1000", because 1234 / 500 is 2 in
	 * integer division and 2 * 500 is 1000.
	 */
	public void calculateAddressPosition() {
		String[] areaCodes = areacode.split("\\.");
		if(areaCodes.length==1){
			townCode = "";
		}else{
			townCode=areacode;
		}
		// cityCode is the part before the first dot, or the whole code when there is no dot.
		cityCode = areaCodes[0];
		// Integer division followed by multiplication rounds the city number down to a multiple of
		// 500; a city part that is not a whole number makes parseInt throw NumberFormatException.
		int code=Integer.parseInt(cityCode)/500*500;
		provinceCode = code+"";

		//计算所在地省级位置
		ArrayList<AreaBean> mProvinceBeans = AreaOpe.getProvinces();
		// When no entry matches, the position keeps its previous value; the city and town searches
		// below behave the same way.
		for(int i=0;i<mProvinceBeans.size();i++){
			AreaBean bean = mProvinceBeans.get(i);
			if(bean.getCode().equals(provinceCode)){
				provincePosition = i;
				break;
			}
		}
		//计算所在地市级位置
		ArrayList<AreaBean> mCityBeans = AreaOpe.getCits(provinceCode);
		for(int i=0;i<mCityBeans.size();i++){
			AreaBean bean = mCityBeans.get(i);
			if(bean.getCode().equals(cityCode)){
				cityPosition = i;
				break;
			}
		}
		//计算所在地乡镇级位置
		if(!townCode.equals("")){
			// Towns are searched only when the code has a town part; otherwise townPosition keeps
			// its previous value.
			ArrayList<AreaBean> mTownBeans = AreaOpe.getTowns(cityCode);
			for(int i=0;i<mTownBeans.size();i++){
				AreaBean bean = mTownBeans.get(i);
				if(bean.getCode().equals(townCode)){
					townPosition = i;
					break;
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key marks the result as cancelled, then the default handling closes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
		}
		return super.onKeyDown(keyCode, event);
	}
 
	/**
	 * 设置相关参数
	 */
	private void InitLocation(){
		// Applies the mode, the coordinate type, a 5000 ms request interval and no address lookup
		// to the shared client; place names come from the reverse geocode instead.
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(tempMode);//设置定位模式
		option.setCoorType(tempcoor);//设置坐标类型
		option.setScanSpan(5000);//设置发起定位请求的间隔时间为5000ms
		option.setIsNeedAddress(false);//定位结果不需要地址信息
		mLocationClient.setLocOption(option);
	}
	/**
	* 实现定位回调监听
	*/
	public class MyLocationListener implements BDLocationListener {

		/**
		 * Ignores null locations. Only the first fix is recorded and sent to mSearch, and later
		 * fixes return without effect.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
	            return ;
				if(isFirstLoc){
					isFirstLoc =false;
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					System.out.println("------------------onReceiveLocation:"+latitude+"   "+longitude);
					LatLng ptCenter = new LatLng(latitude,longitude);
					// 反Geo搜索
					if (mSearch != null) {
						// The lookup runs asynchronously, and its answer arrives in
						// onGetReverseGeoCodeResult.
						mSearch.reverseGeoCode(new ReverseGeoCodeOption()
								.location(ptCenter));
					}
				}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Location updates end and the geocoder is destroyed when the screen leaves view; onCreate
		// is the only place they are started or created.
		mLocationClient.stop();
		mSearch.destroy();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The shared client outlives this activity, so its listener is taken off again.
		mLocationClient.unRegisterLocationListener(mMyLocationListener);
	}

	/**
	 * No forward geocoding is requested, so nothing is done here.
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		System.out.println("------------------onGetReverseGeoCodeResult");
		// Maps the province, city and district names to an area code through AreaOpe, then derives
		// the codes and positions from that code and shows the matching names.
		String province = result.getAddressDetail().province;
		String city = result.getAddressDetail().city;
		String district = result.getAddressDetail().district;
		areacode=AreaOpe.getAreaCode(province,city,district);
		System.out.println("---------------areacode="+areacode);
		calculateAddressPosition();	//计算所在地位置
		// ALL_AREAS maps a code to its display name. The click listeners are attached here, so the
		// residence pickers respond only after a geocode result has arrived.
		tvProvince.setText(AreaOpe.ALL_AREAS.get(provinceCode));
		tvProvince.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showProvincePopupWindow();
			}
		});
		tvCity.setText(AreaOpe.ALL_AREAS.get(cityCode));
		tvCity.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showCityPopupWindow();
			}
		});
		tvTown.setText(AreaOpe.ALL_AREAS.get(townCode));
		tvTown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showTownPopupWindow();
			}
		});
		
		// Reloads the three lists from the derived positions, so the later pickers and
		// publishToServer index the same lists that calculateAddressPosition searched.
		provinceBeans=AreaOpe.getProvinces();
		cityBeans=AreaOpe.getCits(provinceBeans.get(provincePosition).getCode());
		townBeans = AreaOpe.getTowns(cityBeans.get(cityPosition).getCode());
		// Hiding the overlay reveals the form that was covered since onCreate.
		relativeWaiting.setVisibility(View.GONE);
	}
}
