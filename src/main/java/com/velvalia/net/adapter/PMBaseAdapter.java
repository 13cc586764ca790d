/*
 * Fills private-message rows from maps with "pm_" keys and reuses recycled rows. Each row is shown
 * from the logged-in user's side. MainActivity.loginedUsername decides whether the contact shown
 * is the recipient or the sender. The user id stored in MainActivity.LoginSP decides whether the
 * new-message icon may show. Faces come from the ImageCacheUtil "face" cache or from
 * AsyncImageLoader, whose callback caches the download and finds the view by its URL tag.
 */
package com.velvalia.net.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalia.net.MainActivity;
import com.velvalia.net.R;
import com.velvalia.net.utils.AsyncImageLoader;
import com.velvalia.net.utils.DateUtil;
import com.velvalia.net.utils.ImageCacheUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 短消息list适配器
 */
public class PMBaseAdapter extends BaseAdapter {
	private Context context;
	private AsyncImageLoader asyncImageLoader;
	ArrayList<HashMap<String, String>> listMsg;
	//listview对象
	private ListView listview;
	//缓存类
	ImageCacheUtil cacheUtil;
	//设置bitmapfactory.options
	BitmapFactory.Options opts;
	
	public PMBaseAdapter() {
	}
	
	public PMBaseAdapter(Context context,
			ArrayList<HashMap<String, String>> listMsg, ListView lv) {
		super();
		this.context = context;
		this.listMsg = listMsg;
		this.listview = lv;
		this.asyncImageLoader = new AsyncImageLoader();
		this.cacheUtil = new ImageCacheUtil(context);
		opts = new BitmapFactory.Options();
		opts.inTempStorage = new byte[102400]; 
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inPurgeable = true;
		// Faces decode at half width and height in two-byte pixels. For example, a 120x120 file
		// becomes 60x60, which is 7,200 bytes.
		opts.inSampleSize=2;  
		opts.inInputShareable = true;
	}

	@Override
	public int getCount() {
		return listMsg.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Because convertView is reused, every field below must be set on every call. Otherwise a
		// recycled row would keep the previous message's text, image, tag or icon visibility.
		View view=convertView;
		if (view==null) {
			view = inflater.inflate(R.layout.list_item_pm, null);
		}
		
		//from类型
		TextView tvFrom = (TextView) view.findViewById(R.id.tv_pm_from);
		//头像
		ImageView ivFace = (ImageView) view.findViewById(R.id.iv_pm_face);
		//用户名
		TextView tvName = (TextView) view.findViewById(R.id.tv_pm_name);
		//消息时间
		TextView tvTime = (TextView) view.findViewById(R.id.tv_pm_time);
		//是否新消息
		ImageView ivNew = (ImageView) view.findViewById(R.id.iv_pm_new);
		//内容摘要
		TextView tvContent = (TextView) view.findViewById(R.id.tv_pm_content);
		
		//消息数据
		HashMap<String, String> msg = listMsg.get(position);
		//来自
		String fromname = msg.get("pm_msgfrom");
		//目标
		String toname = msg.get("pm_msgto");
		
		//头像
		String fromface = msg.get("pm_fromface");
		String toface = msg.get("pm_toface");
		String mface;
		
		String myname = MainActivity.loginedUsername;
		// Messages the user sent get the "发给" label with the recipient's name and face. Received
		// messages get "来自" with the sender's name and face.
		if(fromname.equals(myname)){//来自于我
			//设置类型
			tvFrom.setText("发给");
			//设置联系人名称
			tvName.setText(toname);
			//联系人头像
			mface = toface;
		}
		else{//来自于别人
			//设置类型
			tvFrom.setText("来自");
			//设置联系人名称
			tvName.setText(fromname);
			//联系人头像
			mface = fromface;
		}
		
		//设置时间
		tvTime.setText(DateUtil.getYMDHM(msg.get("pm_dateline")));
		//设置内容
		tvContent.setText(msg.get("pm_message"));
		//设置图片
		if (!mface.trim().equals("")) {//如果有图片
			String imgfile = cacheUtil.isImgExists("face", mface);
			//如果缓存存在
			if (!imgfile.equals("")) {
				// Retagged, so a late download for the face this recycled row showed before no
				// longer finds it.
				ivFace.setTag(mface);
				ivFace.setImageBitmap(BitmapFactory.decodeFile(imgfile, opts));
			}
			else {
				// Tagging before the download lets the callback find this row through
				// findViewWithTag. If the row has since been recycled for another face, the lookup
				// returns null or whichever view now carries that URL.
				ivFace.setTag(mface);
				Drawable cacheImage = asyncImageLoader.loadDrawable(mface, new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						if(imageDrawable != null){
							cacheUtil.saveImage(imageDrawable, imageUrl, "face");
							ImageView imageViewByTag = (ImageView) listview.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					}
				});
				// A null drawable from loadDrawable means the face is still downloading, so the
				// default face shows until the callback replaces it.
				if(cacheImage==null){
					ivFace.setImageResource(R.drawable.iv_face_default);
				}
				else {
					ivFace.setImageDrawable(cacheImage);
				}
			}
		}
		else {//如果没有图片
			// A tag that is not a URL keeps a download started for this recycled row's earlier
			// face from landing here.
			ivFace.setTag("xxx");
			ivFace.setImageResource(R.drawable.iv_face_default);
		}
		
		//如果是新消息，显示图标
		//如果是我自己发送的，则不显示新标志
		String msgfromid = msg.get("pm_msgfromid");
		String myid = MainActivity.LoginSP.getString("user_id_sp", "");
		// The new icon shows only when the sender id differs from "user_id_sp" and pm_new is "1".
		// An unread received message shows it; a message the user sent never does, and the icon is
		// hidden in every other case.
		if (!msgfromid.equals(myid) && msg.get("pm_new").equals("1")) {
			ivNew.setVisibility(View.VISIBLE);
		}
		else {
			ivNew.setVisibility(View.INVISIBLE);
		}
		return view;
	}

}
