package com.velvalia.net.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

//区域编码获取中文名称
public class AreaOpe {
	
	public final static HashMap<String, String> ALL_AREAS = queryArea();
	
	//由区域编码获取区域名称
	public static String GetArea(String areaID){
		String[] areaArray = areaID.split("\\.");
		double areaDouble = Double.valueOf(areaID);
		if(areaArray.length == 1){  //只有一个数值
			// Province codes are multiples of 500; any other whole code is a city inside the
			// province block below it.
			if((areaDouble % 500) == 0){  //省
				return ALL_AREAS.get(areaID);
			}else{   //市
				return GetAreaByShi(areaID);
			}
		}else if(areaArray.length == 2){
			// A town key is the city code, a dot, and a suffix, so the part before the dot names
			// the city and the full key names the town.
			return GetAreaByShi(areaArray[0]) + ALL_AREAS.get(areaID);
		}else{
			return "";
		}
	}
	
	//由市区域编码获取区域名称
	public static String GetAreaByShi(String areaID){
		int areaDouble = Integer.valueOf(areaID);
		int yushu = areaDouble % 500;
		// 1003 % 500 = 3, so this joins the name under "1000" (province) with the name under
		// "1003" (city). The code must be a plain integer or parsing throws.
		return ALL_AREAS.get(String.valueOf(areaDouble-yushu)) + ALL_AREAS.get(String.valueOf(areaDouble));
	}
	
	//获取省份数据
	public static ArrayList<AreaBean> getProvinces(){
		ArrayList<AreaBean> ret = new ArrayList<AreaBean>();
		Iterator<Map.Entry<String, String>> iter = ALL_AREAS.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			String value = entry.getValue();
			if((Double.valueOf(key) % 500) == 0){
				AreaBean bean = new AreaBean(key, value);
				ret.add(bean);
			}
		}
		Collections.sort(ret,new ComparatorByCode());
		return ret;
	}
	
	//获取节点下城市数据
	public static ArrayList<AreaBean> getCits(String code){
		ArrayList<AreaBean> ret = new ArrayList<AreaBean>();
		Iterator<Map.Entry<String, String>> iter = ALL_AREAS.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			String value = entry.getValue();
			
			String[] array = key.split("\\.");
			if(array.length == 1){
				double dKey = Double.valueOf(key);
				double dCode = Double.valueOf(code);
				// Cities of province 1000 are the dotless keys strictly between 1000 and 1500.
				if(dKey > dCode && dKey < (dCode + 500)){
					AreaBean bean = new AreaBean(key, value);
					ret.add(bean);
				}
			}
		}
		Collections.sort(ret,new ComparatorByCode());
		return ret;
	}
	
	//获取市下面的城镇信息
	public static ArrayList<AreaBean> getTowns(String code){
		ArrayList<AreaBean> ret = new ArrayList<AreaBean>();
		Iterator<Map.Entry<String, String>> iter = ALL_AREAS.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			String value = entry.getValue();
			
			String[] array = key.split("\\.");
			if(array.length != 1){
				Double dKey = Double.valueOf(key);
				double dCode = Double.valueOf(code);
				// Towns of city 7003 are dotted keys whose value lies strictly between 7003 and
				// 7004, such as 7003.1.
				if(dKey > dCode && dKey < (dCode + 1)){
					AreaBean bean = new AreaBean(key, value);
					ret.add(bean);
				}
			}
		}
		Collections.sort(ret,new ComparatorByCode());
		return ret;
	}
	
	public static void main(String[] args) {
		new AreaOpe();
		System.out.println(getProvinces());
		System.out.println(getCits("1000"));
		System.out.println(getTowns("7003"));
	}
	
	public static class ComparatorByCode implements Comparator<AreaBean> {
		@Override
		public int compare(AreaBean arg0, AreaBean arg1) {
			String code0 = arg0.getCode();
			String code1 = arg1.getCode();
			// Compares numerically, so "500" sorts before "1000", which string order would
			// reverse.
			return Double.parseDouble(code0) > Double.parseDouble(code1) ? 1 : -1;
		}
	}

	//获取一个城镇名称对应的数据形式
	public static String getAreaCode(String province,String city,String xian){
		ArrayList<AreaBean> areaProvices = new ArrayList<AreaBean>();  //省
		ArrayList<AreaBean> areaCits = new ArrayList<AreaBean>();  //城市
		ArrayList<AreaBean> areaTowns = new ArrayList<AreaBean>();  //城镇
		List<AreaBean> areaProvincesDb = getProvinces();  //省
		// Needs at least one province with at least one city, or get(0) throws.
		List<AreaBean> areaTownsDb = getTowns(getCits(areaProvincesDb.get(0).getCode()).get(0).getCode());  //市下面的区	
		//第一步 获取省编码
		String provinceCode = null;
		String cityCode = null;
		String xianCode = null;
		// There is no break, so if two names match, the later one wins.
		for(int x=0;x<areaProvincesDb.size();x++){
			if(areaProvincesDb.get(x).getName().equals(province)){
				provinceCode = areaProvincesDb.get(x).getCode();
			}
		}
		if(provinceCode == null){
			return null;
		}
		
		//第二步 获取市编码
		ArrayList<AreaBean> cityList = getCits(provinceCode);
		for(int x=0;x<cityList.size();x++){
			if(city.equals(cityList.get(x).getName())){
				cityCode = cityList.get(x).getCode();
			}
		}
		
		// Falls back to the broadest code matched: null without a province, the province without a
		// city, the city without a district.
		if(cityCode == null){
			return provinceCode;
		}
		
		//第三步 获取县、区编码
		List<AreaBean> list = getTowns(cityCode);
		
		for(int x=0;x<list.size();x++){
			if(xian.equals(list.get(x).getName())){
				xianCode = list.get(x).getCode();
			}
		}
		
		if(xianCode == null){
			return cityCode;
		}
		
		return xianCode;
	}
	
	public static class AreaBean{
		String code;
		String name;
		
		public AreaBean() {
			
		}
		
		public AreaBean(String code, String name) {
			this.code = code;
			this.name = name;
		}

		public String getCode() {
			return code;
		}
		public void setCode(String code) {
			this.code = code;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return code + " " + name; 
		}
		
	}
}
