/*
 * Shows a grid of sub-types for one category and hands the chosen sub-type's id back to the
 * activity that started it. onCreate reads the category from the launching intent's "bigTypeId"
 * extra and builds seven lists of id/name/imgid maps from ArcTypeUtil. It then binds only the list
 * that matches the category to the grid. onItemClick runs the same bigTypeId switch to find that
 * list again, reads the "id" at the tapped position, returns it and finishes. Both switches must
 * map each radio id to the same list, or the returned id will come from a list other than the one
 * on screen.
 */
package com.velvalia.net;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.velvalia.net.bean.ArcTypeBean;
import com.velvalia.net.utils.ArcTypeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectBaojiaTypeActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Assigned only inside the category switch in onCreate and then given to the grid.
	 */
	private SimpleAdapter typeAdapter; // 图标数据适配器

	private GridView gridview;
	
	/**
	 * Each list holds one map per ArcTypeBean with the keys "id", "name" and "imgid". The grid
	 * shows only "name", and onItemClick reads back only "id".
	 */
	private ArrayList<Map<String, Object>> guaguoItems = new ArrayList<Map<String, Object>>(); 	// 图标项集合
	private ArrayList<Map<String,Object>> shucaiItems = new ArrayList<Map<String,Object>>();	// 图标项集合
	private ArrayList<Map<String,Object>> liangyouItems = new ArrayList<Map<String,Object>>();	// 图标项集合
	private ArrayList<Map<String,Object>> chuqinItems = new ArrayList<Map<String,Object>>();	// 图标项集合
	private ArrayList<Map<String,Object>> qitaItems = new ArrayList<Map<String,Object>>();    // 图标项集合
	private ArrayList<Map<String,Object>> nongziItems = new ArrayList<Map<String,Object>>();    // 图标项集合
	private ArrayList<Map<String,Object>> zhongmiaoItems = new ArrayList<Map<String,Object>>();    // 图标项集合
	
	/**
	 * The id of a category radio button, passed in by the caller. It stays fixed for the
	 * activity's life, which is what keeps grid positions and list indexes in step between
	 * onCreate and onItemClick.
	 */
	int bigTypeId;

	@Override

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView adds content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.activity_select_baojia_type);
		
		// -1 is used when the extra is absent and matches none of the case labels below.
		bigTypeId = this.getIntent().getIntExtra("bigTypeId", -1);

		ArcTypeUtil atu = new ArcTypeUtil();
		
		// Clearing first means the list holds exactly the beans from this ArcTypeUtil call, in the
		// order they are returned.
		guaguoItems.clear();
		for (ArcTypeBean atB : atu.getGuaguos()) {
			// 构建一个项
			HashMap<String, Object> item = new HashMap<String, Object>();

			// "id" is the value returned to the caller, "name" is shown in the cell, and "imgid"
			// is stored but not bound by the adapter below.
			item.put("id", atB.getId());
			item.put("name", atB.getName());
			item.put("imgid", atB.getImgid());

			// 添加到内存矩阵中
			guaguoItems.add(item);
		}
		
		shucaiItems.clear();
		for (ArcTypeBean atB : atu.getShucais()) {
			// 构建一个项
			HashMap<String, Object> item = new HashMap<String, Object>();

			item.put("id", atB.getId());
			item.put("name", atB.getName());
			item.put("imgid", atB.getImgid());

			// 添加到内存矩阵中
			shucaiItems.add(item);
		}

		liangyouItems.clear();
		for (ArcTypeBean atB : atu.getLiangyous()) {
			// 构建一个项
			HashMap<String, Object> item = new HashMap<String, Object>();

			item.put("id", atB.getId());
			item.put("name", atB.getName());
			item.put("imgid", atB.getImgid());

			// 添加到内存矩阵中
			liangyouItems.add(item);
		}

		chuqinItems.clear();
		for (ArcTypeBean atB : atu.getChuqins()) {
			// 构建一个项
			HashMap<String, Object> item = new HashMap<String, Object>();

			item.put("id", atB.getId());
			item.put("name", atB.getName());
			item.put("imgid", atB.getImgid());

			// 添加到内存矩阵中
			chuqinItems.add(item);
		}

		qitaItems.clear();
		for (ArcTypeBean atB : atu.getQitas()) {
			// 构建一个项
			HashMap<String, Object> item = new HashMap<String, Object>();

			item.put("id", atB.getId());
			item.put("name", atB.getName());
			item.put("imgid", atB.getImgid());

			// 添加到内存矩阵中
			qitaItems.add(item);
		}
		
		nongziItems.clear();
		for (ArcTypeBean atB : atu.getNongzi()) {
			// 构建一个项
			HashMap<String, Object> item = new HashMap<String, Object>();

			item.put("id", atB.getId());
			item.put("name", atB.getName());
			item.put("imgid", atB.getImgid());

			// 添加到内存矩阵中
			nongziItems.add(item);
		}

		zhongmiaoItems.clear();
		for (ArcTypeBean atB : atu.getZhongmiao()) {
			// 构建一个项
			HashMap<String, Object> item = new HashMap<String, Object>();

			item.put("id", atB.getId());
			item.put("name", atB.getName());
			item.put("imgid", atB.getImgid());

			// 添加到内存矩阵中
			zhongmiaoItems.add(item);
		}
		
		// Each case binds the cell's single text view to the "name" of one list. The names do not
		// all line up: rb_baojia_list_zhongzi shows zhongmiaoItems, and rb_baojia_list_nongfu
		// shows qitaItems.
		switch(bigTypeId){
			case R.id.rb_baojia_list_guaguo:
				typeAdapter = new SimpleAdapter(this, guaguoItems,
						R.layout.baojia_list_gridview, new String[] { "name" },
						new int[] { R.id.tv_baojia_list_gridview });
				break;
			case R.id.rb_baojia_list_shucai:
				typeAdapter = new SimpleAdapter(this, shucaiItems,
						R.layout.baojia_list_gridview, new String[] { "name" },
						new int[] { R.id.tv_baojia_list_gridview });
				break;
			case R.id.rb_baojia_list_liangyou:
				typeAdapter = new SimpleAdapter(this, liangyouItems,
						R.layout.baojia_list_gridview, new String[] { "name" },
						new int[] { R.id.tv_baojia_list_gridview });
				break;
			case R.id.rb_baojia_list_chuqin:
				typeAdapter = new SimpleAdapter(this, chuqinItems,
						R.layout.baojia_list_gridview, new String[] { "name" },
						new int[] { R.id.tv_baojia_list_gridview });
				break;
			case R.id.rb_baojia_list_nongzi:
				typeAdapter = new SimpleAdapter(this, nongziItems,
						R.layout.baojia_list_gridview, new String[] { "name" },
						new int[] { R.id.tv_baojia_list_gridview });
				break;
			case R.id.rb_baojia_list_zhongzi:
				typeAdapter = new SimpleAdapter(this, zhongmiaoItems,
						R.layout.baojia_list_gridview, new String[] { "name" },
						new int[] { R.id.tv_baojia_list_gridview });
				break;
			case R.id.rb_baojia_list_nongfu:
				typeAdapter = new SimpleAdapter(this, qitaItems,
						R.layout.baojia_list_gridview, new String[] { "name" },
						new int[] { R.id.tv_baojia_list_gridview });
				break;
			default:
				break;
		}
		
		gridview = (GridView)findViewById(R.id.gridview_select_baojia_list);
		gridview.setAdapter(typeAdapter);
		
		// The activity itself handles taps, so it can reach the category lists and bigTypeId.
		gridview.setOnItemClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Stays empty when bigTypeId matches no case.
		String ret = "";
		
		// Uses the same category-to-list mapping as onCreate, so position indexes the list that is
		// on screen. Example: tapping the third cell while the shucai category is shown returns
		// shucaiItems.get(2)'s "id" as a string.
		switch(bigTypeId){
			case R.id.rb_baojia_list_guaguo:
				ret = guaguoItems.get(position).get("id").toString();
				break;
			case R.id.rb_baojia_list_shucai:
				ret = shucaiItems.get(position).get("id").toString();
				break;
			case R.id.rb_baojia_list_liangyou:
				ret = liangyouItems.get(position).get("id").toString();
				break;
			case R.id.rb_baojia_list_chuqin:
				ret = chuqinItems.get(position).get("id").toString();
				break;
			case R.id.rb_baojia_list_nongzi:
				ret = nongziItems.get(position).get("id").toString();
				break;
			case R.id.rb_baojia_list_zhongzi:
				ret = zhongmiaoItems.get(position).get("id").toString();
				break;
			case R.id.rb_baojia_list_nongfu:
				ret = qitaItems.get(position).get("id").toString();
				break;
			default:
				break;
		}
		
		// The id travels back as a String under "typeIds" with RESULT_OK. finish() closes the
		// picker after a single tap.
		Intent intent = new Intent();
		intent.putExtra("typeIds", ret);
		this.setResult(RESULT_OK, intent);
		this.finish();
	}

}
