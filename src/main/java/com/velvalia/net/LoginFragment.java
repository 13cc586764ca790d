/*
 * Logs a user in and, on success, stores the server's user record in the "LoginInfo" shared
 * preferences, then replaces itself with PublishFragment or ManageFragment. The "target" argument
 * ("publish" or "manage") decides both that replacement and the request code used when the
 * register link opens RegisterActivity. check() keeps the login button disabled until both fields
 * hold text. The login button posts the credentials from a worker thread and passes the reply
 * entity to handler. There, "-1" and "-2" become error messages, and any other reply is split into
 * fields and turned into area-list positions before the success dialog saves everything.
 */
package com.velvalia.net;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvalia.net.bean.AreaOpe;
import com.velvalia.net.bean.AreaOpe.AreaBean;
import com.velvalia.net.control.LocationApplication;
import com.velvalia.net.fragment.lib.ManageFragment;
import com.velvalia.net.fragment.lib.PublishFragment;
import com.velvalia.net.utils.CustomProgressDialog;
import com.velvalia.net.utils.GetConnParams;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class LoginFragment extends Fragment {

	/**
	 * Request codes given to the hosting activity's startActivityForResult, one per target, so the
	 * register result reaches the activity rather than this fragment.
	 */
	public static final int RESULT_PUBLISH = 0;
	public static final int RESULT_MANAGE = 1;
	
	/**
	 * The only message code handler acts on. The worker thread sends it on success and from both
	 * catch blocks, and receiving it dismisses the progress dialog.
	 */
	private static int WHAT_LOGIN = 0x00;
	private EditText userNameEt,userPwdEt;
	private Button loginBtn;
	private TextView errorTv;
	private TextView tvTitle, tvMsg;
	
	private CustomProgressDialog customProgressDialog = null;
	
	/**
	 * The server reply split on "===". Index 9 is the area code, and the success dialog reads
	 * indexes up to 15, so a user record needs at least 16 fields.
	 */
	private String[] userInfo;
	private String areacode;
	private String provinceCode,cityCode,townCode;
	/**
	 * Set by calculateAddressPosition. A position keeps its earlier value (0 on a new fragment)
	 * when no list entry matches.
	 */
	private int provincePosition,cityPosition,townPosition;
	
	private String target;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_login, null);
		
		// The fragment must be created with arguments holding "target", "title" and "msg". target
		// is compared with equals later, so it must not be null.
		target = getArguments().getString("target");
		initView(view);
		return view;
	}
	

	
	/**
	 * 初始化控件
	 * @param view
	 */
	private void initView(View view) {
		
	    userNameEt = (EditText) view.findViewById(R.id.userNameEt);
		userPwdEt = (EditText) view.findViewById(R.id.userPwdEt);
		loginBtn = (Button) view.findViewById(R.id.loginBtn);
		errorTv = (TextView) view.findViewById(R.id.errorTv);
		tvTitle = (TextView) view.findViewById(R.id.tv_login_title);
		tvMsg = (TextView) view.findViewById(R.id.tv_login_msg);
		tvTitle.setText(getArguments().getString("title"));
		tvMsg.setText(getArguments().getString("msg"));
		
		//注册监听器
		view.findViewById(R.id.noUserTv).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A target other than these two makes the link do nothing.
				if (target.equals("publish")) {
					getActivity().startActivityForResult(
							new Intent(getActivity(), RegisterActivity.class),
							RESULT_PUBLISH);
				}else if (target.equals("manage")) {
					getActivity().startActivityForResult(
							new Intent(getActivity(), RegisterActivity.class),
							RESULT_MANAGE);
				}
			}
		});
		
		loginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				customProgressDialog = CustomProgressDialog.createDialog(getActivity());
				customProgressDialog.setCanceledOnTouchOutside(false);
				customProgressDialog.show();
				
				new Thread(new Runnable() {
					public void run() {
						String userName = userNameEt.getText().toString();
						String userPwd = userPwdEt.getText().toString();
						
						HttpClient client = new DefaultHttpClient();
						HttpEntity entity = null;
						try {
							// The coordinates from LocationApplication travel in the query string,
							// while the user id and password go in the UTF-8 form body.
							String uri = GetConnParams.getConnUri() + "/userServlet?key=login&lng="+LocationApplication.longitude+"&lat="+LocationApplication.latitude;
							HttpPost request = new HttpPost(uri);
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("userid", userName));
							params.add(new BasicNameValuePair("pwd", userPwd));
							request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
							HttpResponse response = client.execute(request);
							// For any status other than 200, a null entity is sent, and the
							// handler then shows that login failed. The reply is read here, off
							// the main thread.
							if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								entity = new BufferedHttpEntity(response.getEntity());
							}
							Message msg = new Message();
							msg.what = WHAT_LOGIN;
							msg.obj = entity;
							handler.sendMessage(msg);
						} catch (ClientProtocolException e) {
							// ClientProtocolException is itself an IOException, so both catch
							// blocks end the same way.
							e.printStackTrace();
							handler.obtainMessage(WHAT_LOGIN).sendToTarget();
						} catch (IOException e) {
							e.printStackTrace();
							// A network failure reaches the handler as a null entity too.
							handler.obtainMessage(WHAT_LOGIN).sendToTarget();
						}
					}
				}).start();
			}
		});
		
		//注册监听器
		userNameEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				check();
				System.out.println("username change");
			}
		});
		userNameEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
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
		
		//注册监听器
		userPwdEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				check();
				System.out.println("userpwd change");
			}
		});
		userPwdEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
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
	 * Made with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the fragment. handleMessage runs there and updates views, which the worker thread
	 * must not do.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == WHAT_LOGIN) {
				customProgressDialog.dismiss();
				HttpEntity entity = (HttpEntity) msg.obj;
				String result = null;
				try {
					if (entity != null) {
						// trim drops surrounding whitespace and line breaks, so the "-1" and "-2"
						// codes below compare exactly.
						result = EntityUtils.toString(entity).trim(); // 格式化HttpEntity
					}
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} 
				Log.e("shadowfaxghh", "-------------------result=" + result);

				// 没有取得服务器返回内容
				if (result == null) {
					errorTv.setText("登录失败");
					return;
				}

				// Any non-null reply other than "-1" or "-2" is taken as a user record.
				if ("-1".equals(result)) {
					userPwdEt.clearFocus();
					userNameEt.setFocusable(true);
					errorTv.setText("此帐号不存在");
				} else if ("-2".equals(result)) {
					userNameEt.clearFocus();
					userPwdEt.setFocusable(true);
					errorTv.setText("您输入的密码是错的");
				} else {
					// For example, a reply whose tenth field is "1234.5" sets areacode to that
					// string. calculateAddressPosition then derives the province, city and town
					// codes before the dialog opens.
					userInfo = result.split("===");
					areacode = userInfo[9];
					calculateAddressPosition();
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("提示").setMessage("登录成功！")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,int arg1) {
									// Each put below takes its own editor and commit, so each
									// value is written synchronously on its own. The login date
									// uses local time in this pattern.
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									
									MainActivity.LoginSP = getActivity().getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
									MainActivity.LoginSP.edit().putString("user_id_sp", userInfo[0]).commit();
									MainActivity.LoginSP.edit().putString("username_sp", userInfo[1]).commit();
									MainActivity.LoginSP.edit().putString("realname_sp", userInfo[2]).commit();
									MainActivity.LoginSP.edit().putString("address_sp", userInfo[3]).commit();
									MainActivity.LoginSP.edit().putString("phone_sp", userInfo[4]).commit();
									MainActivity.LoginSP.edit().putString("face_sp", userInfo[5]).commit();
									MainActivity.LoginSP.edit().putString("area_sp", userInfo[9]).commit();
									MainActivity.LoginSP.edit().putString("rank", userInfo[10]).commit();
									MainActivity.LoginSP.edit().putString("spacesta", userInfo[11]).commit();
									MainActivity.LoginSP.edit().putString("last_login_date_sp",sdf.format(new Date())).commit();
									MainActivity.LoginSP.edit().putString("province_code", provinceCode).commit();
									MainActivity.LoginSP.edit().putString("city_code", cityCode).commit();
									MainActivity.LoginSP.edit().putString("town_code", townCode).commit();
									MainActivity.LoginSP.edit().putInt("province_position", provincePosition).commit();
									MainActivity.LoginSP.edit().putInt("city_position", cityPosition).commit();
									MainActivity.LoginSP.edit().putInt("town_position", townPosition).commit();
									
									MainActivity.LoginSP.edit().putString("money", userInfo[12]).commit();
									MainActivity.LoginSP.edit().putString("scores", userInfo[13]).commit();
									MainActivity.LoginSP.edit().putString("xinyong", userInfo[14]).commit();
									MainActivity.LoginSP.edit().putString("jointime",userInfo[15]).commit();
									
									
									MainActivity.loginedUsername = userInfo[1];
									
									MainActivity.nologindays = 0;
									
									// The new fragment takes this one's place in
									// frame_main_container. Only PublishFragment gets arguments,
									// with position set to 1.
									Fragment f=null;
									if (target.equals("publish")) {
										f=new PublishFragment();
										Bundle b=new Bundle();
										b.putInt("position", 1);
										f.setArguments(b);
									}
									else if (target.equals("manage"))
									{
										f=new ManageFragment();
									}
							        FragmentManager fm= getActivity().getSupportFragmentManager();
							        FragmentTransaction transaction = fm.beginTransaction();
							        transaction.replace(R.id.frame_main_container, f).commit();
 								}
							}).show();
				}
			}
		};
	};

	/**
	 * Runs on every text change and focus change of either field. The button is enabled only when
	 * both fields have text. When both are empty it is disabled without a message, and when one is
	 * empty errorTv names the missing one. Enabling clears errorTv, so a server error disappears
	 * once the user edits.
	 */
	private void check() {
		
		String userName=userNameEt.getText().toString();
		String userPwd=userPwdEt.getText().toString();
		if(userName.equals("")&&userPwd.equals(""))//手机号/会员帐号或密码为空
		{
			loginBtn.setEnabled(false);
			loginBtn.setBackgroundResource(R.drawable.login_btn_shape_disable);
			userNameEt.setFocusable(true);
		}else if(userName.equals("")&&!userPwd.equals(""))//用户名为空
		{
			errorTv.setText("请填写登录会员名或手机号");
			loginBtn.setEnabled(false);
			loginBtn.setBackgroundResource(R.drawable.login_btn_shape_disable);
			userNameEt.setFocusable(true);
		}else if(!userName.equals("")&&userPwd.equals(""))//密码为空
		{
			errorTv.setText("请输入密码");
			loginBtn.setEnabled(false);
			loginBtn.setBackgroundResource(R.drawable.login_btn_shape_disable);
			userPwdEt.setFocusable(true);
		}else
		{
			errorTv.setText("");
			loginBtn.setEnabled(true);
			loginBtn.setBackgroundResource(R.drawable.login_btn_bg);
		}
	}
	
	/**
	 * 初始化用户地址在城市,省份,乡镇列表中的位置
	 */
		public void calculateAddressPosition() {
			// For example, areacode "1234.5" splits on the escaped dot into "1234" and "5".
			// townCode becomes the whole "1234.5", cityCode "1234", and provinceCode ((1234 / 500)
			// * 500) = "1000". A code with no dot, such as "1234", leaves townCode empty. The
			// first part must parse as an int, or parseInt throws.
			String[] result = areacode.split("\\.");

			if (result.length == 1) {
				townCode = "";
			} else {
				townCode = areacode;
			}
			cityCode = result[0];
			int temp = Integer.parseInt(cityCode);
			provinceCode = ((temp / 500) * 500) + "";
			
			//获取区域信息
			ArrayList<AreaBean> provinces = AreaOpe.getProvinces();
			int size = provinces.size();
			// A linear search by code. If nothing matches, provincePosition keeps its earlier
			// value, and the city search below works the same way.
			for (int i = 0; i < size; i++) {
				AreaBean areaBean = provinces.get(i);
				String code = areaBean.getCode();
				if (code.equals(provinceCode)) {
					provincePosition = i;
					break;
				}
			}

			ArrayList<AreaBean> cities = AreaOpe.getCits(provinceCode);
			size = cities.size();
			for (int i = 0; i < size; i++) {
				AreaBean areaBean = cities.get(i);
				String code = areaBean.getCode();
				if (code.equals(cityCode)) {
					cityPosition = i;
					break;
				}
			}

			// With no town part the town list is not searched, and townPosition stays as it was.
			if (townCode.equals(""))
				return;
			ArrayList<AreaBean> towns = AreaOpe.getTowns(cityCode);
			size = towns.size();
			for (int i = 0; i < size; i++) {
				AreaBean areaBean = towns.get(i);
				String code = areaBean.getCode();
				if (code.equals(townCode)) {
					townPosition = i;
					break;
				}
			}

		}

}
