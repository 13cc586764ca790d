/*
 * Reads connection settings from a properties resource on the classpath and offers two regex
 * helpers that strip characters from strings. getConnUri passes the key uristr to getParaValues,
 * and each lookup loads the resource again from the start.
 */
package com.velvalia.net.utils;

import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Pattern;

public class GetConnParams {
	
	/**
	 * 获取连接uri地址
	 * @return
	 */
	
	public static String getConnUri(){
		String connstr = "";
		
		connstr = GetConnParams.getParaValues("uristr");
		return connstr;
	}
	
	/**
	 * 通过Key读取对应的value值
	 * @return
	 */
	public static String getParaValues(String key){
		String connstr = null;
		try{
			Properties propert = new Properties();
			String filepath = "/com/velvalia/net/uriStr.properties";//文件路径
			
			//得到输入流  
			InputStream filein = GetConnParams.class.getResourceAsStream(filepath); 
			
			// A missing resource makes load throw; the exception is caught and printed, so the
			// method returns null, as it also does for a missing key.
			propert.load(filein);  
			filein.close();
			connstr = propert.getProperty(key);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return connstr;
	}
	
	/**
	 * 转换字符串格式并去除空格
	 * @param str
	 * @return
	 */
	public static String getNewString(String str){
		String regtext = "[^0-9a-zA-Z]";
		Pattern pattern = Pattern.compile(regtext);
		// Keeps only ASCII letters and digits, e.g. "Ab-12 x" becomes "Ab12x".
		String  temptext = pattern.matcher(str).replaceAll("");
		String newtext = temptext.trim();
		return newtext;
	}
	
	/**
	 * 转换字符串格式为int格式
	 * @param str
	 * @return
	 */
	public static String getNewIntId(String str){
		String regtext = "[^0-9]";
		Pattern pattern = Pattern.compile(regtext);
		// Keeps digits only, e.g. "id:42a" gives "42"; input with no digits gives an empty string.
		String  temptext = pattern.matcher(str).replaceAll("");
		String newtext = temptext.trim();
		return newtext;
	}
}
