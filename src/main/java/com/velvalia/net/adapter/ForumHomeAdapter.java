/*
 * Turns a list of forum post maps into rows: a subject (colored, and highlighted when a search
 * keyword is present), category, author, reply count, a marker icon and the poster's avatar.
 * Avatars come from the "touxiang" disk cache if present, otherwise from AsyncImageLoader. The
 * loader's later callback saves the image and finds its target by searching the ListView for a
 * view tagged with the URL. The tag is what ties a download to a row. A row showing a cached or
 * blank avatar is tagged "xxx" so no pending download can find it, while a row still waiting is
 * tagged with its URL. Keyword highlighting runs last.
 */
package com.velvalia.net.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalia.net.R;
import com.velvalia.net.utils.AsyncImageLoader;
import com.velvalia.net.utils.HighLightUtils;
import com.velvalia.net.utils.ImageCacheUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ForumHomeAdapter extends BaseAdapter {
	
	/**
	 * Static, so all instances inflate with the context of the last adapter built.
	 */
	public static Context context; 
	private TextView tvSubject;
	private TextView tvType;
	private TextView tvAuthor;
	private TextView tvReply;
	private ImageView ivHead;
	private ImageView ivIcon;
	
	ArrayList<HashMap<String, String>> forumList;
	
	private ListView listView;
	
	private AsyncImageLoader asyncImageLoader;
	
	ImageCacheUtil cacheUtil;
	
	public ForumHomeAdapter(Context context,ArrayList<HashMap<String, String>> forumList, ListView listView){
		ForumHomeAdapter.context = context;
		this.forumList = forumList;
		this.listView = listView;
		asyncImageLoader = new AsyncImageLoader();   
		
		cacheUtil = new ImageCacheUtil(context);
	}

	public int getCount() {
		return forumList.size();  
	}

	public Object getItem(int position) {
		// Returns the position rather than the post map; callers read forumList directly.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, String> forum = null;

		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.forum_home_list_item, null);
		}

		forum = forumList.get(position);
		
		tvSubject = (TextView) convertView
				.findViewById(R.id.tv_forum_home_subject); 
		tvSubject.setText(forum.get("subject"));
		
		// A non-blank color is trimmed and parsed; a blank one resets to black so a recycled row
		// does not keep a previous color.
		if(!forum.get("color").trim().equals("")){
			tvSubject.setTextColor(Color.parseColor(forum.get("color").trim()));
		}else{
			tvSubject.setTextColor(Color.parseColor("#000000"));
		}
		
		tvType = (TextView) convertView
				.findViewById(R.id.tv_forum_home_type);
		tvType.setText("【"+forum.get("fname")+"】");
		
		tvAuthor = (TextView) convertView
				.findViewById(R.id.tv_forum_home_author);
		tvAuthor.setText("作者: "+forum.get("author"));
		
		tvReply = (TextView) convertView
				.findViewById(R.id.tv_forum_home_reply);
		tvReply.setText("跟帖: "+forum.get("reply"));
		
		ivIcon = (ImageView) convertView
				.findViewById(R.id.iv_forum_home_icon);
		// "0" hides the icon, and "1" to "3" show the matching drawable.
		if(forum.get("digest").equals("0")){
			ivIcon.setVisibility(View.GONE);
		}else if(forum.get("digest").equals("1")){
			ivIcon.setVisibility(View.VISIBLE);
			ivIcon.setImageResource(R.drawable.iv_forum_icon_1);
		}else if(forum.get("digest").equals("2")){
			ivIcon.setVisibility(View.VISIBLE);
			ivIcon.setImageResource(R.drawable.iv_forum_icon_2);
		}else if(forum.get("digest").equals("3")){
			ivIcon.setVisibility(View.VISIBLE);
			ivIcon.setImageResource(R.drawable.iv_forum_icon_3);
		}
		
		ivHead = (ImageView) convertView
				.findViewById(R.id.iv_forum_home_head);
		
		String imageUrl = forum.get("face");
		if(!imageUrl.trim().equals("")){

			String path =  cacheUtil.isImgExists("touxiang", imageUrl);
			if(!path.equals("")){
				ivHead.setTag("xxx"); // 不再等待别的头像
				ivHead.setImageBitmap(BitmapFactory.decodeFile(path));  
			}else{
				// Tagged before the load starts so the callback's findViewWithTag can locate this
				// view when the image arrives.
				ivHead.setTag(imageUrl);
				Drawable cachedImage = asyncImageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {
					@Override  
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						
						if(null != imageDrawable ){
							cacheUtil.saveImage(imageDrawable,imageUrl,"touxiang");
							
							// Searches the whole list by tag equality. It finds nothing once the
							// row has scrolled off or been re-tagged for another post, and then
							// only the disk cache keeps the image.
							ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {  
								imageViewByTag.setImageDrawable(imageDrawable);  
							}
						}
					} 
				});
				// A null result means the image is still loading; the default face shows until the
				// callback replaces it.
				if(cachedImage == null){
					ivHead.setImageResource(R.drawable.iv_face_default);
				}else{
					ivHead.setImageDrawable(cachedImage);
				}
			}
		}else{
			// The same sentinel as the cached case, so an earlier download for this recycled view
			// is not applied to a row with no avatar.
			ivHead.setTag("xxx");
			ivHead.setImageResource(R.drawable.iv_face_default);
		}

		String subject = forum.get("subject"); 
		String keyword = forum.get("keyword");
		// The "keyword" key may be missing or empty; otherwise the highlighted result replaces the
		// plain subject set earlier.
		if(keyword!=null && !keyword.equals("")){
			tvSubject.setText(HighLightUtils.hightlight(keyword, subject));
		}
		return convertView;
	}
}
