/*
 * Parses server responses with org.json. parserUserLogin maps the resultContent object to a Member
 * using Gson and returns null on a JSON error. The three State parsers fall back to 1 or "1" on
 * any JSON error, so a malformed response reads the same as a reply whose State is 1.
 */
package com.velvalia.net.utils;

import com.google.gson.Gson;

import java.lang.reflect.Member;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	public static Member parserUserLogin(String result) {
		Member dhhMember=null;
		Gson gson = new Gson();
		JSONObject jo;
		try {
			jo = new JSONObject(result);
			System.out.println(jo.getJSONObject("resultContent").toString());
			// Gson reports its own parse failures with unchecked exceptions rather than
			// JSONException, so those reach the caller.
			dhhMember=gson.fromJson(jo.getJSONObject("resultContent").toString(), Member.class);	        
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		return dhhMember;
	}
	
	public static int parserCheckiphoneUserinfor(String result){
		int state;		
		JSONObject jo;
		try {
			jo = new JSONObject(result);
			state=jo.getInt("State");		        
		} catch (JSONException e) {
			state=1;
			e.printStackTrace();
		}		
		return state;
	}
	
	public static String parserCheckphonemassage(String result){
		String state;		
		JSONObject jo;
		try {
			jo = new JSONObject(result);
			state=jo.getString("State");		        
		} catch (JSONException e) {
			state="1";
			e.printStackTrace();
		}		
		return state;
	}
	
	public static int parserResaveUserinfor(String result){
		int state;		
		JSONObject jo;
		try {
			jo = new JSONObject(result);
			state=jo.getInt("State");		        
		} catch (JSONException e) {
			state=1;
			e.printStackTrace();
		}		
		return state;
	}
}
