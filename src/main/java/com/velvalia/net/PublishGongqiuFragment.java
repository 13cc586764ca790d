/*
 * Lets the user pick a product subcategory for a supply/demand post and, after eligibility checks,
 * opens the publish form. onCreateView builds one name-only list per top-level category from
 * ArcTypeUtil and shows the first list in the grid. onCheckedChanged swaps the grid adapter
 * whenever another radio button is checked. onItemClick looks the tapped entry up again from
 * ArcTypeUtil by grid position under the checked button, records the matching top-level id, checks
 * the stored login data and starts PublishGongqiuFormActivity. That lookup relies on each
 * ArcTypeUtil getter returning entries in the same order used to build the grid lists.
 */
package com.velvalia.net;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;

import com.velvalia.net.bean.ArcTypeBean;
import com.velvalia.net.utils.ArcTypeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PublishGongqiuFragment extends Fragment implements RadioGroup.OnCheckedChangeListener,AdapterView.OnItemClickListener{
	private static final String TAG = "PublishFragment";
	private View publishView;
	private GridView gridview;
	/**
	 * Its checked button id is read by both callbacks to decide which category list is shown and
	 * which entry a tap refers to.
	 */
	private RadioGroup rg;
	
	/*当前选中小类所在的大类id*/
	private int bigTypeId = 133;
	
	//各个大类型下的小分类的列表
	private ArrayList<Map<String,Object>> guaguoItems = new ArrayList<Map<String,Object>>();	   //瓜果
	/**
	 * Each list holds one map per subcategory, in getter order, so a grid position is also an
	 * index into the matching ArcTypeUtil list.
	 */
	private ArrayList<Map<String,Object>> shucaiItems = new ArrayList<Map<String,Object>>();    //蔬菜
	private ArrayList<Map<String,Object>> liangyouItems = new ArrayList<Map<String,Object>>();  //粮油
	private ArrayList<Map<String,Object>> chuqinItems = new ArrayList<Map<String,Object>>();    //畜禽
	private ArrayList<Map<String,Object>> qitaItems = new ArrayList<Map<String,Object>>();      //其它
	private ArrayList<Map<String,Object>> nongziItems = new ArrayList<Map<String,Object>>();	   //农资
	private ArrayList<Map<String,Object>> zhongmiaoItems = new ArrayList<Map<String,Object>>();	 //种苗
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		publishView = inflater.inflate(R.layout.publish_gongqiu_before, container, false);
		
		rg = (RadioGroup)publishView.findViewById(R.id.rg_publish_gongqiu);
		rg.setOnCheckedChangeListener(this);
		
		//获取各大类包含的小分类类型
		
		ArcTypeUtil arcTypeUtil = new ArcTypeUtil();
		// Lists are cleared first because onCreateView can run again on the same fragment instance
		// when its view is recreated, and the fields would otherwise keep the old entries and
		// duplicate them.
		guaguoItems.clear();
		for(ArcTypeBean entry : arcTypeUtil.getGuaguos()) {
			// Each cell map carries only the "name" key, which matches the from-array given to
			// every SimpleAdapter in this class.
			HashMap<String,Object> map = new HashMap<String, Object>();
			map.put("name", entry.getName());
			guaguoItems.add(map);
		}
		shucaiItems.clear();
		for(ArcTypeBean entry : arcTypeUtil.getShucais()) {
			HashMap<String,Object> map = new HashMap<String, Object>();
			map.put("name", entry.getName());
			shucaiItems.add(map);
		}
		liangyouItems.clear();
		for(ArcTypeBean entry : arcTypeUtil.getLiangyous()) {
			HashMap<String,Object> map = new HashMap<String, Object>();
			map.put("name", entry.getName());
			liangyouItems.add(map);
		}
		chuqinItems.clear();
		for(ArcTypeBean entry : arcTypeUtil.getChuqins()) {
			HashMap<String,Object> map = new HashMap<String, Object>();
			map.put("name", entry.getName());
			chuqinItems.add(map);
		}
		qitaItems.clear();
		for(ArcTypeBean entry : arcTypeUtil.getQitas()) {
			HashMap<String,Object> map = new HashMap<String, Object>();
			map.put("name", entry.getName());
			qitaItems.add(map);
		}
		
		nongziItems.clear();
		for(ArcTypeBean entry : arcTypeUtil.getNongzi()) {
			HashMap<String,Object> map = new HashMap<String, Object>();
			map.put("name", entry.getName());
			nongziItems.add(map);
		}
		
		zhongmiaoItems.clear();
		for(ArcTypeBean entry : arcTypeUtil.getZhongmiao()) {
			HashMap<String,Object> map = new HashMap<String, Object>();
			map.put("name", entry.getName());
			zhongmiaoItems.add(map);
		}
		/********各大类包含的小分类完成*******/
		
		gridview = (GridView)publishView.findViewById(R.id.gridview_publish_gongqiu);
		// onItemClick resolves taps by the checked radio button, not by the adapter shown, so the
		// initial guaguo list and the initially checked button must agree.
		gridview.setOnItemClickListener(this);
		SimpleAdapter adapter = new SimpleAdapter(getActivity(),guaguoItems,R.layout.gridview_publish_gongqiu_item,
				new String[]{"name"},new int[]{ R.id.tv_publish_gongqiu_name });
		gridview.setAdapter(adapter);
		
		return publishView;
	}


	/**
	 * RadioButton按钮选择事件
	 */
	@Override
	public void onCheckedChanged(RadioGroup arg0, int arg1) {
		SimpleAdapter adapter = null;
		// Each case builds a fresh SimpleAdapter over the prebuilt list for that category; the
		// lists themselves are not rebuilt here.
		switch(rg.getCheckedRadioButtonId()) {
		case R.id.rb_guaguo_publish_gongqiu:
			adapter = new SimpleAdapter(getActivity(), guaguoItems,R.layout.gridview_publish_gongqiu_item,
					new String[]{ "name" }, new int[]{ R.id.tv_publish_gongqiu_name });
			break;
		case R.id.rb_shucai_publish_gongqiu:
			adapter = new SimpleAdapter(getActivity(), shucaiItems,R.layout.gridview_publish_gongqiu_item,
					new String[]{ "name" }, new int[]{ R.id.tv_publish_gongqiu_name });
			break;
		case R.id.rb_liangyou_publish_gongqiu:
			adapter = new SimpleAdapter(getActivity(), liangyouItems,R.layout.gridview_publish_gongqiu_item,
					new String[]{ "name" }, new int[]{ R.id.tv_publish_gongqiu_name });
			break;
		case R.id.rb_chuqin_publish_gongqiu:
			adapter = new SimpleAdapter(getActivity(), chuqinItems,R.layout.gridview_publish_gongqiu_item,
					new String[]{ "name" }, new int[]{ R.id.tv_publish_gongqiu_name });
			break;
		case R.id.rb_nongzi_publish_gongqiu:
			adapter = new SimpleAdapter(getActivity(), nongziItems,R.layout.gridview_publish_gongqiu_item,
					new String[]{ "name" }, new int[]{ R.id.tv_publish_gongqiu_name });
			break;
		case R.id.rb_zhongmiao_publish_gongqiu:
			adapter = new SimpleAdapter(getActivity(), zhongmiaoItems,R.layout.gridview_publish_gongqiu_item,
					new String[]{ "name" }, new int[]{ R.id.tv_publish_gongqiu_name });
			break;
		case R.id.rb_qita_publish_gongqiu:
			adapter = new SimpleAdapter(getActivity(), qitaItems,R.layout.gridview_publish_gongqiu_item,
					new String[]{ "name" }, new int[]{ R.id.tv_publish_gongqiu_name });
			break;
		}
		gridview.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long arg3) {
		ArcTypeBean entry = null;
		// A fresh ArcTypeUtil is queried instead of the grid maps, because the maps hold only
		// names while the subcategory id is also needed.
		ArcTypeUtil arcTypeUtil = new ArcTypeUtil();
		
		// Each case also sets bigTypeId, the top-level id sent to the form; e.g. a tap at position
		// 2 under the shucai button takes the third getShucais() entry and sets 138.
		switch(rg.getCheckedRadioButtonId()) {
		case R.id.rb_guaguo_publish_gongqiu:
				entry = arcTypeUtil.getGuaguos().get(position);
				bigTypeId = 133;
				break;
		case R.id.rb_shucai_publish_gongqiu:
				entry = arcTypeUtil.getShucais().get(position);
				bigTypeId = 138;
				break;
		case R.id.rb_liangyou_publish_gongqiu:
				entry = arcTypeUtil.getLiangyous().get(position);
				bigTypeId = 137;
				break;
		case R.id.rb_chuqin_publish_gongqiu:
				entry = arcTypeUtil.getChuqins().get(position);
				bigTypeId = 134;
				break;
		case R.id.rb_nongzi_publish_gongqiu:
				entry = arcTypeUtil.getNongzi().get(position);
				bigTypeId = 136;
				break;
		case R.id.rb_zhongmiao_publish_gongqiu:
				entry = arcTypeUtil.getZhongmiao().get(position);
				bigTypeId = 135;
				break;
		case R.id.rb_qita_publish_gongqiu:
				entry = arcTypeUtil.getQitas().get(position);
				bigTypeId = 142;
				break;
		}
		
		String typeid = entry.getId();	//小类id
		String typename = entry.getName();	//小类名字
		// Login data comes from the shared preferences held statically by MainActivity; missing
		// keys come back as empty strings.
		SharedPreferences LoginSP = MainActivity.LoginSP;
		String rank = LoginSP.getString("rank", "");		//用户等级
		String spacesta = LoginSP.getString("spacesta", "");  //用户是否违规
		String nativeplace = LoginSP.getString("area_sp", ""); //用户的所在地
		String joinTime = LoginSP.getString("jointime", "");   //加入时间
		// The checks below run in order, and the first one that fails shows a dialog and returns
		// without opening the form.
		if(typename == "" || typename == null || "".equals(typename)) {
			new AlertDialog.Builder(getActivity())
			.setTitle("提示").setMessage("请先选择需要发布的产品！").setPositiveButton("确定", null).show();
			return;
		}
		if(spacesta.equals("-2")) {
			new AlertDialog.Builder(getActivity())
			.setTitle("提示").setMessage("违规会员无法操作！").setPositiveButton("确定", null).show();
			return;
		}
		Date date = new Date();
		// Current time in seconds, the unit joinTime is compared in.
		long now_time = date.getTime()/1000;
		// An empty join time skips both waiting periods.
		if(!joinTime.equals("")) {
			//该地区的用户需注册满一周
			if(nativeplace.equals("7003.004")) {
				// E.g. joinTime 1000000 gives 1604800; any now_time below that is still inside the
				// week and is refused.
				if( (Long.parseLong(joinTime) + 604800) > now_time ) { // 604800为一周，如果当前时间减去用户注册的时间小于一周
					new AlertDialog.Builder(getActivity())
					.setTitle("提示").setMessage("新注册用户一周后才能发布供求信息").setPositiveButton("确定", null).show();
					return;
				}
			} else {
				if( (Long.parseLong(joinTime) + 3600) > now_time ) {   //3600为一个小时，如果当前时间减去用户注册的时间小于一个小时
					new AlertDialog.Builder(getActivity())
					.setTitle("提示").setMessage("新注册用户一小时后才能发布供求信息").setPositiveButton("确定", null).show();
					return;
				}
			} 
		}
		
		// These three area codes are refused outright, and only after the waiting-period check has
		// passed.
		if(nativeplace.equals("4514.009") || nativeplace.equals("14003.003") || nativeplace.equals("7516.004")) { //受限地区
			new AlertDialog.Builder(getActivity())
			.setTitle("提示").setMessage("地区受限，无法发布供求信息.").setPositiveButton("确定", null).show();
			return;
		}
		
		// Rank is parsed only for this area combined with top-level id 138 (the shucai button);
		// e.g. rank "99" is refused and "100" passes.
		if(nativeplace.equals("8004.011") && bigTypeId == 138 && (Integer.parseInt(rank) < 100)) { 
            //该地区发布蔬菜信息时，判断用户的等级
			new AlertDialog.Builder(getActivity())
			.setTitle("提示").setMessage("无法发布信息！失败原因：非VIP用户无法发布蔬菜信息.")
			           .setPositiveButton("确定", null).show();

			return;
		}
		
		// bigTypeId is turned into a string so the form receives all three extras as strings.
		Intent i = new Intent(getActivity(),PublishGongqiuFormActivity.class);
		i.putExtra("big_type_id", String.valueOf(bigTypeId) );
		i.putExtra("small_type_id", typeid);
		i.putExtra("small_type_name", typename);
		startActivity(i);
		
	}
	
	
	
}
