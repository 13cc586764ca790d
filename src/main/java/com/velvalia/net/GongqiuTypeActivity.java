/*
 * Shows product categories in a grid, split into seven groups; a radio group chooses which group
 * is shown, and tapping a cell opens GongqiuListActivity for that category. onCreate copies each
 * group from ArcTypeUtil once into its own list of maps keyed "name" and "imgid", so switching
 * groups only swaps the adapter. onCheckedChanged picks the list and the cell layout from the
 * checked button. onItemClick uses the same checked button and the cell position to find the
 * ArcTypeBean again. The zhongmiao group uses a name-only layout in three columns via
 * changeGridView, and every other group uses restoreGridView's four-column look.
 */
package com.velvalia.net;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SimpleAdapter;

import com.velvalia.net.bean.ArcTypeBean;
import com.velvalia.net.utils.ArcTypeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GongqiuTypeActivity extends Activity implements OnCheckedChangeListener,OnItemClickListener{
	
	/**
	 * Each of the seven lists holds one map per ArcTypeBean, in the order ArcTypeUtil returns
	 * them. The bean's name is stored under "name" and its image id under "imgid". onItemClick
	 * looks beans up by grid position, so it relies on this order.
	 */
	private ArrayList<Map<String,Object>> guaguoItems = new ArrayList<Map<String,Object>>();   //瓜果
	private ArrayList<Map<String,Object>> shucaiItems = new ArrayList<Map<String,Object>>();   //蔬菜
	private ArrayList<Map<String,Object>> liangyouItems = new ArrayList<Map<String,Object>>();   //粮油
	private ArrayList<Map<String,Object>> chuqinItems = new ArrayList<Map<String,Object>>();   //畜禽
	private ArrayList<Map<String,Object>> qitaItems = new ArrayList<Map<String,Object>>();   //其他
	private ArrayList<Map<String,Object>> nongziItems = new ArrayList<Map<String,Object>>();   //农资
	private ArrayList<Map<String,Object>> zhongmiaoItems = new ArrayList<Map<String,Object>>();   //种苗
	
	
	private GridView gridview;
	private RadioGroup rg;
	private Button btnBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//设定竖屏界面
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Window features must be requested before setContentView adds content, so this call has
		// to stay ahead of the layout line below.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // hide
		
		setContentView(R.layout.gongqiu_type);
		
		/******************** 实例化各控件 ************************/
		
		rg=(RadioGroup) findViewById(R.id.rg_gongqiu_type);
		rg.setOnCheckedChangeListener(this);
		
		/******************* 装载GridView **********************/
		//将各类数据装载到各自的ArrayList里，数据只加载一次，保证radiobutton的流畅切换
		
		ArcTypeUtil type = new ArcTypeUtil();
		
		guaguoItems.clear();
		// The seven blocks below fill their lists the same way. Each clear empties its list first,
		// so a list never holds a bean twice.
		for (ArcTypeBean typeBean : type.getGuaguos()) {
			 Map<String,Object> item=new HashMap<String, Object>(); 
			 item.put("name", typeBean.getName());   
			 item.put("imgid", typeBean.getImgid());   
			 guaguoItems.add(item); 
		}
		
		shucaiItems.clear();
		for (ArcTypeBean typeBean : type.getShucais()) {
			 Map<String,Object> item=new HashMap<String, Object>(); 
			 item.put("name", typeBean.getName());   
			 item.put("imgid", typeBean.getImgid());   
			 shucaiItems.add(item); 
		}
		
		liangyouItems.clear();
		for (ArcTypeBean typeBean : type.getLiangyous()) {
			 Map<String,Object> item=new HashMap<String, Object>(); 
			 item.put("name", typeBean.getName());   
			 item.put("imgid", typeBean.getImgid());   
			 liangyouItems.add(item); 
		}
		
		chuqinItems.clear();
		for (ArcTypeBean typeBean : type.getChuqins()) {
			 Map<String,Object> item=new HashMap<String, Object>(); 
			 item.put("name", typeBean.getName());   
			 item.put("imgid", typeBean.getImgid());   
			 chuqinItems.add(item); 
		}
		
		qitaItems.clear();
		for (ArcTypeBean typeBean : type.getQitas()) {
			 Map<String,Object> item=new HashMap<String, Object>(); 
			 item.put("name", typeBean.getName());   
			 item.put("imgid", typeBean.getImgid());   
			 qitaItems.add(item); 
		}
		nongziItems.clear();
		for (ArcTypeBean typeBean : type.getNongzi()) {
			 Map<String,Object> item=new HashMap<String, Object>(); 
			 item.put("name", typeBean.getName());   
			 item.put("imgid", typeBean.getImgid());   
			 nongziItems.add(item); 
		}
		zhongmiaoItems.clear();
		for (ArcTypeBean typeBean : type.getZhongmiao()) {
			 Map<String,Object> item=new HashMap<String, Object>(); 
			 item.put("name", typeBean.getName());   
			 item.put("imgid", typeBean.getImgid());   
			 zhongmiaoItems.add(item); 
		}
		
		gridview=(GridView) findViewById(R.id.grid_gongqiu_type);
		gridview.setOnItemClickListener(this);
		//new SimpleAdapter（上下文对象，数据集，布局文件，表项的map的key数组，表项中组件的id数组）
		SimpleAdapter simpleadapter = new SimpleAdapter(this,
		guaguoItems,
		R.layout.gridview_gongqiu_type_item,
		new String[]{"name","imgid"},
		new int []{R.id.tv_gongqiu_type,R.id.iv_gongqiu_type});
		// The guaguo list is shown first. onItemClick resolves taps through the checked radio
		// button, not through this adapter.
		gridview.setAdapter(simpleadapter);
		
		// Called here as well as on each switch, so the first group shown already has the
		// four-column look.
		restoreGridView();
	}

	/**
	 * Builds a fresh SimpleAdapter each time the checked group changes, while the data lists are
	 * reused. The switch reads rg's checked id instead of the checkedId argument. Each case also
	 * sets the grid's columns, background and spacing, because the zhongmiao case changes them and
	 * every other case must put them back.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		SimpleAdapter simpleadapter = null;
		switch(rg.getCheckedRadioButtonId()){
		case R.id.rb_guaguo_gongqiu_type:
			simpleadapter = new SimpleAdapter(this,
					guaguoItems, R.layout.gridview_gongqiu_type_item,
					new String[] { "name", "imgid" },
					new int[] { R.id.tv_gongqiu_type, R.id.iv_gongqiu_type });
			restoreGridView();
			break;
		case R.id.rb_shucai_gongqiu_type:
			simpleadapter = new SimpleAdapter(this,
					shucaiItems, R.layout.gridview_gongqiu_type_item,
					new String[] { "name", "imgid" },
					new int[] { R.id.tv_gongqiu_type, R.id.iv_gongqiu_type });
			restoreGridView();
			break;
		case R.id.rb_liangyou_gongqiu_type:
			simpleadapter = new SimpleAdapter(this,
					liangyouItems, R.layout.gridview_gongqiu_type_item,
					new String[] { "name", "imgid" },
					new int[] { R.id.tv_gongqiu_type, R.id.iv_gongqiu_type });
			restoreGridView();
			break;
		case R.id.rb_chuqin_gongqiu_type:
			simpleadapter = new SimpleAdapter(this,
					chuqinItems, R.layout.gridview_gongqiu_type_item,
					new String[] { "name", "imgid" },
					new int[] { R.id.tv_gongqiu_type, R.id.iv_gongqiu_type });
			restoreGridView();
			break;
		case R.id.rb_nongzi_gongqiu_type:
			simpleadapter = new SimpleAdapter(this,
					nongziItems, R.layout.gridview_gongqiu_type_item,
					new String[] { "name", "imgid" },
					new int[] { R.id.tv_gongqiu_type, R.id.iv_gongqiu_type });
			restoreGridView();
			break;
		//种苗类特殊，使用单独的布局，只显示名称
		case R.id.rb_zhongmiao_gongqiu_type:
			// Only "name" is bound here, so the imgid values in zhongmiaoItems are not shown.
			simpleadapter = new SimpleAdapter(this,
					zhongmiaoItems, R.layout.gridview_gongqiu_type_item_zhongmiao, 
					new String[] { "name"},
					new int[] {R.id.tv_gongqiu_type});
			changeGridView();
			break;
		case R.id.rb_qita_gongqiu_type:
			simpleadapter = new SimpleAdapter(this,
					qitaItems, R.layout.gridview_gongqiu_type_item,
					new String[] { "name", "imgid" },
					new int[] { R.id.tv_gongqiu_type, R.id.iv_gongqiu_type });
			restoreGridView();
			break;
		}
		
		gridview.setAdapter(simpleadapter);
		
	}

	/**
	 * Looks the bean up again from a new ArcTypeUtil, using the tapped position within the group
	 * of the checked button. The position only maps to the right bean if the util returns each
	 * group in the same order as when onCreate filled the lists. The bean's id and name go to
	 * GongqiuListActivity as the "typeid" and "typename" extras.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		ArcTypeBean type = null;
		ArcTypeUtil typeUtil = new ArcTypeUtil();
		
		switch(rg.getCheckedRadioButtonId()){
		case R.id.rb_guaguo_gongqiu_type:
			type = typeUtil.getGuaguos().get(position);
			break;
		case R.id.rb_shucai_gongqiu_type:
			type = typeUtil.getShucais().get(position);
			break;
		case R.id.rb_liangyou_gongqiu_type:
			type = typeUtil.getLiangyous().get(position);
			break;
		case R.id.rb_chuqin_gongqiu_type:
			type = typeUtil.getChuqins().get(position);
			break;
		case R.id.rb_nongzi_gongqiu_type:
			type = typeUtil.getNongzi().get(position);
			break;
		case R.id.rb_zhongmiao_gongqiu_type:
			type = typeUtil.getZhongmiao().get(position);
			break;
		case R.id.rb_qita_gongqiu_type:
			type = typeUtil.getQitas().get(position);
			break;
		}
		
		Intent i = new Intent(this, GongqiuListActivity.class);
		i.putExtra("typeid", type.getId());
		i.putExtra("typename", type.getName());
		startActivity(i);
	}
	
	
	//改变GridView显示形式，用于种苗类（单行显示3项，需要重新布局）
	public void changeGridView() {
		// Three columns with 1-pixel gaps over the gridview_bg colour. restoreGridView gives four
		// columns, 5- and 8-pixel gaps and a white background instead.
		gridview.setNumColumns(3);
		gridview.setBackgroundColor(getResources().getColor(R.color.gridview_bg));
		gridview.setHorizontalSpacing(1);
		gridview.setVerticalSpacing(1);
	}
	
	//恢复GridView原本显示形式（单行显示4张图片）
	public void restoreGridView(){
		gridview.setNumColumns(4);
		gridview.setBackgroundColor(getResources().getColor(R.color.white));
		gridview.setHorizontalSpacing(5);
		gridview.setVerticalSpacing(8);
	}
	
	

}
