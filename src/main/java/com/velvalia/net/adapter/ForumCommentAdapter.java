/*
 * Turns a list of comment maps into rows that show the floor number, name, date, HTML-rendered
 * content and an avatar. The avatar is taken from the disk cache in folder "touxiang" if present.
 * Otherwise it comes from the drawable AsyncImageLoader returns at once, or from the loader's
 * later callback, which also saves the image into that cache. Each avatar view carries its URL as
 * a tag, and the callback compares against it so that a view recycled for another row does not
 * receive a stale image.
 */
package com.velvalia.net.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalia.net.R;
import com.velvalia.net.utils.AsyncImageLoader;
import com.velvalia.net.utils.ImageCacheUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ForumCommentAdapter extends BaseAdapter {
	
	/**
	 * Static, so all instances share the context of the last adapter built.
	 */
	public static Context context; 
	
	private TextView tvIndex;
	private TextView tvName;
	private TextView tvDate;
	private TextView tvContent;
	private ImageView ivFace;
	
	ArrayList<HashMap<String, String>> commentList;
	
	private ListView listView;
	
	private AsyncImageLoader asyncImageLoader;
	
	ImageCacheUtil cacheUtil;
	
	/**
	 * One loader and one disk cache per adapter, shared by every row it builds.
	 */
	public ForumCommentAdapter(Context context,ArrayList<HashMap<String, String>> commentList, ListView listView){
		ForumCommentAdapter.context = context;
		this.commentList = commentList;
		asyncImageLoader = new AsyncImageLoader();   
		this.listView = listView;
		cacheUtil = new ImageCacheUtil(context);
	}

	public int getCount() {
		//返回评论列表的长度
		return commentList.size();  
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, String> comment = null;
		//装载列表项布局
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.forum_comment_item, null);
		}
		
		comment = commentList.get(position);
	
	    tvIndex = (TextView) convertView
	    		.findViewById(R.id.tv_forum_comment_index);
		tvName = (TextView) convertView
				.findViewById(R.id.tv_forum_comment_name);
		tvDate = (TextView) convertView
				.findViewById(R.id.tv_forum_comment_date);
		tvContent = (TextView) convertView
				.findViewById(R.id.tv_forum_comment_content);
		ivFace = (ImageView) convertView
				.findViewById(R.id.iv_forum_comment_face);
		
		// The index gets a floor suffix, so "3" is shown as "3楼: ".
		tvIndex.setText(comment.get("index")+"楼: ");
		tvName.setText(comment.get("name"));
		tvDate.setText(comment.get("date"));
		// The null image getter and tag handler mean content is rendered as styled text only, with
		// no images loaded.
		tvContent.setText(Html.fromHtml(comment.get("content"),null,null));
		
		String imageUrl = comment.get("face");
		// This row's own view, tagged with its face: a late image lands only if it still shows it.
		final ImageView face = ivFace;
		face.setTag(imageUrl);
		
		// A blank URL goes straight to the default face. isImgExists returning an empty path means
		// there is no cached file.
		if(!imageUrl.trim().equals("")){
			String path =  cacheUtil.isImgExists("touxiang", imageUrl);
			if(!path.equals("")){
				ivFace.setImageBitmap(BitmapFactory.decodeFile(path));  
			}else{
				Drawable cachedImage = asyncImageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {
					@Override  
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						
						// A null drawable saves nothing and leaves the placeholder in place.
						if(null != imageDrawable ){
							cacheUtil.saveImage(imageDrawable,imageUrl,"touxiang");
							if (imageUrl.equals(face.getTag())) face.setImageDrawable(imageDrawable);
						}
					}
				});
				// A null result means the image is not ready yet, so the default face shows until
				// the callback delivers it.
				if(cachedImage == null){
					ivFace.setImageResource(R.drawable.iv_face_default);
				}else{
					ivFace.setImageDrawable(cachedImage);
				}
			}
		}else{
			ivFace.setImageResource(R.drawable.iv_face_default);
		}
		
		return convertView;
	}
}
