/*
 * Lists entries from a caller-supplied list, each row showing type, variety, click count, date and
 * an arcrank status that also decides whether the quote button responds. Each row gets one
 * BtnOnClickListener holding only its position, shared by the row's buttons and told apart by view
 * id at click time. Two buttons open other activities with the entry's fields as extras; the third
 * asks for confirmation, then posts a refresh request on a new thread and reports the reply as a
 * broadcast. Item maps are looked up again from the list at click time, so the list must still
 * hold that position then.
 */
package com.velvalia.net.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velvalia.net.MainActivity;
import com.velvalia.net.PublishBaojiaActivity;
import com.velvalia.net.R;
import com.velvalia.net.UpdateGongqiuFormActivity;
import com.velvalia.net.utils.GetConnParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class UserGongqiuBaseAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<HashMap<String, String>> listGongqiu;
	/**
	 * Holds the progress dialog of the latest refresh. Each worker thread dismisses the dialog its
	 * own refresh showed.
	 */
	ProgressDialog dialog;
	/**
	 * Leaves context and listGongqiu null, and getCount, getView and the listeners all read them,
	 * so only the two-argument constructor gives a usable adapter.
	 */
	public UserGongqiuBaseAdapter(){
		
	}
	public UserGongqiuBaseAdapter(Context context, ArrayList<HashMap<String, String>> listGongqiu){
		this.context = context;
		this.listGongqiu = listGongqiu;
	}
	
	@Override
	public int getCount() {
		return this.listGongqiu.size();
	}

	@Override
	public Object getItem(int position) {
		return this.listGongqiu.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// A new row is inflated on every call and convertView is not reused.
		View view = inflater.inflate(R.layout.manage_user_gongqiu, null);
		HashMap<String, String> map = listGongqiu.get(position);
		
		TextView tvArcrank = (TextView)view.findViewById(R.id.tv_manange_gongqiu_arcrank);
		Button btnBaojia = (Button)view.findViewById(R.id.btn_manage_gonqiu_baojia);
		
		TextView tvType = (TextView)view.findViewById(R.id.tv_manange_gongqiu_type);
		tvType.setText(map.get("gongqiu_typename"));
		TextView tvPinzhong = (TextView)view.findViewById(R.id.tv_manange_gongqiu_pinzhong);
		tvPinzhong.setText(map.get("gongqiu_pinzhong"));
		
		TextView tvClick = (TextView)view.findViewById(R.id.tv_manange_gongqiu_click);
		tvClick.setText(map.get("gongqiu_click"));
		
		TextView tvDate = (TextView)view.findViewById(R.id.tv_manange_gongqiu_date);
		tvDate.setText(map.get("gongqiu_sortrank"));
		
		// One listener serves all three buttons of this row; it stores only the position, so each
		// click fetches the map from listGongqiu again.
		BtnOnClickListener listener = new BtnOnClickListener(position);
		Button btnModify = (Button)view.findViewById(R.id.btn_manage_gonqiu_modify);
		btnModify.setOnClickListener(listener);
		
		Button btnUpdate = (Button)view.findViewById(R.id.btn_manage_gonqiu_update);
		btnUpdate.setOnClickListener(listener);
		
		// Only arcrank "0" attaches the listener to the quote button and gives it the clickable
		// look. "-1", "-2" and "-4" grey it out and give it no listener; any other value, or a
		// missing key, keeps the layout's default look, also with no listener, so the quote action
		// cannot fire.
		String arcrank = map.get("gongqiu_arcrank");
		if(arcrank != null){
			if(arcrank.equals("0")){
				tvArcrank.setText("正常");
				tvArcrank.setTextColor(Color.parseColor("#83a11b"));
				
				btnBaojia.setClickable(true);
				btnBaojia.setOnClickListener(listener);
				btnBaojia.setBackgroundResource(R.drawable.btn_manage_gongqiu_baojia_clickable);
				btnBaojia.setTextColor(Color.parseColor("#FF0033"));
			}else if(arcrank.equals("-1")){
				tvArcrank.setText("待审");
				tvArcrank.setTextColor(Color.parseColor("#FF0033"));
				
				btnBaojia.setClickable(false);
				btnBaojia.setBackgroundResource(R.drawable.btn_manage_gongqiu_baojia_unclickable);
				btnBaojia.setTextColor(Color.parseColor("#C0C0C0"));
			}else if(arcrank.equals("-2")){
				tvArcrank.setText("退回");
				tvArcrank.setTextColor(Color.parseColor("#000000"));
				
				btnBaojia.setClickable(false);
				btnBaojia.setBackgroundResource(R.drawable.btn_manage_gongqiu_baojia_unclickable);
				btnBaojia.setTextColor(Color.parseColor("#C0C0C0"));
			}else if(arcrank.equals("-4")){
				tvArcrank.setText("关闭");
				tvArcrank.setTextColor(Color.parseColor("#000000"));
				
				btnBaojia.setClickable(false);
				btnBaojia.setBackgroundResource(R.drawable.btn_manage_gongqiu_baojia_unclickable);
				btnBaojia.setTextColor(Color.parseColor("#C0C0C0"));
			}
		}
		return view;
	}
	
	/**
	 * The position is fixed when the row is bound. If entries are removed or reordered before a
	 * click, the click and updateGongqiu act on whatever map now sits at that index, or throw
	 * IndexOutOfBoundsException if the index is past the end.
	 */
	public class BtnOnClickListener implements View.OnClickListener{
		private int position;
		public BtnOnClickListener(int pos){
			position = pos;
		}

		@Override
		public void onClick(View view) {
			HashMap<String, String> map = listGongqiu.get(position);
			//报价
			if(view.getId() == R.id.btn_manage_gonqiu_baojia){
				// The quote screen receives id, type id, type name and variety as string extras; a
				// key missing from the map is passed as null.
				Intent intent = new Intent(context, PublishBaojiaActivity.class);
				intent.putExtra("gongqiu_id", map.get("gongqiu_id"));
				intent.putExtra("gongqiu_typeid", map.get("gongqiu_typeid"));
				intent.putExtra("gongqiu_typename", map.get("gongqiu_typename"));
				intent.putExtra("gongqiu_pinzhong", map.get("gongqiu_pinzhong"));
				context.startActivity(intent);
			}
			//修改
			else if(view.getId() == R.id.btn_manage_gonqiu_modify){
				// The edit screen gets the same extras except the type id.
				Intent intent = new Intent(context, UpdateGongqiuFormActivity.class);
				intent.putExtra("gongqiu_id", map.get("gongqiu_id"));
				intent.putExtra("gongqiu_typename", map.get("gongqiu_typename"));
				intent.putExtra("gongqiu_pinzhong", map.get("gongqiu_pinzhong"));
				context.startActivity(intent);
			}
			//更新
			else if(view.getId() == R.id.btn_manage_gonqiu_update){
				// Nothing is sent until the user confirms; the negative button's empty handler
				// just lets the dialog close.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage("更新信息会花费1金币，您确定吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// The spinner is created and shown here on the UI thread, before the
						// worker starts; setCancelable(true) lets the back key close it without
						// stopping the request.
						dialog = new ProgressDialog(context);
						dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						dialog.setMessage("正在更新...");
						dialog.setCancelable(true);
						dialog.show();
						// The anonymous Runnable can only capture a final local, so the dialog
						// shown for this refresh is copied here.
						final ProgressDialog shown = dialog;
						// The blocking HTTP call runs off the main thread. Its result goes back as
						// a broadcast with action "com.velvalia.net.receiver_action" and extra "ret".
						new Thread(new Runnable() {
							@Override
							public void run() {
								// ret is the response body on status 200 and the empty string
								// after any other status or caught exception. It is broadcast in
								// every case, so an empty ret is what the receiver gets on
								// failure.
								String ret = updateGongqiu();
								shown.dismiss();
								//通知activity更新已完成
								Intent intent = new Intent();
				                intent.setAction("com.velvalia.net.receiver_action");
				                intent.putExtra("ret", ret);
				                context.sendBroadcast(intent);
							}
						}).start();
					}
				});
				builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	
					}
				});
			    builder.show();
			}
		}
		
		private static final int REQUEST_UPDATE = 0;
		
		/**
		  * 更新供求信息
		  * @return 更新是否成功的标识符
		  */
		public String updateGongqiu(){
			
			String ret = "";
			// A new client is created per call, and the finally block shuts down its connection
			// manager once the call ends, whether it succeeded or not.
			HttpClient client = new DefaultHttpClient();
			HttpEntity entity = null;
			// The URL is the base from GetConnParams plus the servlet path with key=refreshGongqiu
			// in the query; mid and archiveId travel in the form body.
			String uristr = GetConnParams.getConnUri()+"/gongqiuServlet?key=refreshGongqiu";
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			
			HashMap<String, String> map = listGongqiu.get(position);
			// mid is read from MainActivity.LoginSP under "user_id_sp", with an empty string as
			// the default when nothing is stored.
			String mid = MainActivity.LoginSP.getString("user_id_sp", "");
			params.add(new BasicNameValuePair("mid", mid));
            params.add(new BasicNameValuePair("archiveId", map.get("gongqiu_id")));
			try {
				HttpPost request = new HttpPost(uristr);
				// The form is URL-encoded as UTF-8, so non-ASCII values are sent intact.
				HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
				request.setEntity(httpEntity);
				
				HttpResponse response = client.execute(request);
				// Only status 200 reads the body; any other status leaves ret empty.
				if(response.getStatusLine().getStatusCode() == 200){
					entity = response.getEntity();
					ret = EntityUtils.toString(entity);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if(entity != null){
						// consumeContent drains any remaining body so its connection is released
						// before the manager shuts down.
						entity.consumeContent();
					}
					client.getConnectionManager().shutdown();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return ret;
		}
	}
}
