/*
 * Form that posts a text news item under the logged-in member's id, name and phone, which
 * onCreateView reads from the LoginInfo preferences. The button checks that the text is not blank,
 * shows a progress dialog and runs pulishToServer on a worker thread. Its reply string reaches
 * handler on the UI thread, which closes the dialog and reports success or failure.
 */
package com.velvalia.net;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalia.net.utils.CustomProgressDialog;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.utils.IPUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 发布新闻(发布页的新闻表单)，PublishForumFragment的孪生类：只有正文，联系人和电话取自登录信息。
 * 服务器: newsServlet?key=publishNews (mid, username, phone, content, ip)，回复新闻id或-1。
 */
public class PublishNewsFragment extends Fragment {
	protected static final int MSG_PULISH = 1;
	private EditText etContent;
	private String userid, username, userphone;
	public CustomProgressDialog progressDialog = null;

	/**
	 * Created with the fragment on the UI thread; every message it gets is a publish reply, so
	 * msg.what is not checked.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			// The reply is the new news id; "-1" or no reply is a failure.
			boolean ok = ((String) msg.obj).matches("[1-9][0-9]*");
			if (ok) {
				// Only a success clears the box, so the text of a failed attempt can be sent
				// again.
				etContent.setText("");
			}
			new AlertDialog.Builder(getActivity()).setTitle("提示信息")
					.setMessage(ok ? "发布成功！" : "发布失败！").setCancelable(false)
					.setPositiveButton("确定", null).show();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_publish_news, null);

		MainActivity.LoginSP = getActivity().getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
		userid = MainActivity.LoginSP.getString("user_id_sp", "");
		username = MainActivity.LoginSP.getString("username_sp", "");
		userphone = MainActivity.LoginSP.getString("phone_sp", "");

		((TextView) view.findViewById(R.id.tv_publish_news_name)).setText(username);
		((TextView) view.findViewById(R.id.tv_publish_news_phone)).setText(userphone);
		etContent = (EditText) view.findViewById(R.id.et_publish_news_content);
		view.findViewById(R.id.btn_publish_news).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (etContent.getText().toString().trim().equals("")) {
					Toast.makeText(getActivity(), "请输入内容!", Toast.LENGTH_SHORT).show();
					return;
				}
				progressDialog = CustomProgressDialog.createDialog(getActivity());
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage("正在提交新闻数据,请稍后...");
				progressDialog.show();
				// Read on the UI thread before the worker starts, because the worker must not
				// touch the EditText.
				final String content = etContent.getText().toString();
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = handler.obtainMessage(MSG_PULISH);
						msg.obj = pulishToServer(content);
						msg.sendToTarget();
					}
				}).start();
			}
		});
		return view;
	}

	// 将新闻数据发送到服务器
	private String pulishToServer(String content) {
		// Stays "" when the status is not 200 or the request throws.
		String result = "";
		HttpClient client = new DefaultHttpClient();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mid", userid));
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("phone", userphone));
		params.add(new BasicNameValuePair("content", content));
		// The client IP is looked up on the worker thread at send time.
		params.add(new BasicNameValuePair("ip", IPUtils.getIP(getActivity())));
		try {
			HttpPost request = new HttpPost(GetConnParams.getConnUri() + "/newsServlet?key=publishNews");
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity()).trim();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Shuts the client down whether the request succeeded, failed or threw.
			client.getConnectionManager().shutdown();
		}
		return result;
	}
}
