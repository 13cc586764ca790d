/*
 * Form for publishing a supply or demand listing in one small category. onCreate reads the
 * category from the intent and the member's details and area from the LoginInfo preferences, wires
 * the list pickers and area pickers, and loads the category's variety names on a worker thread. On
 * publish the fields are checked, then pulishToServer uploads the optional picture and posts the
 * record on a worker thread. handler, on the UI thread, either shows a failure dialog or opens
 * PublishGongqiuSuccessActivity with the new id and the data sent. onActivityResult scales a taken
 * or picked picture into photo for that upload.
 */
package com.velvalia.net;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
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
import android.widget.TextView;
import android.widget.Toast;

import com.velvalia.net.bean.AreaOpe;
import com.velvalia.net.utils.CustomProgressDialog;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.utils.IPUtils;
import com.velvalia.net.view.SelectPicPopupWindow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 发布供求表单(UpdateGongqiuFormActivity由它复制而来)：供应/求购、品种、上市期、所在地区(预填为登录用户的地区)、
 * 详细地址、产品介绍和图片。发布到 gongqiuServlet?key=publishGongqiu，成功后打开 PublishGongqiuSuccessActivity。
 */
public class PublishGongqiuFormActivity extends FragmentActivity {

	/**
	 * Codes for handler: 0 carries the variety names as a String[], 1 carries the publish reply
	 * string or null.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	protected static final int MSG_PULISH = 1;
	/**
	 * These request codes tell onActivityResult whether the picture came from the camera or the
	 * gallery.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 200;
	private String[] monthArray = { "1月", "2月", "3月", "4月", "5月", "6月", "7月",
			"8月", "9月", "10月", "11月", "12月" };
	private String[] shangshiArray = { "供应", "求购" };

	private String bigTypeId, typeid, typename, userid, username, userphone, rank;
	// 省、市代号，nativeplace为发送的地区(有县级为县代号，否则为市代号)
	private String provinceCode, cityCode, nativeplace;
	/**
	 * litpic and ip are filled by pulishToServer on the worker thread before the reply is sent to
	 * handler, which forwards them to the success page.
	 */
	private String litpic = "", ip = "";
	private TextView tvShangshi, tvPinzhong, tvStart, tvEnd, tvProvince, tvCity, tvTown;
	private EditText etMoreAddress, etDesc;
	private ImageView ivUpload;
	private View layout, relativeWaiting;
	private PopupWindow popupWindow;
	/**
	 * A new popup is built on each upload click, and selectPicOnClickListener dismisses it.
	 */
	private SelectPicPopupWindow menuWindow;
	private String photoPath; // 拍照保存路径
	private Bitmap photo; // 要上传的图片(已缩小到420x540以内)，null为没有图片
	public CustomProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.publish_gongqiu_form);

		Intent intent = getIntent();
		bigTypeId = intent.getStringExtra("big_type_id");
		typeid = intent.getStringExtra("small_type_id");
		typename = intent.getStringExtra("small_type_name");

		MainActivity.LoginSP = getSharedPreferences("LoginInfo", MODE_PRIVATE);
		userid = MainActivity.LoginSP.getString("user_id_sp", "");
		username = MainActivity.LoginSP.getString("username_sp", "");
		userphone = MainActivity.LoginSP.getString("phone_sp", "");
		rank = MainActivity.LoginSP.getString("rank", "");
		provinceCode = MainActivity.LoginSP.getString("province_code", "");
		cityCode = MainActivity.LoginSP.getString("city_code", "");
		String townCode = MainActivity.LoginSP.getString("town_code", "");
		nativeplace = townCode.equals("") ? cityCode : townCode;

		layout = findViewById(R.id.linear_publish_gongqiu_form);
		((TextView) findViewById(R.id.tv_title)).setText("所属栏目: " + typename);
		((TextView) findViewById(R.id.tv_name)).setText(username);
		((TextView) findViewById(R.id.tv_phone)).setText(userphone);
		findViewById(R.id.btn_publish_gongqiu_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// textPicker returns the view with its picker already attached.
		tvShangshi = textPicker(R.id.tv_shangshi, shangshiArray);
		tvPinzhong = (TextView) findViewById(R.id.tv_pinzhong); // its list is set once loaded
		tvStart = textPicker(R.id.tv_start, monthArray);
		tvEnd = textPicker(R.id.tv_end, monthArray);
		tvProvince = (TextView) findViewById(R.id.tv_province);
		tvCity = (TextView) findViewById(R.id.tv_city);
		tvTown = (TextView) findViewById(R.id.tv_town);
		// ALL_AREAS maps area codes to names, so the three area fields start at the member's own
		// area.
		tvProvince.setText(AreaOpe.ALL_AREAS.get(provinceCode));
		tvCity.setText(AreaOpe.ALL_AREAS.get(cityCode));
		tvTown.setText(AreaOpe.ALL_AREAS.get(townCode));
		// With no town code the town field is disabled, matching the area listener's rule that a
		// city without towns sends its own code.
		tvTown.setEnabled(!townCode.equals(""));
		tvProvince.setOnClickListener(areaListener);
		tvCity.setOnClickListener(areaListener);
		tvTown.setOnClickListener(areaListener);

		etMoreAddress = (EditText) findViewById(R.id.et_moreaddress);
		etDesc = (EditText) findViewById(R.id.et_desc);
		ivUpload = (ImageView) findViewById(R.id.iv_upload);
		Button btnUpload = (Button) findViewById(R.id.btn_upload);
		btnUpload.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		btnUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuWindow = new SelectPicPopupWindow(PublishGongqiuFormActivity.this, selectPicOnClickListener);
				menuWindow.showAtLocation(layout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		findViewById(R.id.btn_publish).setOnClickListener(publish_btn_listener);

		// 加载该小类的品种列表，加载完成前显示等待动画
		relativeWaiting = findViewById(R.id.relative_publish_gongqiu_waiting);
		((AnimationDrawable) findViewById(R.id.iv_publish_gongqiu_waiting).getBackground()).start();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> pz = new ArrayList<String>();
				// With null params and null data the POST has no body; typeid travels in the query
				// string.
				String result = post("/productServlet?key=getPzArray&typeid=" + typeid, null, null);
				// post returns null on failure and "" when there are no records; both leave pz
				// empty, so the variety picker opens an empty list.
				if (result != null && !result.equals("")) {
					for (String record : result.split("oooooo")) {
						// Only the second field of each record, the variety name, is kept.
						pz.add(record.split("===")[1]);
					}
				}
				handler.obtainMessage(WHAT_DID_LOAD_DATA, pz.toArray(new String[pz.size()])).sendToTarget();
			}
		}).start();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				// Attaches the picker to tvPinzhong; until this runs that view has no click
				// listener, so no variety can be chosen.
				textPicker(R.id.tv_pinzhong, (String[]) msg.obj);
				relativeWaiting.setVisibility(View.GONE);
				break;
			case MSG_PULISH:
				// progressDialog was created and shown by publish_btn_listener before this message
				// could be sent.
				progressDialog.dismiss();
				String aid = (String) msg.obj;
				// The reply is the new post's id; "-1" or no reply is a failure.
				if (aid == null || !aid.matches("[1-9][0-9]*")) {
					new AlertDialog.Builder(PublishGongqiuFormActivity.this).setTitle("提示信息")
							.setMessage("发布失败！").setCancelable(false).setPositiveButton("确定", null).show();
					break;
				}
				// 发布成功：打开报价页面，数据即新记录的数据
				Intent i = new Intent(PublishGongqiuFormActivity.this, PublishGongqiuSuccessActivity.class);
				// The extras repeat what was just published, together with the new id.
				i.putExtra("aid", aid);
				i.putExtra("typeid", typeid);
				i.putExtra("nativeplace", nativeplace);
				i.putExtra("username", username);
				i.putExtra("phone", userphone);
				i.putExtra("pinzhong", tvPinzhong.getText().toString());
				i.putExtra("mid", userid);
				// The uploaded file name, or "" when no picture was sent.
				i.putExtra("imgpath", litpic);
				i.putExtra("ip", ip);
				i.putExtra("typename", typename);
				i.putExtra("rank", rank);
				startActivity(i);
				// Finishing removes the form from the back stack, so Back from the success page
				// does not return to it.
				finish();
				break;
			}
		}
	};

	/**
	 * A TextView whose click opens a list of items; the chosen item becomes its text.
	 */
	private TextView textPicker(int id, final String[] items) {
		// Final so the item listener can write the chosen text into this view.
		final TextView tv = (TextView) findViewById(id);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click builds a new popup from the items array given when the picker was
				// wired.
				showPopupWindow(items, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						tv.setText(items[position]);
					}
				});
			}
		});
		return tv;
	}

	// 省、市、县选择：选省后市为该省第一个市，选市后县为该市第一个县(没有县级则县不可选，发送市代码)
	private View.OnClickListener areaListener = new View.OnClickListener() {
		@Override
		public void onClick(final View tv) {
			// Picks the list by the view clicked: all provinces, the cities of the current
			// provinceCode, or the towns of the current cityCode.
			final ArrayList<AreaOpe.AreaBean> beans = tv == tvProvince ? AreaOpe.getProvinces()
					: tv == tvCity ? AreaOpe.getCits(provinceCode) : AreaOpe.getTowns(cityCode);
			String[] names = new String[beans.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = beans.get(i).getName();
			}
			showPopupWindow(names, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					AreaOpe.AreaBean bean = beans.get(position);
					((TextView) tv).setText(bean.getName());
					if (tv == tvProvince) {
						provinceCode = bean.getCode();
						// Choosing a province moves the city to that province's first city; get(0)
						// requires the province to have at least one city.
						bean = AreaOpe.getCits(provinceCode).get(0);
						tvCity.setText(bean.getName());
					}
					// For a town pick this is the town's code and nothing below changes. For a
					// province or city pick it is the city's code, which the first town's code
					// replaces when towns exist. Example: province P whose first city C1 has towns
					// T1 and T2 leaves the town showing T1 and sends T1's code; if C1 had no
					// towns, the town field is disabled and blank and C1's code is sent.
					nativeplace = bean.getCode();
					// A town pick changes neither the city nor the town list.
					if (tv != tvTown) {
						cityCode = bean.getCode();
						ArrayList<AreaOpe.AreaBean> towns = AreaOpe.getTowns(cityCode);
						tvTown.setEnabled(towns.size() > 0);
						tvTown.setText(towns.size() > 0 ? towns.get(0).getName() : "");
						if (towns.size() > 0) {
							nativeplace = towns.get(0).getCode();
						}
					}
				}
			});
		}
	};

	/**
	 * Only one popup is tracked, in popupWindow; a row pick dismisses it and clears the field
	 * before onPick runs.
	 */
	private void showPopupWindow(String[] items, final AdapterView.OnItemClickListener onPick) {
		LinearLayout dialog = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog, null);
		ListView listView = (ListView) dialog.findViewById(R.id.lv_dialog);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.text, R.id.tv_text, items));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popupWindow.dismiss();
				popupWindow = null;
				onPick.onItemClick(parent, view, position, id);
			}
		});
		popupWindow = new PopupWindow(this);
		// A background drawable together with setOutsideTouchable lets a touch outside the list
		// close the popup.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(dialog);
		popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
	}

	// 「发布供求」单击按钮事件
	private View.OnClickListener publish_btn_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Checks run in order and the first one that fails shows its toast; nothing is sent
			// until all pass.
			if (tvPinzhong.getText().toString().equals("")) {
				Toast.makeText(PublishGongqiuFormActivity.this, "请选择品种!", Toast.LENGTH_SHORT).show();
			} else if (tvStart.getText().toString().equals("--月") || tvEnd.getText().toString().equals("--月")) {
				Toast.makeText(PublishGongqiuFormActivity.this, "请选择上市期!", Toast.LENGTH_SHORT).show();
			} else if (etDesc.getText().toString().trim().length() < 5) {
				Toast.makeText(PublishGongqiuFormActivity.this, "产品介绍不能少于5个字!", Toast.LENGTH_SHORT).show();
			} else {
				// The fields are read here on the UI thread because the worker must not touch
				// views; pulishToServer appends litpic and ip to this list.
				final List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mid", userid));
				params.add(new BasicNameValuePair("postname", username));
				params.add(new BasicNameValuePair("posttel", userphone));
				params.add(new BasicNameValuePair("typeid", typeid));
				params.add(new BasicNameValuePair("typename", typename));
				params.add(new BasicNameValuePair("bigtypeid", bigTypeId));
				params.add(new BasicNameValuePair("pinzhong", tvPinzhong.getText().toString()));
				params.add(new BasicNameValuePair("shangshi", tvShangshi.getText().toString()));
				params.add(new BasicNameValuePair("saleday", tvStart.getText().toString()));
				params.add(new BasicNameValuePair("salend", tvEnd.getText().toString()));
				params.add(new BasicNameValuePair("nativeplace", nativeplace));
				params.add(new BasicNameValuePair("moreaddress", etMoreAddress.getText().toString()));
				params.add(new BasicNameValuePair("description", etDesc.getText().toString()));
				progressDialog = CustomProgressDialog.createDialog(PublishGongqiuFormActivity.this);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage("正在提交供求数据,请稍后...");
				progressDialog.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						handler.obtainMessage(MSG_PULISH, pulishToServer(params)).sendToTarget();
					}
				}).start();
			}
		}
	};

	/**
	 * Uploads the picture first (as UpdateGongqiuFormActivity does: a PNG named day + HHmmss + ".jpg"
	 * under year//month//), then posts the record. Returns the server's reply, null on failure.
	 */
	private String pulishToServer(List<NameValuePair> params) {
		// Reset on every attempt, so a failed upload leaves it "" when the handler reads it.
		litpic = "";
		if (photo != null) {
			Calendar c = Calendar.getInstance();
			// The name is the day of month followed by HHmmss, so day 5 at 14:03:09 gives
			// "5140309.jpg".
			String name = c.get(Calendar.DATE) + new SimpleDateFormat("HHmmss").format(c.getTime()) + ".jpg";
			// Calendar months start at 0, hence the +1; March gives the month part "3".
			String ymd = c.get(Calendar.YEAR) + "//" + (c.get(Calendar.MONTH) + 1) + "//";
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.PNG, 90, png);
			// Only a null reply (non-200 or an exception) aborts publishing, and the handler then
			// shows the failure dialog; any other reply, even "", counts as uploaded.
			if (post("/productServlet?key=uploadFile&img=" + name + "&ymd=" + ymd, null, png.toByteArray()) == null) {
				return null;
			}
			litpic = name;
		}
		// Taken on this worker thread and kept in the field so the success page gets the same
		// value that was sent.
		ip = IPUtils.getIP(this);
		params.add(new BasicNameValuePair("litpic", litpic));
		params.add(new BasicNameValuePair("ip", ip));
		// The reply, or null, goes straight to handler as msg.obj.
		return post("/gongqiuServlet?key=publishGongqiu", params, null);
	}

	/**
	 * POSTs a form (params) or raw image bytes (data) to the server path. Returns the trimmed reply,
	 * or null when the status is not 200 or the request fails.
	 */
	private String post(String path, List<NameValuePair> params, byte[] data) {
		// Null rather than "" marks a failed request, which is the signal pulishToServer and the
		// handler test for.
		String ret = null;
		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost request = new HttpPost(GetConnParams.getConnUri() + path);
			// A form takes precedence over raw bytes; with both null the request has no entity.
			if (params != null) {
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			} else if (data != null) {
				ByteArrayEntity entity = new ByteArrayEntity(data);
				entity.setContentType("binary/octet-stream");
				entity.setContentEncoding("binary/octet-stream");
				request.setEntity(entity);
			}
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ret = EntityUtils.toString(response.getEntity()).trim();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return ret;
	}

	// 拍照或打开相册
	private View.OnClickListener selectPicOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The choice popup is closed before the camera or gallery opens.
			menuWindow.dismiss();
			if (v.getId() == R.id.btn_take_photo) {
				// The camera writes to a file in the public Pictures folder named by the current
				// millisecond; photoPath keeps that path because onActivityResult decodes the
				// picture from it.
				File outDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				outDir.mkdirs();
				photoPath = new File(outDir, System.currentTimeMillis() + ".jpg").getAbsolutePath();
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
				startActivityForResult(i, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			} else if (v.getId() == R.id.btn_pick_photo) {
				// The gallery result carries a content URI in data, which onActivityResult opens
				// through the ContentResolver.
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("image/*");
				startActivityForResult(i, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		}
	};

	/**
	 * Loads the taken or picked picture, scaled to fit 420x540 as the server expects, and shows it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On cancel, photo keeps any earlier picture.
		if (resultCode != RESULT_OK) {
			return;
		}
		Bitmap b = null;
		try {
			b = requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE
					? BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()))
					: BitmapFactory.decodeFile(photoPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (b != null) {
			// Never enlarges: 840x1080 gives min(1, 0.5, 0.5) = 0.5 and becomes 420x540, while
			// 300x200 gives 1 and stays as it is.
			float scale = Math.min(1f, Math.min(420f / b.getWidth(), 540f / b.getHeight()));
			// Filtering is on, so the downscaled picture is smoothed.
			photo = Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * scale), Math.round(b.getHeight() * scale), true);
			ivUpload.setImageBitmap(photo);
		}
	}
}
