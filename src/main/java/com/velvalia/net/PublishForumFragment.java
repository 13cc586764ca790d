/*
 * Builds a form for publishing a forum post. onCreateView reads the saved user id, name and phone
 * from the "LoginInfo" preferences, fills the name and phone labels, and connects the category
 * label to a popup list and the button to publish_btn_listener. The listener requires a category,
 * a title and content, then shows a progress dialog and runs pulishToServer on a new thread.
 * pulishToServer maps the category text to an fid, posts the form and returns the body or "-1".
 * The handler dismisses the dialog and either shows a failure dialog or clears the form and
 * reports success. showTypePopupWindow and TypeOnItemClickListener share popupWindow: the listener
 * writes the chosen name into the label and dismisses the popup.
 */
package com.velvalia.net;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalia.net.utils.CustomProgressDialog;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.utils.IPUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class PublishForumFragment extends Fragment {
	private static final String TAG = "PublishNewsActivity";
	/**
	 * Message code sent by the publishing thread and matched in handleMessage.
	 */
	protected static final int MSG_PULISH = 1;
	private Button btnPublish;
	private TextView tvType;
	private TextView tvName;
	private TextView tvPhone;
	private EditText etTitle;
	private EditText etContent;
	BitmapFactory.Options opts;
	private String userid;
	private String username;
	private String userphone;
	private PopupWindow popupWindow;// 类型下拉列表选择窗口
	private ListView typeListView;// 类型下拉列表窗口中的列表
	private LinearLayout layout;// 类型下拉列表窗口中的布局
	private LinearLayout linear;
	/**
	 * These are the choices shown in the popup. Each of the 16 entries has a matching branch in
	 * pulishToServer, so a new entry without a branch would be posted with fid "0".
	 */
	private String[] typeArray = { "绿果杂谈", "代办天地", "农业创业", "产地风采", "农业合作社",
			"种植论坛", "水果", "蔬菜", "畜牧", "粮油/饲料", "水产渔业", "种子种苗", "绿果村委会", "违规信息",
			"绿果通讯员" , "意见与反馈"};

	// 加载进度条
	public CustomProgressDialog progressDialog = null;

	// 次线程操作数据的处理
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PULISH:// 发布
				progressDialog.dismiss();
				// obj is the String returned by pulishToServer. Only an exact "-1" counts as
				// failure; any other body is treated as success.
				if (msg.obj.equals("-1")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle("提示信息").setMessage("发布失败！")
							.setCancelable(false)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					// 清空标题和正文,类型置空
					tvType.setText("");
					etTitle.setText("");
					etContent.setText("");

					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle("提示信息").setMessage("发布成功！")
							.setCancelable(false)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_publish_forum, null);

		// 根据Key,得到SharedPreferences对象
		MainActivity.LoginSP = getActivity().getSharedPreferences("LoginInfo",
				Context.MODE_PRIVATE);
		userid = MainActivity.LoginSP.getString("user_id_sp", "");
		username = MainActivity.LoginSP.getString("username_sp", "");
		userphone = MainActivity.LoginSP.getString("phone_sp", "");

		linear = (LinearLayout) view.findViewById(R.id.publish_forum_layout);
		tvName = (TextView) view.findViewById(R.id.tv_publish_forum_name);
		tvName.setText(username);
		tvPhone = (TextView) view.findViewById(R.id.tv_publish_forum_phone);
		tvPhone.setText(userphone);
		etTitle = (EditText) view.findViewById(R.id.et_publish_forum_title);
		etContent = (EditText) view.findViewById(R.id.et_publish_forum_content);

		tvType = (TextView) view.findViewById(R.id.tv_public_forum_type);
		// 设置栏目类型点击事件→弹出PopupWindow下拉式菜单【类型】
		tvType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing tvType makes the chosen item land in the same label that validation and
				// the fid mapping read.
				showTypePopupWindow(tvType);
			}
		});

		btnPublish = (Button) view.findViewById(R.id.btn_publish_forum);
		btnPublish.setOnClickListener(publish_btn_listener);
		
		return view;
	}
	
	public void toast(String msg){
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	// 发布事件
	private android.view.View.OnClickListener publish_btn_listener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// 类型、标题、正文不能为空
			if (tvType.getText().toString().equals("")) {
				Toast.makeText(getActivity(), "请选择茶社栏目!", 2000).show();
			} else if (etTitle.getText().toString().equals("")) {
				Toast.makeText(getActivity(), "请输入帖子标题!", 2000).show();
			} else if (etContent.getText().toString().equals("")) {
				Toast.makeText(getActivity(), "请输入内容!", 2000).show();
			} else {
				// 显示进度提示条
				showProgress();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// 像服务器发送数据
						String ret = pulishToServer();

						// 返回数据到主线程执行相应操作,解析数据库返回数据,显示结果
						Message msg = handler.obtainMessage(MSG_PULISH);
						msg.obj = ret;
						msg.sendToTarget();
					}

				}).start();
			}
		}
	};

	// 显示进度条
	private void showProgress() {
		progressDialog = CustomProgressDialog.createDialog(getActivity());
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog
				.setMessage("正在提交帖子数据,请稍后...");
		progressDialog.show();
	}

	// 将帖子数据发送到服务器
	private String pulishToServer() {
		// Starts as "-1" (failure) and is replaced by the response body.
		String result = "-1";
		HttpClient client = new DefaultHttpClient();
		HttpResponse response;
		HttpEntity entity = null;
		String uristr = GetConnParams.getConnUri() + "/forumServlet?key=publishForum";

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("title", etTitle.getText().toString()));
		params.add(new BasicNameValuePair("content", etContent.getText()
				.toString()));
		// 根据类型获取fid
		String fid = "0";
		if (tvType.getText().toString().equals("产地风采")) {
			fid = "34";
		} else if (tvType.getText().toString().equals("农业创业")) {
			fid = "58";
		} else if (tvType.getText().toString().equals("绿果村委会")) {
			fid = "19";
		} else if (tvType.getText().toString().equals("代办天地")) {
			fid = "73";
		} else if (tvType.getText().toString().equals("农业合作社")) {
			fid = "45";
		} else if (tvType.getText().toString().equals("粮油/饲料")) {
			fid = "78";
		} else if (tvType.getText().toString().equals("蔬菜")) {
			fid = "77";
		} else if (tvType.getText().toString().equals("水产渔业")) {
			fid = "80";
		} else if (tvType.getText().toString().equals("水果")) {
			fid = "76";
		} else if (tvType.getText().toString().equals("绿果通讯员")) {
			fid = "62";
		} else if (tvType.getText().toString().equals("违规信息")) {
				fid = "164";
		} else if (tvType.getText().toString().equals("畜牧")) {
			fid = "79";
		} else if (tvType.getText().toString().equals("意见与反馈")) {
			fid = "69";
		} else if (tvType.getText().toString().equals("种子种苗")) {
			fid = "82";
		} else if (tvType.getText().toString().equals("种植论坛")) {
			fid = "118";
		} else if (tvType.getText().toString().equals("绿果杂谈")) {
			fid = "42";
		}
		params.add(new BasicNameValuePair("fid", fid));

		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("userip", IPUtils.getIP(getActivity())));

		try {
			// ：Httppost连接对象
			HttpPost request = new HttpPost(uristr);
			HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");// 使用UTF-8字符集
			request.setEntity(httpEntity);

			// 取得HttpResponse
			response = client.execute(request);

			// HttpStatus.SC_OK表示连接成功
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出响应实体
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
			// Runs on success and failure alike: any response content is consumed and the per-call
			// client's connection manager is shut down.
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// 下拉式 PopupWindow 类型
	public void showTypePopupWindow(TextView textview) {
		// 1.加载整体的布局dialog.xml文件
		layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog, null);
		// 2.从dialog.xml布局中取得列表
		typeListView = (ListView) layout.findViewById(R.id.lv_dialog);
		// 3.填充数据适配器
		typeListView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.text,
				R.id.tv_text, typeArray));
		// 4.构造PopupWindow详情见API
		popupWindow = new PopupWindow(getActivity());
		// A background is needed for setOutsideTouchable to dismiss the popup when the user
		// touches outside it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);// 设置宽(固定，fill_parent，wrap_content)
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);// 设置高(固定，fill_parent，wrap_content)
		popupWindow.setOutsideTouchable(true);// 是否点击Window消失
		popupWindow.setFocusable(true);// 是否取得焦点 ，false为不获取焦点，true为获取焦点(false,键盘等无法输入)
		// 5.设置PopupWindow的视图内容
		popupWindow.setContentView(layout);

		// 6.显示在指定控件的中央
		popupWindow.showAtLocation(linear, Gravity.CENTER, 0, 0);

		// 7.为每个列表项添加点击事件
		typeListView
				.setOnItemClickListener(new TypeOnItemClickListener(textview));

	}

	// 每个列表项点击事件
	public class TypeOnItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {

		public TypeOnItemClickListener() {
		}

		public TypeOnItemClickListener(TextView textview) {
			this.textview = textview;
		}

		private TextView textview;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position indexes typeArray directly because the adapter was built from the same
			// array in the same order.
			textview.setText(typeArray[position]);
			popupWindow.dismiss();
			// Cleared because showTypePopupWindow builds a new window on every open.
			popupWindow = null;

		}
	}
}
