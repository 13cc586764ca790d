/*
 * Hosts the app's main screen: a portrait, title-less activity whose radio-group tabs swap
 * fragments in the frame_main_container view. On creation it reads the LoginInfo preferences into
 * static fields, works out how many whole days have passed since the last stored login, and
 * schedules a version check two seconds later. Tab changes, checkPublish and onActivityResult all
 * replace the container's fragment. The publish and manage tabs go through LoginFragment when no
 * user or join time is stored, or when the last login is over 60 days old. The exit button clears
 * those preferences and returns to the home tab.
 */
package com.velvalia.net;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.velvalia.net.control.UpdateVersionService;
import com.velvalia.net.fragment.lib.HomeFragment;
import com.velvalia.net.fragment.lib.ManageFragment;
import com.velvalia.net.fragment.lib.PublishFragment;
import com.velvalia.net.fragment.lib.SettingFragment;
import com.velvalia.net.fragment.lib.TabItem;
import com.velvalia.net.fragment.lib.TabItemController;
import com.velvalia.net.utils.GetConnParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {

	private static final String TAG = "MainActivity";
	private RadioGroup rg;
	private TabItemController mFragmentTab;
	// 登陆用户名
	public static String loginedUsername;
	/**
	 * Whole days since the last stored login, set in onCreate and compared against 60 in
	 * onCheckedChanged; exit resets it to -1.
	 */
	public static int nologindays;
	public static String picFileFullName;
	/**
	 * The LoginInfo preferences opened in onCreate; being static, they can be reached without an
	 * activity reference, and exit clears every key in them.
	 */
	public static SharedPreferences LoginSP;
	private SimpleDateFormat sdf;
	private String lastLoginDate;
	private Date currentDate;
	private String jointime;
	/**
	 * Replaced on each version check, both the delayed start-up one and the one from the
	 * updateVersion button.
	 */
	private UpdateVersionService updateVersionService;
	// 更新版本路径
	private static final String UPDATEVERSIONXMLPATH = GetConnParams.getConnUri() + "/apk/version.xml";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置为竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.main);
		// 启动时检查版本信息
		Handler handler = new Handler();
		// Posted to the main thread to run two seconds later, so the update check starts after
		// onCreate has finished building the tabs.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateVersionService = new UpdateVersionService(UPDATEVERSIONXMLPATH, MainActivity.this);
				updateVersionService.checkUpdateAtStart();
			}
		}, 2000);

		LoginSP = getSharedPreferences("LoginInfo", android.content.Context.MODE_PRIVATE);
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A missing date falls back to a fixed early default, which yields a large day count and
		// so fails the 60-day check.
		lastLoginDate = LoginSP.getString("last_login_date_sp", "2014-01-01 00:00:00");
		loginedUsername = LoginSP.getString("username_sp", "");
		jointime = LoginSP.getString("jointime", "");
		currentDate = new Date();
		if (lastLoginDate != "" && !"".equals(lastLoginDate) || lastLoginDate != null) {
			Date lldate;
			try {
				lldate = sdf.parse(lastLoginDate);
				Calendar c1 = Calendar.getInstance();
				c1.setTime(lldate);
				Calendar c2 = Calendar.getInstance();
				c2.setTime(currentDate);
				// The millisecond difference is divided by 86,400,000 and truncated, so 61 days
				// and 20 hours gives 61, which is over the limit. A parse failure leaves
				// nologindays at its previous value.
				long l = c2.getTimeInMillis() - c1.getTimeInMillis();
				nologindays = new Long(l / (1000 * 60 * 60 * 24)).intValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// Registers the four pages by tag with their fragment class names, then selects "first" so
		// the home page shows before any radio button changes.
		mFragmentTab = new TabItemController(getSupportFragmentManager());
		// add home_selector page
		mFragmentTab.addTabItem(new TabItem(MainActivity.this, "first", HomeFragment.class.getName()));
		// add second page
		mFragmentTab.addTabItem(new TabItem(MainActivity.this, "second", PublishGongqiuFragment.class.getName()));
		// add third page
		mFragmentTab.addTabItem(new TabItem(MainActivity.this, "third", ManageFragment.class.getName()));
		// add forth page
		mFragmentTab.addTabItem(new TabItem(MainActivity.this, "forth", SettingFragment.class.getName()));
		// default selected the first page
		mFragmentTab.selectTab("first");

		rg = (RadioGroup) findViewById(R.id.rg_main);
		rg.setOnCheckedChangeListener(MainActivity.this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Fragment fragment_page = null;
		Bundle data = new Bundle();
		// Re-read on every tab change so a join time saved since onCreate is seen; loginedUsername
		// and nologindays are not re-read here.
		jointime = LoginSP.getString("jointime", "");
		switch (rg.getCheckedRadioButtonId()) {
		case R.id.title_home_page:
			fragment_page = new HomeFragment();
			break;
		case R.id.title_publish_page:
			// Make sure login first
			if (loginedUsername == "" || "".equals(loginedUsername) || jointime.equals("") || loginedUsername == null || nologindays > 60) {
				fragment_page = new LoginFragment();
				data.putString("target", "publish");
				data.putString("title", "发布供求信息");
				data.putString("msg", "发布供求信息请先登陆");
			} else {
				// Uses the same position key that checkPublish and onActivityResult set for
				// PublishFragment.
				data.putInt("position", 1);
				fragment_page = new PublishFragment();
			}
			break;
		case R.id.title_manage_page:
			// Make sure login first
			if (loginedUsername == "" || "".equals(loginedUsername) || jointime.equals("") || loginedUsername == null || nologindays > 60) {
				fragment_page = new LoginFragment();
				data.putString("target", "manage");
				data.putString("title", "我的绿果");
				data.putString("msg", "管理个人信息请先登陆");
			} else {
				fragment_page = new ManageFragment();
			}
			break;
		case R.id.title_setting_page:
			fragment_page = new SettingFragment();
			break;
		default:
			break;
		}
		fragment_page.setArguments(data);
		getSupportFragmentManager().beginTransaction().replace(R.id.frame_main_container, fragment_page).commit();
	}

	public void updateVersion(View view) {
		updateVersionService = new UpdateVersionService(UPDATEVERSIONXMLPATH, this);
		updateVersionService.checkUpdate();
	}
	public void gotoVersion(View view){
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, ShowVersionActivity.class);
		startActivity(intent);
	}
	public void exit(View view) {
		if (loginedUsername != null && !loginedUsername.equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			// The cancel button and back-dismissal do nothing; only the confirm button logs the
			// user out.
			builder.setTitle("提示").setMessage("是否确定退出？").setCancelable(true).setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					Bundle data = new Bundle();
					data.putString("target", "manage");
					data.putString("title", "我的绿果");
					data.putString("msg", "管理个人信息请先登陆");
					// 切换到首页
					Fragment fragment_item = new HomeFragment();
					getSupportFragmentManager().beginTransaction().replace(R.id.frame_main_container, fragment_item).commit();
					// When another tab was checked, this fires onCheckedChanged, which replaces
					// the container again with a fresh HomeFragment.
					rg.check(R.id.title_home_page);
					// 清空Sharedpreference
					loginedUsername = "";
					nologindays = -1;
					// Removes every key, including the last login date and join time, so the next
					// publish or manage tap asks for login again.
					LoginSP.edit().clear().commit();

				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			Toast.makeText(MainActivity.this, "您尚未登录", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle(R.string.quit_name).setMessage(R.string.quit_sys).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			// Returning true consumes the back key, so the activity closes only through the
			// dialog's confirm button.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public String getRealPathFromURI(Uri contentUri) {
		String path = "";
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			// Asks the media provider for the file-path column of the given content URI; the
			// activity manages this cursor.
			Cursor cursor = managedQuery(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();

			path = cursor.getString(column_index);
		} catch (Exception e) {
			// Any failure, such as a null cursor, a missing column or an empty result that makes
			// getString throw, falls back to the URI's own path.
			path = contentUri.getPath();
		}
		return path;
	}

	public void checkPublish(int which) {
		// Checking the publish button may itself trigger onCheckedChanged; the replace below then
		// overrides whatever fragment that put in. A which of 0 shows the login screen, and any
		// other value is passed on as position.
		rg.check(R.id.title_publish_page);
		if (which == 0) {
			Fragment loginFragmet = new LoginFragment();
			Bundle data = new Bundle();
			data.putString("target", "publish");
			data.putString("title", "发布供求信息");
			data.putString("msg", "发布供求信息请先登陆");
			loginFragmet.setArguments(data);
			getSupportFragmentManager().beginTransaction().replace(R.id.frame_main_container, loginFragmet).commit();
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("position", which);
			Fragment publishFragment = new PublishFragment();
			publishFragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().replace(R.id.frame_main_container, publishFragment).commit();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == LoginFragment.RESULT_PUBLISH) {
				rg.check(R.id.title_publish_page);
				Fragment fragment = new PublishFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("position", 1);
				fragment.setArguments(bundle);
				// commitAllowingStateLoss avoids the IllegalStateException that commit throws when
				// this result arrives after the activity's state has been saved.
				getSupportFragmentManager().beginTransaction().replace(R.id.frame_main_container, fragment).commitAllowingStateLoss();
			} else if (requestCode == LoginFragment.RESULT_MANAGE) {
				rg.check(R.id.title_manage_page);
				Fragment fragment = new ManageFragment();
				// Without a login the manage tab shows LoginFragment; once login succeeds, the
				// radio button is checked and ManageFragment replaces the container.
				getSupportFragmentManager().beginTransaction().replace(R.id.frame_main_container, fragment).commitAllowingStateLoss();
			}
		}
	}
	/**
	 * Opens the nearby screen
	 * @param view
	 */
	public void near(View view){
		// The same username-only test as exit and msg. Unlike the tab check, it ignores the join
		// time and the 60-day limit.
		if (loginedUsername != null && !loginedUsername.equals("")) {
			Intent intent = new Intent(this,NearActivity.class);
			startActivity(intent);
		} else {
			Toast.makeText(MainActivity.this, "您尚未登录", Toast.LENGTH_SHORT).show();
		}
		
	}
	/**
	 * 消息列表
	 * @param view
	 */
	public void msg(View view){
		// Opens the message list only for a stored username; otherwise a short toast says the user
		// is not logged in.
		if (loginedUsername != null && !loginedUsername.equals("")) {
			Intent intent = new Intent(this,MessageListActivity.class);
			startActivity(intent);
		} else {
			Toast.makeText(MainActivity.this, "您尚未登录", Toast.LENGTH_SHORT).show();
		}
	}
}
