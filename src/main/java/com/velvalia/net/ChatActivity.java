/*
 * Shows the private-message thread between the logged-in member and one other member, and sends
 * replies to that member. onCreate reads the two member ids from the intent and the logged-in id
 * and name from the LoginInfo preferences. loadData then fetches every page of the thread on a
 * worker thread through post, and handler swaps the parsed list into msgs and redraws ChatAdapter
 * on the UI thread. A reply is posted on another worker thread; when the server answers "1", the
 * box is cleared and the whole thread is reloaded.
 */
package com.velvalia.net;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalia.net.utils.AsyncImageLoader;
import com.velvalia.net.utils.DateUtil;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.utils.ImageCacheUtil;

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
 * 私信对话：两位会员之间的全部私信(对方的在左，我的在右)，并可回复。
 * 读取: messageServlet?key=getChat (fromid, toid, page)，记录格式同 getPersonMessage，从旧到新；
 * 回复: messageServlet?key=publishNewPM (fromid, fromname, toname, msg)，回复 1 成功，0 收件人不存在。
 */
public class ChatActivity extends Activity {

	/**
	 * Codes for handler: 0 carries the parsed thread as an ArrayList, 1 carries the raw
	 * publishNewPM reply string.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_PUBLISH_RET = 1;
	/**
	 * fromid and toid come from the intent and only feed getChat; myid and myname come from the
	 * login preferences and decide the side of each row and the reply's sender; othername is the
	 * reply's recipient.
	 */
	private String fromid, toid, myid, myname, othername;
	private EditText etContent;
	private View relativeWaiting;
	// each message: [pmid, fromid, from, toid, to, subject, dateline, message, fromface, toface, new]
	private ArrayList<String[]> msgs = new ArrayList<String[]>();
	/**
	 * The adapter reads the msgs field on every call, so assigning a new list to msgs and calling
	 * notifyDataSetChanged is enough to show it.
	 */
	private ChatAdapter adapter = new ChatAdapter();
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	private ImageCacheUtil cacheUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.chat);
		cacheUtil = new ImageCacheUtil(this);

		fromid = getIntent().getStringExtra("fromid");
		toid = getIntent().getStringExtra("toid");
		MainActivity.LoginSP = getSharedPreferences("LoginInfo", MODE_PRIVATE);
		myid = MainActivity.LoginSP.getString("user_id_sp", "");
		myname = MainActivity.LoginSP.getString("username_sp", "");
		// 对方：同 PMBaseAdapter，私信发自我则对方是收件人
		othername = getIntent().getStringExtra("fromname").equals(myname)
				? getIntent().getStringExtra("toname") : getIntent().getStringExtra("fromname");
		((TextView) findViewById(R.id.tv_chat_title)).setText(othername);

		findViewById(R.id.btn_chat_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// transcriptMode alwaysScroll keeps the newest message in view
		((ListView) findViewById(R.id.listview)).setAdapter(adapter);
		etContent = (EditText) findViewById(R.id.et_chat_content);
		findViewById(R.id.btn_chat_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed, so a message of only spaces is rejected by the check below.
				final String text = etContent.getText().toString().trim();
				if (text.equals("")) {
					Toast.makeText(ChatActivity.this, "私信内容不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				// The overlay stays up until the handler hides it on a failed reply, or until the
				// reload after a success finishes.
				relativeWaiting.setVisibility(View.VISIBLE);
				new Thread(new Runnable() {
					@Override
					public void run() {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("fromid", myid));
						params.add(new BasicNameValuePair("fromname", myname));
						params.add(new BasicNameValuePair("toname", othername));
						params.add(new BasicNameValuePair("msg", text));
						// post runs on this worker thread; a failed request yields "", which the
						// handler reports as "发送失败" because it is neither "1" nor "0".
						Message msg = handler.obtainMessage(WHAT_PUBLISH_RET);
						msg.obj = post("publishNewPM", params);
						msg.sendToTarget();
					}
				}).start();
			}
		});

		// Assigned after the send listener is built; that listener only reads it when clicked,
		// which happens after onCreate returns.
		relativeWaiting = findViewById(R.id.relative_chat_waiting);
		((AnimationDrawable) findViewById(R.id.iv_chat_waiting).getBackground()).start();
		// First load; the handler hides relativeWaiting when the list arrives.
		loadData();
	}

	/**
	 * Loads the whole conversation, page after page until an empty page.
	 */
	private void loadData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Pages collect in a local list that is handed over once, so the UI never shows a
				// half-loaded thread.
				ArrayList<String[]> list = new ArrayList<String[]>();
				for (int page = 1;; page++) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("fromid", fromid));
					params.add(new BasicNameValuePair("toid", toid));
					params.add(new BasicNameValuePair("page", String.valueOf(page)));
					String result = post("getChat", params);
					// An empty page ends the loop, and because post also returns "" on a non-200
					// status or an IOException, a failed request ends it too and keeps the pages
					// already read.
					if (result.equals("")) {
						break;
					}
					for (String record : result.split("oooooo")) {
						// Limit -1 keeps trailing empty fields so the indices the adapter reads
						// stay in place; for example "a===b===" gives 3 fields instead of 2.
						list.add(record.split("===", -1));
					}
				}
				Message msg = handler.obtainMessage(WHAT_DID_LOAD_DATA);
				msg.obj = list;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Form-encodes params as UTF-8 and posts them to messageServlet with key in the query,
	 * returning the trimmed body on status 200 and "" otherwise. It blocks on the network, so it
	 * is only called from worker threads, and the finally block shuts the client down in every
	 * outcome.
	 */
	private String post(String key, List<NameValuePair> params) {
		String ret = "";
		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost request = new HttpPost(GetConnParams.getConnUri() + "/messageServlet?key=" + key);
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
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

	/**
	 * Built when the activity is constructed on the UI thread, so handleMessage runs there and may
	 * touch views.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				// The list is replaced rather than appended to, because each load carries the
				// complete thread.
				msgs = (ArrayList<String[]>) msg.obj;
				adapter.notifyDataSetChanged();
				relativeWaiting.setVisibility(View.GONE);
				break;
			case WHAT_PUBLISH_RET:
				// "1" sent, "0" unknown recipient, anything else a failure (as in NewPMActivity)
				if ("1".equals(msg.obj)) {
					etContent.setText("");
					// The overlay is left visible here; the reload hides it when it completes.
					loadData();
					return;
				}
				relativeWaiting.setVisibility(View.GONE);
				Toast.makeText(ChatActivity.this, "0".equals(msg.obj) ? "收件人会员名不存在" : "发送失败",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Rows: the other member's messages on the left, the logged-in member's on the right.
	 */
	private class ChatAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return msgs.size();
		}

		@Override
		public Object getItem(int position) {
			return msgs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String[] m = msgs.get(position);
			// A row whose fromid equals the logged-in id counts as mine and uses the right-hand
			// layout.
			boolean mine = m[1].equals(myid);
			View view = getLayoutInflater().inflate(mine ? R.layout.chatting_item_msg_text_right
					: R.layout.chatting_item_msg_text_left, null);
			((TextView) view.findViewById(R.id.tv_sendtime)).setText(DateUtil.getYMDHM(m[6]));
			((TextView) view.findViewById(R.id.tv_username)).setText(m[2]);
			((TextView) view.findViewById(R.id.tv_chatcontent)).setText(m[7]);
			ImageView ivHead = (ImageView) view.findViewById(R.id.iv_userhead);
			// The default face is set first, so a row whose face is blank or still downloading
			// shows the placeholder.
			ivHead.setImageResource(R.drawable.iv_face_default);
			// Field 8 is fromface, so each row shows the avatar of whoever wrote that message.
			String face = m[8];
			if (!face.trim().equals("")) {
				// Returns a local file path when the face is already cached, "" otherwise.
				String path = cacheUtil.isImgExists("face", face);
				if (!path.equals("")) {
					ivHead.setImageBitmap(BitmapFactory.decodeFile(path));
				} else {
					// The same two faces repeat on many rows: redraw the list once a face arrives.
					Drawable cached = asyncImageLoader.loadDrawable(face, new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable, String imageUrl) {
							if (imageDrawable != null) {
								// Writing the face to the "face" cache lets the redraw that
								// follows find it through isImgExists.
								cacheUtil.saveImage(imageDrawable, imageUrl, "face");
								notifyDataSetChanged();
							}
						}
					});
					// loadDrawable may hand back an image at once; null means it will arrive later
					// through the callback.
					if (cached != null) {
						ivHead.setImageDrawable(cached);
					}
				}
			}
			return view;
		}
	}
}
