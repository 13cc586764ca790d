/*
 * Shows one forum thread's comments in a pull-down list and lets a logged-in user post a reply.
 * Each network call runs on a new background thread that fetches or posts over HTTP and sends a
 * Message to mUIHandler. The handler, on the UI thread, replaces or extends commentList and tells
 * the PullDownLinearLayout which operation finished. The page field is the shared cursor:
 * onRefresh resets it to 1, onMore increments it, and getforumCommentString sends its current
 * value. Posting stores the server reply in the ret field before messaging the handler, which
 * reads that field to choose a toast or a bonus popup.
 */
package com.velvalia.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalia.net.adapter.ForumCommentAdapter;
import com.velvalia.net.utils.DateUtil;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.utils.IPUtils;
import com.velvalia.net.view.PullDownLinearLayout;
import com.velvalia.net.view.PullDownLinearLayout.OnPullDownListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Registers itself as the pull-down listener, so the layout calls onRefresh and onMore on this
 * activity.
 */
public class ForumCommentListActivity extends Activity implements OnPullDownListener{
	
	private PullDownLinearLayout pulldown;
	private ListView listview;
	private ForumCommentAdapter adapter;
	/**
	 * Page number requested by the next fetch, starting at 1. The UI thread changes it and worker
	 * threads read it.
	 */
	private int page = 1;
		
	/**
	 * Message codes for mUIHandler. The first three carry a comment list in msg.obj. The last two
	 * carry nothing and depend on the ret field instead.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
    private static final int WHAT_DID_REFRESH = 1;
    private static final int WHAT_DID_MORE = 2;
    private static final int FORUM_COMMENT_SUCCESS = 3;
    private static final int FORUM_COMMENT_FAIL= 4;
    
    Button btnComment;
    Button btnBack;
    EditText etComment;
    ProgressDialog dialog;
    /**
     * Set by the first WHAT_DID_LOAD_DATA message. The refresh and more cases change this same
     * list in place.
     */
    private ArrayList<HashMap<String, String>> commentList;
    private String tid;
    private String fid;
    /**
     * Reply from publishForumComment. The worker thread writes it before sending its message, and
     * the FORUM_COMMENT_SUCCESS case reads it.
     */
    private String ret;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Force Portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.forum_comment_list);
        
        // tid identifies the thread in both requests: it is sent as "forumid" when listing and as
        // "tid" when posting. fid is sent only when posting.
        tid = getIntent().getStringExtra("tid");
        fid = getIntent().getStringExtra("fid");
                
        etComment = (EditText) findViewById(R.id.et_forum_comment_list);
        
        btnBack = (Button) findViewById(R.id.btn_forum_comment_list_back);
        btnBack.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
        	
        });
        
        etComment.setOnFocusChangeListener(new OnFocusChangeListener(){

			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				// Gaining focus clears the hint and warns if no username is stored, but typing is
				// still allowed. Losing focus restores the hint.
				if (hasFocus){
					((EditText) findViewById(R.id.et_forum_comment_list)).setHint("");
										
					String userid = MainActivity.LoginSP.getString("username_sp", "");
					if (userid.trim().equals(""))
						Toast.makeText(ForumCommentListActivity.this, "请先登录", Toast.LENGTH_LONG).show();
				}else{
					((EditText) findViewById(R.id.et_forum_comment_list)).setHint("回复");
				}				
			}
        	
        });
        
        btnComment = (Button) findViewById(R.id.btn_forum_comment_list);
        btnComment.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
					
				// The text is trimmed, so a whitespace-only comment is rejected. Login is checked
				// again here because the focus warning does not block input.
				if (etComment.getText().toString().trim().equals(""))
					Toast.makeText(ForumCommentListActivity.this, "评论不能为空", Toast.LENGTH_LONG).show();
				else{
					String userid = MainActivity.LoginSP.getString("username_sp", "");
					if (userid == null || userid.trim().equals("")){
						Toast.makeText(ForumCommentListActivity.this, "请先登录", Toast.LENGTH_LONG).show();
					}else{
						// Hide soft keyboard before posting
						if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
					   		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					   		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
						}
						
						// The dialog is cancelable, so the user can close the spinner while the
						// post thread keeps running. The handler calls dismiss in either outcome.
						dialog = new ProgressDialog(ForumCommentListActivity.this);
						dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						dialog.setMessage("正在发表...");
						dialog.setCancelable(true);
						dialog.show();
						
						new Thread(new Runnable(){

							@Override
							public void run() {
								// Any reply other than "0" counts as success. The handler then
								// handles "-1", "-2" and "-3"; any other non-zero reply only
								// closes the dialog.
								ret = publishForumComment();
								// Publish successed
								if (!ret.equals("0")){
									Message msg = mUIHandler.obtainMessage(FORUM_COMMENT_SUCCESS);
									msg.sendToTarget();
								// Publish failed
								}else{
									Message msg = mUIHandler.obtainMessage(FORUM_COMMENT_FAIL);
									msg.sendToTarget();
								}									
							}	
						}).start();
					}
				}
				
			}
        	
        });
         
        // The listener is registered before loadData, so the layout's callbacks reach this
        // activity from the first load on.
        pulldown = (PullDownLinearLayout) findViewById(R.id.pulldown_forum_comment_list);
        pulldown.setOnPullDownListener(this);
        listview = pulldown.getListView();
        
        loadData();
        
    }
   
    /**
     * The handler is created while the activity is constructed on the main thread, so
     * handleMessage runs there and may touch views.
     */
    private Handler mUIHandler = new Handler() {
        @SuppressWarnings("unchecked")
		@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            
            case WHAT_DID_LOAD_DATA:
                // getforumCommentList never returns null, so even an empty first page installs an
                // adapter. notifyDidLoad runs in every case to end the loading state.
                if (msg.obj != null) {
                	commentList = (ArrayList<HashMap<String, String>>) msg.obj;
                    adapter = new ForumCommentAdapter(ForumCommentListActivity.this, commentList, listview);
                    listview.setAdapter(adapter);
                    
                    pulldown.enableAutoFetchMore(true, 1);
                }
                
                pulldown.notifyDidLoad();
                break;
            
            // The list is cleared and refilled in place, then wrapped in a new adapter. For
            // example, after three pages have been loaded, a refresh (page reset to 1) leaves only
            // page 1's entries.
            case WHAT_DID_REFRESH:
                commentList.clear();
                commentList.addAll(0, (ArrayList<HashMap<String, String>>) msg.obj);
                adapter = new ForumCommentAdapter(ForumCommentListActivity.this, commentList, listview);
                listview.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                pulldown.notifyDidRefresh();
                break;

            // An empty page signals the end through notifyDidDone. The page field keeps the value
            // onMore gave it.
            case WHAT_DID_MORE:
                ArrayList<HashMap<String, String>> more = (ArrayList<HashMap<String, String>>) msg.obj;
                if (more.size() > 0) {
                	commentList.addAll(more);
                    adapter.notifyDataSetChanged();
                    pulldown.notifyDidMore();
                } else {
                    adapter.notifyDataSetChanged();
                    pulldown.notifyDidDone();
                }
                break;
                
            case FORUM_COMMENT_SUCCESS:
            	dialog.dismiss();
            	// The text is cleared only if the field still has focus. Otherwise the posted text
            	// stays in the box.
            	if(etComment.hasFocus()){
                	etComment.setText("");
            		etComment.clearFocus();
            	}
            	
            	// "-1" shows a plain toast. "-2" and "-3" open the popup with a count and unit
            	// text. Replies not listed here show nothing more.
            	if (ret.equals("-1"))
            		Toast.makeText(ForumCommentListActivity.this, "发布成功", Toast.LENGTH_LONG).show();
            	else if (ret.equals("-2"))
            		showBonusWindow("发表跟帖成功", "1", "金币");
            	else if (ret.equals("-3"))
            		showBonusWindow("发表跟帖成功", "10", "小豆");
            	
            	break;
            // Reached when publishForumComment returns "0", which covers a non-OK status and
            // caught exceptions.
            case FORUM_COMMENT_FAIL:
            	dialog.dismiss();
            	Toast.makeText(ForumCommentListActivity.this, "发布失败", Toast.LENGTH_LONG).show();
            	
            	break;	
            }
        }
    };
    
    /**
     * Initial fetch, made with the page value 1 set at construction.
     */
    private void loadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {               
                try {
                    // Each fetch waits 200 ms first. An interrupt is only logged and the fetch
                    // goes ahead.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                
                ArrayList<HashMap<String, String>> list = getforumCommentList(getforumCommentString());

                Message msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
                msg.obj = list;
                msg.sendToTarget();
            }
        }).start();
    }

    @Override
    public void onRefresh() {
    	// The page is reset on the UI thread before the worker starts, so the request always sends
    	// page 1.
    	page = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {            
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                
                ArrayList<HashMap<String, String>> list = getforumCommentList(getforumCommentString());

                Message msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH);
                msg.obj = list;
                msg.sendToTarget();
            }
        }).start();
    }

    @Override
    public void onMore() {
        // The increment happens before the worker reads the field. After the initial load, the
        // first onMore requests page 2 and the next requests page 3.
        page++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                
                ArrayList<HashMap<String, String>> list = getforumCommentList(getforumCommentString());

                Message msg = mUIHandler.obtainMessage(WHAT_DID_MORE);
                msg.obj = list;
                msg.sendToTarget();
            }
        }).start();
    }
      
    /**
     * Returns the trimmed response body on HTTP 200. Otherwise it returns an empty string, which
     * getforumCommentList turns into an empty list.
     */
    private String getforumCommentString(){
    	String ret = "";
  
        HttpClient client = new DefaultHttpClient();
        String uri = GetConnParams.getConnUri() + "/forumServlet?key=getLatestComment";       

        try { 
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
        	params.add(new BasicNameValuePair("forumid", tid));
        	// limit is always sent as "0". Only page changes between requests.
        	params.add(new BasicNameValuePair("limit", "0"));
        	params.add(new BasicNameValuePair("page", ""+page));
        	HttpPost request = new HttpPost(uri);
            HttpEntity httpEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            request.setEntity(httpEntity);
        	
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)           	
                ret = EntityUtils.toString(response.getEntity()).trim();

        } catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return ret;    	
    }   
    
    /**
     * Records are separated by "oooooo" and fields by "===". Field 0 is skipped, fields 1 to 5
     * fill the map, and each record needs at least six fields. For example, "a===u===d===m===3==="
     * splits into six parts with an empty face. Without the -1 limit, split would drop the
     * trailing empty field and comment[5] would throw.
     */
    private ArrayList<HashMap<String, String>> getforumCommentList(String commentData){

    	ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();
    	if(commentData == "" || "".equals(commentData) || commentData == null){
    		return ret;		// if no data found, return an empty list
    	}
    	String [] strArray = commentData.split("oooooo");
    	for(int i = 0; i<strArray.length; i++){
			String[] comment = strArray[i].split("===", -1); // 末尾的头像可为空
			HashMap<String ,String> map = new HashMap<String, String>();
			
			String author = comment[1];
			String dateline = comment[2];
			String message = comment[3];
			String index = comment[4];
			String face = comment[5];
			
			// Each row is a map under the keys name, date, content, index and face.
			// ForumCommentAdapter receives the list of these maps.
			map.put("name", author);
			// The raw dateline is stored only after DateUtil.getYMDHM formats it, so "date" holds
			// display text.
			map.put("date", DateUtil.getYMDHM(dateline));
			map.put("content", message);
			map.put("index", index);
			map.put("face", face);
									
			ret.add(map);
		}
	
    	return ret;
    }

    /**
     * Runs on the worker thread and reads the comment text directly from etComment. On a non-OK
     * status or a caught exception, it returns "0".
     */
    public String publishForumComment(){
    	
    	String ret = "0";
    	HttpClient client = new DefaultHttpClient();
        HttpEntity entity = null;
        String uristr = GetConnParams.getConnUri() + "/forumServlet?key=publishForumComment";
        
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        
        // user_id_sp supplies the id. username_sp, the key the click handler checked, supplies the
        // name.
        String userid = MainActivity.LoginSP.getString("user_id_sp", "");
        String username = MainActivity.LoginSP.getString("username_sp", "");
        
        params.add(new BasicNameValuePair("fid", fid));
        params.add(new BasicNameValuePair("tid", tid));
        params.add(new BasicNameValuePair("userid", userid));
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("message", etComment.getText().toString()));
        // The message is read from etComment at send time, so text typed after tapping send is
        // posted too.
        params.add(new BasicNameValuePair("userip", IPUtils.getIP(ForumCommentListActivity.this)));

        try {
        	HttpPost request = new HttpPost(uristr);
            HttpEntity httpEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            request.setEntity(httpEntity);
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                entity = response.getEntity();
            // entity is set only for an OK response, so any other status leaves ret at "0".
            if (entity != null) ret = EntityUtils.toString(entity);
            
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
                
        } finally {
            // Each call creates its own DefaultHttpClient. This block consumes any entity and then
            // shuts down that client's connection manager whether or not the request succeeded.
            try {
                if (entity != null) {
                    entity.consumeContent();
                }
                client.getConnectionManager().shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;    	
    }
    
    /**
     * Inflates popup_bonus, fills in the title, count and unit text, and shows the popup centered
     * over the activity's root layout.
     */
    public void showBonusWindow(String title, String num, String type) {
    	LinearLayout linear = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popup_bonus, null);
    	
    	((TextView) linear.findViewById(R.id.tv_bonus_title)).setText(title);
    	((TextView) linear.findViewById(R.id.tv_bonus_num)).setText(num);
    	((TextView) linear.findViewById(R.id.tv_bonus_type)).setText(type);

    	PopupWindow popupWindow = new PopupWindow(this);
    	popupWindow.setBackgroundDrawable(new BitmapDrawable());
    	popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
    	popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        // The popup is outside-touchable and focusable, so a touch outside it or the back key can
        // close it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
    	popupWindow.setContentView(linear);
    	popupWindow.showAtLocation((View) findViewById(R.id.linear_forum_comment_list), Gravity.CENTER, 0, 0);
    }
}
