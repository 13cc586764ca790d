/*
 * Shows users near a reference point: each row gives a user id, a bracketed type, info text, a
 * straight-line distance in whole metres and an avatar. The reference longitude and latitude are
 * fixed at construction, and GetShortDistance turns each row's coordinates into metres with a
 * flat-surface approximation. Avatars come first from ImageCacheUtil's "touxiang" folder;
 * otherwise AsyncImageLoader fetches them, and its callback saves the image to that folder and
 * finds the target row through the ListView by its URL tag.
 */
package com.velvalia.net.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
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
import com.velvalia.net.utils.ImageCacheUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class UserNearBaseAdapter extends BaseAdapter {
	static double  DEF_PI = 3.14159265359; // PI
    static double  DEF_2PI= 6.28318530712; // 2*PI
    static double  DEF_PI180= 0.01745329252; // PI/180.0
    /**
     * Radius in metres; multiplying it by angles in radians makes every distance come out in
     * metres.
     */
    static double  DEF_R =6370693.5; // radius of earth
    /**
     * Reference point for all rows, in degrees; set only by the five-argument constructor.
     */
    double longitude, latitude;
	private Context context;
	private ArrayList<HashMap<String, String>> listNears;
	private AsyncImageLoader asyncImageLoader;
	private ListView listview;
	ImageCacheUtil cacheUtil;
	
	/**
	 * Leaves every field unset, including the list, loader and cache, so only the five-argument
	 * constructor gives a usable adapter.
	 */
	public UserNearBaseAdapter(){
		
	}
	
	public UserNearBaseAdapter(Context context, ArrayList<HashMap<String, String>> listNears, ListView listview, double longitude, double latitude){
		this.context = context;
		this.listNears = listNears;
		this.listview = listview;
		this.longitude = longitude;
		this.latitude = latitude;
		asyncImageLoader = new AsyncImageLoader();
		cacheUtil = new ImageCacheUtil(context);
	}
	
	@Override
	public int getCount() {
		return this.listNears.size();
	}

	@Override
	public Object getItem(int position) {
		return this.listNears.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.near_item, null);
		HashMap<String, String> map = listNears.get(position);
		
		TextView tvUserid = (TextView)view.findViewById(R.id.tv_near_name);
		tvUserid.setText(map.get("near_userid"));
		
		TextView tvType = (TextView)view.findViewById(R.id.tv_near_type);
		tvType.setText("【"+map.get("near_mtype")+"】");
		
		TextView tvCp = (TextView)view.findViewById(R.id.tv_near_info);
		tvCp.setText(map.get("near_cp"));
		
		// Both coordinate keys must hold numeric text; a missing key or non-numeric value makes
		// parseDouble throw and the row cannot be built.
		double longitude = Double.parseDouble(map.get("near_longitude"));
		double latitude = Double.parseDouble(map.get("near_latitude"));
		System.out.println(longitude+" "+latitude);
		System.out.println(this.longitude+" "+this.latitude);
		
		// The item's point goes first, so the east-west scale uses the item's latitude.
		double distance = GetShortDistance(longitude, latitude, this.longitude, this.latitude);
		
		TextView tvDistance = (TextView)view.findViewById(R.id.tv_near_distance);
		// The cast truncates toward zero, for example 111189.58 becomes 111189.
		tvDistance.setText((int)distance+"米");
		
		ImageView iv = (ImageView)view.findViewById(R.id.iv_near);
		String url = map.get("near_face");
		//检查头像是否存在
		if(!url.trim().equals("")){
			//检查图片是否存在于缓存中
			String path = cacheUtil.isImgExists("touxiang", url);
			// An empty path means the image is not cached yet, so it is fetched.
			if(!path.equals("")){
				iv.setImageBitmap(BitmapFactory.decodeFile(path));
			}else{
				// The view is tagged with its URL before loading so the callback can find it
				// later; if that view is no longer in the list, findViewWithTag returns null and
				// the image is only saved to the cache.
				iv.setTag(url);
				Drawable cachedImage = asyncImageLoader.loadDrawable(url,
						new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								// A null image is neither cached nor shown, so the default face
								// remains.
								if (imageDrawable!=null) {
									//保存图片到缓存
									cacheUtil.saveImage(imageDrawable, imageUrl, "touxiang");
									ImageView imageViewByTag = (ImageView) listview
											.findViewWithTag(imageUrl);
									if (imageViewByTag != null) {
										imageViewByTag
												.setImageDrawable(imageDrawable);
									}
								}
							}
						});
				// A non-null drawable returned straight away is shown now; on null the default
				// face stays until the callback, if it gets an image, replaces it.
				if (cachedImage == null) {
					iv.setImageResource(R.drawable.iv_face_default);  
				} else {
					iv.setImageDrawable(cachedImage);
				}
			}
		}else{
			iv.setTag("xxx");
			iv.setImageResource(R.drawable.iv_face_default);  
		}
		return view;
	}
	
	/**
	 * Approximates the distance in metres between two points given in degrees: the longitude gap
	 * is scaled by the cosine of the first point's latitude, the latitude gap is used directly,
	 * and the two legs are combined by Pythagoras. Example: (1, 0) against (0, 0) gives dew =
	 * 0.01745329252, dx = 6370693.5 × 1 × 0.01745329252 ≈ 111189.6, dy = 0, so about 111190 m.
	 */
	public double GetShortDistance(double lon1, double lat1, double lon2, double lat2)
	{
	    double ew1, ns1, ew2, ns2;
	    double dx, dy, dew;
	    double distance;
	    // 角度转换为弧度
	    ew1 = lon1 * DEF_PI180;
	    ns1 = lat1 * DEF_PI180;
	    ew2 = lon2 * DEF_PI180;
	    // The longitude gap is then folded into the range -PI to PI: for 179 and -179 degrees the
	    // raw gap is 358° in radians, above DEF_PI, so it becomes DEF_2PI minus that, i.e. 2°, the
	    // short way across the 180th meridian.
	    ns2 = lat2 * DEF_PI180;
	    // 经度差
	    dew = ew1 - ew2;
	    // 若跨东经和西经180 度，进行调整
	    if (dew > DEF_PI)
	        dew = DEF_2PI - dew;
	    else if (dew < -DEF_PI)
	        dew = DEF_2PI + dew;
	    dx = DEF_R * Math.cos(ns1) * dew; // 东西方向长度
	    // Only dx depends on which point comes first, through cos(ns1); the sign of dy is lost
	    // when it is squared.
	    dy = DEF_R * (ns1 - ns2); // 南北方向长度
	    // 勾股定理求斜边长
	    distance = Math.sqrt(dx * dx + dy * dy);
	    return distance;
	}
}
