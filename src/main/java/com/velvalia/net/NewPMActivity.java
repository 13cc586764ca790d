/*
 * Composes a private message to another member named by the user. The send button checks that
 * recipient and text are not blank, shows a progress dialog, and runs publishNewPM on a background
 * thread. The server's reply goes through handler, which dismisses the dialog and reports "0" as
 * an unknown recipient, "1" as success, and anything else as failure. On success the activity
 * closes once the user confirms. The sender's id and name come from MainActivity.LoginSP.
 */
package com.velvalia.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalia.net.utils.CustomProgressDialog;
import com.velvalia.net.utils.GetConnParams;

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

public class NewPMActivity extends Activity {
	
	private TextView tvFromName;
	private EditText etToName, etMsg;
	private Button btnSend;
	/**
	 * Message code for the send result posted to handler.
	 */
	public static final int WHAT_PUBLISH_RET = 1;
	//提交进度
	public CustomProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_pm);
		tvFromName = (TextView) findViewById(R.id.tv_newpm_from);
		// The label shows MainActivity.loginedUsername, while the request takes the sender from
		// stored preferences.
		tvFromName.setText("发件人：" + MainActivity.loginedUsername);
		etToName = (EditText) findViewById(R.id.et_newpm_to);
		etMsg = (EditText) findViewById(R.id.et_newpm_msg);
		btnSend = (Button) findViewById(R.id.btn_newpm_send);
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both checks use trimmed text and show one toast at a time, recipient first;
				// nothing is sent unless both pass.
				if (etToName.getText().toString().trim().equals("")) {
					Toast.makeText(NewPMActivity.this, "收件人会员名不能为空", Toast.LENGTH_SHORT).show();
				} else {
					if (etMsg.getText().toString().trim().equals("")) {
						Toast.makeText(NewPMActivity.this, "私信内容不能为空", Toast.LENGTH_SHORT).show();
					} else {
						// The dialog is shown before the thread starts and dismissed by handler
						// whatever the reply.
						showProgress();
						new Thread(new Runnable() {
							@Override
							public void run() {
								// publishNewPM reads the two text fields from this worker thread.
								String ret = publishNewPM();
								Message msg = handler.obtainMessage(WHAT_PUBLISH_RET);
								msg.obj = ret;
								msg.sendToTarget();
							}
						}).start();
					}
				}
			}
		});
	}
	
	//发送新私信
	private String publishNewPM() {
		// Returns the response body only on HTTP 200; another status or any exception gives "",
		// which handler reports as a failure.
		String ret = "";
		HttpClient httpClient = new DefaultHttpClient();
		HttpEntity httpEntity = null;
		String uristr = GetConnParams.getConnUri() + "/messageServlet?key=publishNewPM";
		// Sender id and name come from these preference keys and default to "" when missing.
		String loginedUserId = MainActivity.LoginSP.getString("user_id_sp", "");
		String loginedUserName = MainActivity.LoginSP.getString("username_sp", "");
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("fromid", loginedUserId));
		params.add(new BasicNameValuePair("fromname", loginedUserName));
		params.add(new BasicNameValuePair("toname", etToName.getText().toString().trim()));
		params.add(new BasicNameValuePair("msg", etMsg.getText().toString().trim()));
		try {
			HttpPost request = new HttpPost(uristr);
			HttpEntity requestEntity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(requestEntity);
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				httpEntity = response.getEntity();
				ret = EntityUtils.toString(httpEntity);
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs after success or failure: the entity is consumed and the per-call client's
			// connection manager shut down so its connections are released.
			try {
				if (httpEntity != null) {
					httpEntity.consumeContent();
				}
				httpClient.getConnectionManager().shutdown();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	//Handler处理发表新私信的返回结果
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
				String ret = (String) msg.obj;
				// The reply is compared untrimmed, so only a body of exactly "0" or "1" picks
				// those branches; "1" followed by a newline counts as failure.
				if (ret == "0" || "0".equals(ret)) {
					Toast.makeText(NewPMActivity.this, "收件人会员名不存在", Toast.LENGTH_SHORT).show();
				} else if (ret == "1" || "1".equals(ret)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							NewPMActivity.this);
					// Not cancelable, so the dialog can only be closed with OK, which also
					// finishes the activity.
					builder.setTitle("提示信息").setMessage("发送私信成功！")
							.setCancelable(false)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									finish();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					Toast.makeText(NewPMActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
				}
			}
		};
	
	//显示提交进度
	private void showProgress(){
		// A new dialog is created for each send; it cannot be dismissed by touching outside.
		progressDialog = CustomProgressDialog.createDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("正在发送私信请稍后...");
        progressDialog.show();
	}

}
