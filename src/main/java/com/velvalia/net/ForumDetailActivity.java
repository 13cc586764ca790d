/*
 * Shows one forum thread and lets the user reply to it. onCreate reads the thread id, base click
 * count and author avatar URL from the launching Intent, wires up the buttons, then calls
 * loadForumDetail to fetch the thread on a worker thread. Each network call is a form POST to
 * forumServlet whose plain-text reply is split on "===" into maps. Results reach the UI thread as
 * messages to mUIHandler. A finished detail load starts loadComment, and a successful reply
 * fetches the latest comment the same way.
 */
package com.velvalia.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalia.net.adapter.ForumCommentAdapter;
import com.velvalia.net.utils.AsyncImageLoader;
import com.velvalia.net.utils.DateUtil;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.utils.IPUtils;
import com.velvalia.net.utils.ImageCacheUtil;
import com.velvalia.net.utils.ImbeddedListViewUtil;
import com.velvalia.net.view.MyListView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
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
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ForumDetailActivity extends Activity {

    /**
     * Message codes for mUIHandler. Each worker thread posts one of these, and the switch in
     * handleMessage picks the view update from it.
     */
    public static final int FORUM_DETAIL_LOADED = 0;
    public static final int WHAT_COMMENT_LOAD = 1;
    public static final int FORUM_COMMENT_SUCCESS = 2;
    public static final int FORUM_COMMENT_FAIL = 3;

    /**
     * Spinner shown while a reply is sent. It is created fresh on each send and dismissed by the
     * FORUM_COMMENT_SUCCESS or FORUM_COMMENT_FAIL branch.
     */
    ProgressDialog dialog;

    /**
     * tid starts as the "forumid" extra and is overwritten by getForumDetailMap. fid is set only
     * there, so it stays null until the detail reply has been parsed.
     */
    String tid;
    String fid;

    RelativeLayout relativeWaiting;
    ImageView ivWaiting;

    ImageView ivFace;

    TextView tvWriter, tvTitle, tvDate, tvMsg, tvClick;
    /**
     * Click count passed in by the caller. The handler adds it to the server's count with
     * Integer.parseInt, so it must be numeric text.
     */
    String click;

    private MyListView listview;
    private ForumCommentAdapter adapter;

    EditText etComment;
    Button btnComment;

    Button btnBack;

    Button btnAllPost;

    /**
     * Reply count shown on btnAllPost. It starts from the server's "count" field and is then
     * incremented locally after each successful post, without asking the server again.
     */
    int commentCount = 0;

    /**
     * 异步加载图片
     */
    private AsyncImageLoader asyncImageLoader;
    ImageCacheUtil cacheUtil;

    /**
     * Comment rows as produced by getforumCommentList, keyed "name", "date", "content", "index"
     * and "face".
     */
    private ArrayList<HashMap<String, String>> commentList;

    /**
     * Container of the comment list. It is hidden while there are no comments and shown once at
     * least one exists.
     */
    private RelativeLayout relative;

    /**
     * Result of publishForumComment. The worker thread writes it and the handler reads it
     * afterwards to pick the success toast or bonus popup.
     */
    private String ret;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置屏幕为竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.forum_detail);
        Intent intent = getIntent();
        // Thread id used by getForumDetailString. It must be set before loadForumDetail runs at
        // the end of this method.
        tid = intent.getStringExtra("forumid");

        asyncImageLoader = new AsyncImageLoader();

        cacheUtil = new ImageCacheUtil(ForumDetailActivity.this);

        click = intent.getStringExtra("click");

        relativeWaiting = (RelativeLayout) findViewById(R.id.relative_forum_detail_waiting);
        ivWaiting = (ImageView) findViewById(R.id.iv_forum_detail_waiting);
        // The waiting image's background must be an AnimationDrawable in the layout, or this cast
        // fails. Starting it animates the overlay until a handler branch hides relativeWaiting.
        AnimationDrawable animationDrawable = (AnimationDrawable) ivWaiting.getBackground();
        animationDrawable.start();

        tvTitle = (TextView) findViewById(R.id.tv_forum_detail_title);
        tvWriter = (TextView) findViewById(R.id.tv_forum_detail_writer);
        tvClick = (TextView) findViewById(R.id.tv_forum_detail_click);
        tvClick.setText("点击: " + click);
        tvDate = (TextView) findViewById(R.id.tv_forum_detail_date);
        tvMsg = (TextView) findViewById(R.id.tv_forum_detail_msg);

        btnAllPost = (Button) findViewById(R.id.btn_forum_detail_all_post);
        btnAllPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full reply list. fid is read at click time, so it is still null if the
                // detail has not loaded yet.
                Intent intent = new Intent(ForumDetailActivity.this, ForumCommentListActivity.class);
                intent.putExtra("fid", fid);
                intent.putExtra("tid", tid);
                intent.putExtra("title", tvTitle.getText().toString());
                startActivity(intent);
            }
        });

        listview = (MyListView) findViewById(R.id.list_forum_detail);

        etComment = (EditText) findViewById(R.id.et_forum_detail_comment);
        etComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only warns when no username is stored; typing is still allowed. The real login
                // check is repeated in btnComment's handler before anything is sent.
                if (hasFocus) {
                    etComment.setHint("");
                    SharedPreferences preferences = MainActivity.LoginSP;
                    String userid = preferences.getString("username_sp", "");
                    if (userid.trim().equals("")) {
                        Toast.makeText(ForumDetailActivity.this, "请先登录", Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    etComment.setHint("回复");
                }
            }
        });
        btnComment = (Button) findViewById(R.id.btn_forum_detail_comment);
        btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: a blank or whitespace-only reply is refused first, then a
                // missing username. Only then is the keyboard hidden and the spinner shown.
                if (etComment.getText().toString().trim().equals("")) {
                    Toast.makeText(ForumDetailActivity.this, "评论不能为空", Toast.LENGTH_LONG).show();
                } else {
                    SharedPreferences preferences = MainActivity.LoginSP;
                    String userid = preferences.getString("username_sp", "");
                    if (userid == null || userid.trim().equals("")) {
                        Toast.makeText(ForumDetailActivity.this, "请先登录", Toast.LENGTH_LONG).show();
                    } else {
                        // 隐藏键盘
                        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(ForumDetailActivity.this.getCurrentFocus()
                                    .getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                        }

                        dialog = new ProgressDialog(ForumDetailActivity.this);
                        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        dialog.setMessage("正在发表...");
                        dialog.setCancelable(true);
                        dialog.show();
                        // The network work runs off the UI thread. Only the handler touches views,
                        // receiving either the refreshed comment list or a bare failure code.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ret = publishForumComment();
                                // publishForumComment returns "0" for any failure, so every other
                                // reply counts as posted and triggers a refetch of the latest
                                // comment.
                                if (!ret.equals("0")) {
                                    ArrayList<HashMap<String, String>> commentList = getforumCommentList(getforumCommentString());
                                    Message msg = mUIHandler.obtainMessage(FORUM_COMMENT_SUCCESS);
                                    msg.obj = commentList;
                                    msg.sendToTarget();
                                } else {
                                    Message msg = mUIHandler.obtainMessage(FORUM_COMMENT_FAIL);
                                    msg.sendToTarget();
                                }
                            }
                        }).start();
                    }
                }
            }
        });

        ivFace = (ImageView) findViewById(R.id.iv_forum_detail_face);
        // The face extra is dereferenced directly, so callers must supply it. An empty or blank
        // value goes straight to the default avatar.
        String face = intent.getStringExtra("face");
        if (!face.trim().equals("")) {
            // isImgExists returns "" when nothing is cached under the "touxiang" folder. Otherwise
            // it returns a file path that is decoded directly.
            String path = cacheUtil.isImgExists("touxiang", face);
            if (!path.equals("")) {
                ivFace.setImageBitmap(BitmapFactory.decodeFile(path));
            }else {
                // The loader may return a drawable at once or null. When the image arrives later,
                // the callback caches it under "touxiang" and replaces whatever was shown.
                Drawable cachedImage = asyncImageLoader.loadDrawable(face,
                        new AsyncImageLoader.ImageCallback() {
                            public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                                if (imageDrawable != null) {
                                    cacheUtil.saveImage(imageDrawable, imageUrl, "touxiang");
                                    ivFace.setImageDrawable(imageDrawable);
                                }
                            }
                        });
                // Until the download finishes, the default face fills the slot.
                if (cachedImage == null) {
                    ivFace.setImageResource(R.drawable.iv_face_default);
                } else {
                    ivFace.setImageDrawable(cachedImage);
                }
            }
        } else {
            ivFace.setImageResource(R.drawable.iv_face_default);
        }
        btnBack = (Button) findViewById(R.id.btn_forum_detail_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        relative = (RelativeLayout) findViewById(R.id.relative_forum_detail);

        // Detail loading starts only after every view and listener above is bound, because the
        // handler writes into those views.
        loadForumDetail();
    }

    /**
     * Fetches and parses the thread on a worker thread, then posts the map as FORUM_DETAIL_LOADED.
     * An empty map means the request or parse produced nothing.
     */
    private void loadForumDetail() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Short pause before the request starts. An interruption is only logged, and
                    // the fetch still runs.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Parsing here also overwrites the fid and tid fields as a side effect, so later
                // calls use the ids from the server.
                HashMap<String, String> forum = getForumDetailMap(getForumDetailString(tid));
                Message msg = mUIHandler.obtainMessage(FORUM_DETAIL_LOADED);
                msg.obj = forum;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * Created during activity construction on the main thread, so every message is handled on the
     * UI thread. This is the only place the worker results touch views.
     */
    private Handler mUIHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FORUM_DETAIL_LOADED:
                    HashMap<String, String> map = (HashMap<String, String>) msg.obj;
                    // An empty map comes from a non-200 reply, a network exception or an empty
                    // body. The waiting overlay is hidden and comments are not loaded.
                    if (map.isEmpty()) { // 帖子未取到
                        relativeWaiting.setVisibility(View.GONE);
                        Toast.makeText(ForumDetailActivity.this, "加载失败", Toast.LENGTH_LONG).show();
                        break;
                    }
                    tvTitle.setText(map.get("title"));
                    tvDate.setText(map.get("date"));
                    tvWriter.setText(map.get("writer"));
                    // The shown count is the server's count plus the caller's extra. For example,
                    // server "5" and extra "3" display "点击:8". Either value being non-numeric
                    // throws NumberFormatException.
                    tvClick.setText("点击:"
                            + ((Integer.parseInt(map.get("click"))) + Integer.parseInt(click)));
                    // The body is kept in strBody so imageGetter can render it again once a remote
                    // image has been downloaded and cached.
                    strBody = map.get("msg");
                    Spanned t = Html.fromHtml(strBody, imageGetter, null);
                    tvMsg.setText(t);

                    commentCount = Integer.parseInt(map.get("count"));
                    // With no replies the comment area stays hidden. loadComment still runs so the
                    // WHAT_COMMENT_LOAD branch can hide the waiting overlay.
                    if (commentCount == 0) {
                        relative.setVisibility(View.GONE);
                    } else {
                        btnAllPost.setVisibility(View.VISIBLE);
                        btnAllPost.setText("共有" + commentCount + "条回复");
                    }
                    loadComment();
                    break;
                case WHAT_COMMENT_LOAD:
                    // loadComment always sends a list, possibly empty. An empty list keeps the
                    // comment area hidden, and the overlay is hidden in every case.
                    if (msg.obj != null) {
                        commentList = (ArrayList<HashMap<String, String>>) msg.obj;
                        if (commentList != null && commentList.size() != 0) {
                            relative.setVisibility(View.VISIBLE);
                            adapter = new ForumCommentAdapter(ForumDetailActivity.this, commentList,
                                    listview);
                            listview.setAdapter(adapter);
                            // The list sits inside a scrolling page, so its height is recalculated
                            // from its children after each new adapter.
                            ImbeddedListViewUtil.setListViewHeightBasedOnChildren(listview);
                        } else {
                            relative.setVisibility(View.GONE);
                        }
                    }
                    relativeWaiting.setVisibility(View.GONE);
                    break;
                case FORUM_COMMENT_SUCCESS:
                    if (msg.obj != null) {
                        commentList = (ArrayList<HashMap<String, String>>) msg.obj;
                        // The count is bumped locally by one. For example, 4 replies on screen
                        // become "共有5条回复" without another server round trip.
                        commentCount++;
                        relative.setVisibility(View.VISIBLE);
                        btnAllPost.setText("共有" + commentCount + "条回复");
                        etComment.setText("");
                        adapter = new ForumCommentAdapter(ForumDetailActivity.this, commentList,
                                listview);
                        listview.setAdapter(adapter);
                        ImbeddedListViewUtil.setListViewHeightBasedOnChildren(listview);
                        dialog.dismiss();
                        // Scrolls to the newest row. With the single latest comment the server
                        // returns, that is position 0.
                        listview.setSelection(adapter.getCount() - 1);
                        if (etComment.hasFocus()) {
                            etComment.setText("");
                            etComment.clearFocus();
                        }
                        // ret is compared exactly, because publishForumComment does not trim the
                        // body. "-1" gives a plain toast, "-2" a popup for 1 金币 and "-3" one for
                        // 10 小豆. Any other non-"0" reply updates the list silently.
                        if (ret.equals("-1")) {
                            Toast.makeText(ForumDetailActivity.this, "发布成功", Toast.LENGTH_LONG).show();
                        } else if (ret.equals("-2")) {
                            showBonusWindow("发表跟帖成功", "1", "金币");
                        } else if (ret.equals("-3")) {
                            showBonusWindow("发表跟帖成功", "10", "小豆");
                        }
                    }
                    break;
                case FORUM_COMMENT_FAIL:
                    dialog.dismiss();
                    Toast.makeText(ForumDetailActivity.this, "发布失败", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Same pattern as loadForumDetail. It waits 200 ms, fetches the comment text, parses it and
     * posts the list as WHAT_COMMENT_LOAD.
     */
    private void loadComment() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ArrayList<HashMap<String, String>> commentList = getforumCommentList(getforumCommentString());
                Message msg = mUIHandler.obtainMessage(WHAT_COMMENT_LOAD);
                msg.obj = commentList;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * Asks for page 1 with a limit of 1, so at most the latest comment comes back. It returns the
     * trimmed body, or "" on a non-200 status or any IO or protocol exception.
     */
    private String getforumCommentString() {

        String ret = "";
        HttpClient client = new DefaultHttpClient();

        String uri = GetConnParams.getConnUri() + "/forumServlet?key=getLatestComment";

        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("forumid", tid));
            params.add(new BasicNameValuePair("limit", "1"));
            params.add(new BasicNameValuePair("page", "1"));
            HttpPost request = new HttpPost(uri);
            HttpEntity httpEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            request.setEntity(httpEntity);
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                ret = EntityUtils.toString(entity);
                ret = ret.trim();
            }
        } catch (ClientProtocolException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return ret;
    }

    /**
     * Turns the reply text into row maps. Records are separated by "oooooo" and fields by "===".
     * An empty or null input gives an empty list.
     */
    private ArrayList<HashMap<String, String>> getforumCommentList(String str) {
        ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();
        if (str == "" || "".equals(str) || str == null) {
            return ret;
        } else {
            String[] strArray = str.split("oooooo");
            for (int i = 0; i < strArray.length; i++) {
                // The -1 limit keeps a trailing empty field. For example,
                // "7===Ann===D===hi===3===" splits into six parts with s[5] "", so an empty face
                // still counts. Each record needs at least six parts, or indexing past the end
                // throws.
                String[] s = strArray[i].split("===", -1); // 末尾的头像可为空
                HashMap<String, String> map = new HashMap<String, String>();
                // Field 0 of each record is skipped, and fields 1 to 5 fill the map.
                String author = s[1];
                String dateline = s[2];
                String message = s[3];
                String index = s[4];
                String face = s[5];
                map.put("name", author);
                map.put("date", DateUtil.getYMDHM(dateline));
                map.put("content", message);
                map.put("index", index);
                map.put("face", face);
                ret.add(map);
            }
        }
        return ret;
    }

    /**
     * Expects at least eight "===" fields: fid, tid, writer, title, date, HTML body, click and
     * reply count. An empty or null result gives an empty map, which the handler reads as a failed
     * load.
     */
    private HashMap<String, String> getForumDetailMap(String result) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (result == "" || "".equals(result) || result == null) {
            return map;
        } else {
            // Without a limit, split drops trailing empty fields. A reply whose last fields are
            // empty therefore has fewer than eight parts and throws here.
            String[] forumDetailArray = result.split("===");
            // Writing fid and tid here, on the worker thread, is how the rest of the class learns
            // the ids used for posting and for the reply list.
            fid = forumDetailArray[0];
            map.put("fid", fid);
            tid = forumDetailArray[1];
            map.put("tid", tid);
            String author = forumDetailArray[2];
            map.put("writer", author);
            String subject = forumDetailArray[3];
            map.put("title", subject);
            String datatime = forumDetailArray[4];
            map.put("date", (DateUtil.getYMDHM(datatime)));
            String msg = forumDetailArray[5];
            map.put("msg", msg);
            String click = forumDetailArray[6];
            map.put("click", click);
            String count = forumDetailArray[7];
            map.put("count", count);
        }

        return map;
    }

    /**
     * Posts forumid and returns the trimmed body on HTTP 200. It returns "" on any other status or
     * on an IO or protocol exception.
     */
    private String getForumDetailString(String forumid) {
        String ret = "";
        HttpClient client = new DefaultHttpClient();

        String uri = GetConnParams.getConnUri() + "/forumServlet?key=getForumDetail";

        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("forumid", forumid));
            HttpPost request = new HttpPost(uri);
            HttpEntity httpEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            request.setEntity(httpEntity);
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                ret = EntityUtils.toString(entity);
                ret = ret.trim();
            }
        } catch (ClientProtocolException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // Logs the whole raw reply at error level, including an empty one.
        Log.e("ForumDetail", "Detail: " + ret);
        return ret;
    }

    /**
     * Last HTML body set by the handler, read again when a downloaded image needs the text
     * re-rendered.
     */
    String strBody;

    /**
     * 用于HTML正文的图片显示加载
     */
    final Html.ImageGetter imageGetter = new Html.ImageGetter() {
        // Html.fromHtml calls this for each img source. A null return leaves that image as a
        // placeholder box until the text is rendered again.
        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = null;

            // A cached image under "forum" is decoded and tagged with the screen's densityDpi. Its
            // bounds are the bitmap's pixel size, so it is drawn without extra scaling.
            String path = cacheUtil.isImgExists("forum", source);
            if (!path.equals("")) {
                Bitmap b = BitmapFactory.decodeFile(path);
                DisplayMetrics dm = getResources().getDisplayMetrics();
                b.setDensity(dm.densityDpi);
                drawable = new BitmapDrawable(getResources(), b);
                drawable.setBounds(0, 0, b.getWidth(), b.getHeight());
            } else {
                // On a cache miss the download is started. Once it succeeds, the image is cached
                // and the whole body is parsed again, so the next getDrawable call finds the file
                // and returns it.
                drawable = asyncImageLoader.loadDrawable(source, new AsyncImageLoader.ImageCallback() {
                    @Override
                    public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                        if (imageDrawable != null) {
                            cacheUtil.saveImage(imageDrawable, imageUrl, "forum");
                            Spanned t = Html.fromHtml(strBody, imageGetter, null);
                            tvMsg.setText(t);
                        }
                    }
                });
            }
            return drawable;
        }
    };

    /**
     * Posts the reply text with the ids from the login preferences. It returns the raw, untrimmed
     * body, or "0" on failure. In every case it consumes the entity and shuts down the client's
     * connection manager. It reads etComment from the calling thread.
     */
    public String publishForumComment() {
        String ret = "0";
        String uristr = GetConnParams.getConnUri() + "/forumServlet?key=publishForumComment";
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        HttpClient client = new DefaultHttpClient();
        HttpEntity entity = null;
        // Both ids come from the shared login preferences. Missing values are sent as empty
        // strings, and fid is null if the detail reply has not arrived yet.
        SharedPreferences preferences = MainActivity.LoginSP;
        String userid = preferences.getString("user_id_sp", "");
        String username = preferences.getString("username_sp", "");
        params.add(new BasicNameValuePair("fid", fid));
        params.add(new BasicNameValuePair("tid", tid));
        params.add(new BasicNameValuePair("userid", userid));
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("message", etComment.getText().toString()));
        params.add(new BasicNameValuePair("userip", IPUtils.getIP(this)));
        try {
            HttpPost request = new HttpPost(uristr);
            HttpEntity httpEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            request.setEntity(httpEntity);
            HttpResponse response = client.execute(request);

            // ret keeps its initial "0" for non-200 replies and exceptions, so a server reply of
            // exactly "0" cannot be told apart from a failure.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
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
                if (entity != null) {
                    entity.consumeContent();
                }
                // Shutting down the connection manager releases this client's connections. A new
                // client is built on every call.
                client.getConnectionManager().shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Walks the network interfaces in enumeration order and returns the first address that is not
     * loopback and is IPv4. It returns null when none exists or listing the interfaces throws
     * SocketException.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            ;
        }
        return null;
    }

    /**
     * Shows a centered popup built from popup_bonus, with title, amount and unit filled in, for
     * example "发表跟帖成功", "10", "小豆".
     */
    public void showBonusWindow(String title, String num, String type) {
        LinearLayout linear = (LinearLayout) LayoutInflater.from(ForumDetailActivity.this).inflate(
                R.layout.popup_bonus, null);
        TextView tvTitle = (TextView) linear.findViewById(R.id.tv_bonus_title);
        tvTitle.setText(title);
        TextView tvNum = (TextView) linear.findViewById(R.id.tv_bonus_num);
        tvNum.setText(num);
        TextView tvType = (TextView) linear.findViewById(R.id.tv_bonus_type);
        tvType.setText(type);

        PopupWindow popupWindow = new PopupWindow(ForumDetailActivity.this);
        // A background drawable together with outside-touchable and focusable lets a tap outside
        // the popup, or the back key, dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(linear);
        popupWindow.showAtLocation((View) findViewById(R.id.linear_forum_detail), Gravity.CENTER, 0, 0);
    }
}
