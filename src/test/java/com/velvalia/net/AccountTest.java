package com.velvalia.net;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;

/** Log in, register, and the 60-day rule, through the login form of the Publish and My tabs. */
public class AccountTest extends AppHarness {

	/** Puts the device at lat (in the given province, city and district) and lets the app's location client report it. */
	static void locate(double lat, String province, String city, String district) {
		// The fix's latitude ends up in the member record, which is why the tests vary only that
		// value.
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(113.33);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation("gps", l);
		Address a = new Address(Locale.CHINA);
		a.setAdminArea(province);
		a.setLocality(city);
		a.setSubLocality(district);
		// The geocoder shadow returns this one address for any lookup, which fills the province,
		// city and district fields.
		shadowOf(SDKInitializer.getGeocoder()).setFromLocation(Arrays.asList(a));
		// Five seconds of main-looper time lets the location client's scheduled report run.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	/**
	 * Setting the text is enough to rerun the form's checks, so the returned error line reflects
	 * this edit.
	 */
	static String type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
		return ((TextView) a.findViewById(R.id.tv_error)).getText().toString();
	}

	@Test
	public void logsInFromPublishTab() throws Exception {
		// The account exists before the app starts, so login can succeed against the server.
		register("zhangsan", "abc12345", "13800138000");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		locate(23.14, "广东省", "广州市", "天河区");
		main.findViewById(R.id.title_publish_page).performClick();
		shadowOf(getMainLooper()).idle();
		TextView name = main.findViewById(R.id.userNameEt), pwd = main.findViewById(R.id.userPwdEt),
				error = main.findViewById(R.id.errorTv);
		name.setText("lisi");
		pwd.setText("abc12345");
		main.findViewById(R.id.loginBtn).performClick();
		waitForText(error, "此帐号不存在");
		// Logging in by phone number is accepted, yet the saved name below is the registered user
		// id.
		name.setText("13800138000");
		pwd.setText("wrong1");
		main.findViewById(R.id.loginBtn).performClick();
		waitForText(error, "您输入的密码是错的");
		pwd.setText("abc12345");
		main.findViewById(R.id.loginBtn).performClick();
		waitForDialog("登录成功！").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("zhangsan", MainActivity.LoginSP.getString("username_sp", ""));
		assertEquals("zhangsan", MainActivity.loginedUsername);
		// Login overwrites the registered latitude of 23.1 with the located 23.14.
		assertEquals("23.14", store.members.get(0).get("latitude"));
		assertTrue(shown(main.findViewById(R.id.rg_publish)));
	}

	@Test
	public void registersFromLoginLink() throws Exception {
		register("zhangsan", "abc12345", "13800138000");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.title_manage_page).performClick();
		shadowOf(getMainLooper()).idle();
		main.findViewById(R.id.noUserTv).performClick();
		// The link starts RegisterActivity for a result, and the test builds that activity from
		// the same intent.
		IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		Activity reg = Robolectric.buildActivity(RegisterActivity.class, asked.intent).setup().get();
		// The error line names the first field in form order that still fails, so each valid value
		// moves the message on to the next field, ending with "".
		type(reg, R.id.userNameEt, "abc");
		assertEquals("英文用户名不少于4位", type(reg, R.id.userPwdEt, "111111"));
		type(reg, R.id.userNameEt, "zhangsan");
		assertEquals("密码太过简单", type(reg, R.id.userPwdEt, "123456"));
		assertEquals("主营产品不少于4位中文字符", type(reg, R.id.userPwdEt, "abc12345"));
		assertEquals("请输入正确的手机号码", type(reg, R.id.register_product_et, "苹果香蕉"));
		assertEquals("请输入2位以上真实中文姓名", type(reg, R.id.register_phone_et, "13800138000"));
		assertEquals("", type(reg, R.id.register_realName_et, "李四"));
		reg.findViewById(R.id.registerBtn).performClick();
		// Type and home are checked only on submit, and are reported by toast rather than on the
		// error line.
		assertEquals("请选择会员类型", ShadowToast.getTextOfLatestToast());
		reg.findViewById(R.id.tv_register_type).performClick();
		ListView types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_dialog);
		// Item 1 of the type list is stored below as 经销商.
		shadowOf(types).performItemClick(1);
		reg.findViewById(R.id.registerBtn).performClick();
		assertEquals("请选择常居地", ShadowToast.getTextOfLatestToast());

		locate(23.13, "广东省", "广州市", "天河区");
		TextView error = reg.findViewById(R.id.tv_error), town = reg.findViewById(R.id.tv_register_town);
		waitForText(town, "天河区");
		assertEquals("广东省广州市", ((TextView) reg.findViewById(R.id.tv_register_province)).getText()
				+ "" + ((TextView) reg.findViewById(R.id.tv_register_city)).getText());
		reg.findViewById(R.id.registerBtn).performClick();
		// The server rejects the taken user id first, then the taken phone number, each shown on
		// the error line.
		waitForText(error, "用户名已存在");
		type(reg, R.id.userNameEt, "lisi");
		reg.findViewById(R.id.registerBtn).performClick();
		waitForText(error, "手机号码已被注册");
		type(reg, R.id.register_phone_et, "13900139000");
		reg.findViewById(R.id.registerBtn).performClick();
		waitForDialog("注册成功！").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(reg.isFinishing());
		assertEquals("经销商", store.members.get(1).get("mtype"));
		// The district resolves to the same place code that the register helper sends for 广州市天河区.
		assertEquals("2501.005", store.members.get(1).get("nativeplace"));
		// The activity's result is handed back to the main screen by hand, which then shows the
		// logged-in panel.
		shadowOf(main).receiveResult(asked.intent, shadowOf(reg).getResultCode(), null);
		shadowOf(getMainLooper()).idle();
		assertTrue(shown(main.findViewById(R.id.rg_manage)));
	}

	@Test
	public void registersFromAnAutonomousRegionAndAMunicipality() throws Exception {
		// Each row holds province, city, district and the place code the server should store.
		String[][] places = { { "广西壮族自治区", "南宁市", "青秀区", "11501.005" }, { "北京市", "北京市", "海淀区", "504" } };
		for (int i = 0; i < places.length; i++) {
			locate(23.13, places[i][0], places[i][1], places[i][2]);
			Activity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
			type(reg, R.id.userNameEt, "member" + i);
			type(reg, R.id.userPwdEt, "abc12345");
			type(reg, R.id.register_product_et, "苹果香蕉");
			type(reg, R.id.register_phone_et, "1390013900" + i);
			type(reg, R.id.register_realName_et, "李四");
			reg.findViewById(R.id.tv_register_type).performClick();
			ListView types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_dialog);
			shadowOf(types).performItemClick(1);
			// Waits for the province field to contain the first two characters of the located
			// name, a prefix that matches both places.
			waitForText((TextView) reg.findViewById(R.id.tv_register_province), places[i][0].substring(0, 2));
			reg.findViewById(R.id.registerBtn).performClick();
			waitForDialog("注册成功！").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Members are stored in registration order, so member i sits at index i.
			assertEquals(places[i][3], store.members.get(i).get("nativeplace"));
		}
	}

	@Test
	public void asksForLoginAfter60Days() throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 59 and 62 days ago fall on either side of the 60-day limit; exactly 60 is not tested.
		for (int days : new int[] { 59, 62 }) {
			// The saved login sits in the LoginInfo preferences, which each freshly built
			// MainActivity reads on start.
			RuntimeEnvironment.getApplication().getSharedPreferences("LoginInfo", Context.MODE_PRIVATE).edit()
					.putString("username_sp", "zhangsan").putString("jointime", "1700000000")
					.putString("last_login_date_sp", sdf.format(new Date(System.currentTimeMillis() - days * 86400000L)))
					.commit();
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			main.findViewById(R.id.title_publish_page).performClick();
			shadowOf(getMainLooper()).idle();
			// After 62 days the login form shows instead of the publish panel; after 59 it is the
			// other way round.
			assertEquals(days > 60, shown(main.findViewById(R.id.loginBtn)));
			assertEquals(days < 60, shown(main.findViewById(R.id.rg_publish)));
		}
	}

	@Test
	public void rechecksTheNameAndSaysWhenRegisterOrLoginFails() throws Exception {
		locate(23.13, "广东省", "广州市", "天河区");
		Activity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(reg, R.id.userNameEt, "member");
		type(reg, R.id.userPwdEt, "abc12345");
		type(reg, R.id.register_product_et, "苹果香蕉");
		type(reg, R.id.register_phone_et, "13900139000");
		assertEquals("", type(reg, R.id.register_realName_et, "李四"));
		// Breaking an earlier field after the rest are valid brings its error back and disables
		// the register button.
		assertEquals("英文用户名不少于4位", type(reg, R.id.userNameEt, "abc"));
		assertFalse(reg.findViewById(R.id.registerBtn).isEnabled());
		assertEquals("", type(reg, R.id.userNameEt, "member"));
		reg.findViewById(R.id.tv_register_type).performClick();
		ListView types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_dialog);
		shadowOf(types).performItemClick(1);
		waitForText((TextView) reg.findViewById(R.id.tv_register_town), "天河区");
		TextView error = reg.findViewById(R.id.tv_error);
		// A 500 status and a dropped connection both show "注册失败", and neither leaves a member
		// behind.
		answer("key=register", 500, "");
		reg.findViewById(R.id.registerBtn).performClick();
		waitForText(error, "注册失败");
		// Editing a field clears the failure message.
		assertEquals("", type(reg, R.id.userNameEt, "member2"));
		answer("key=register", 0, ""); // 网络中断
		reg.findViewById(R.id.registerBtn).performClick();
		waitForText(error, "注册失败");
		assertTrue(store.members.isEmpty());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.title_manage_page).performClick();
		shadowOf(getMainLooper()).idle();
		((TextView) main.findViewById(R.id.userNameEt)).setText("zhangsan");
		((TextView) main.findViewById(R.id.userPwdEt)).setText("abc12345");
		// The dropped login shows "登录失败" and must not leave the latest dialog still showing.
		answer("key=login", 0, "");
		main.findViewById(R.id.loginBtn).performClick();
		waitForText((TextView) main.findViewById(R.id.errorTv), "登录失败");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
