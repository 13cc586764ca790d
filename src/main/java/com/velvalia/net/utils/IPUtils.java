/*
 * Fetches the device's public IP address from a service whose URL is read from the properties key
 * ipstr, running the request synchronously on the calling thread. The body must be JSON with code
 * "0" and the address under data.ip. Any other code, a response other than 200, or any exception
 * is logged and gives an empty string, so callers only need to test for "".
 */
package com.velvalia.net.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class IPUtils {

	
	public static String getIP(Context context) {
		String IP="";
		try {
			
			String address = GetConnParams.getParaValues("ipstr");
			URL url = new URL(address);
			HttpURLConnection httpUrl = (HttpURLConnection) url
					.openConnection();
			httpUrl.setUseCaches(false);
			if (httpUrl.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = httpUrl.getInputStream();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(in));
				StringBuilder retJSON = new StringBuilder();
				String tmpString = "";
				while ((tmpString = bufferedReader.readLine()) != null) {
					// Lines are rejoined with newlines before parsing, and the JSON parser ignores
					// that added whitespace.
					retJSON.append(tmpString + "\n");
				}
				JSONObject jsonObject = new JSONObject(retJSON.toString());
				String code = jsonObject.getString("code");
				if (code.equals("0")) {
					JSONObject data = jsonObject.getJSONObject("data");
					IP= data.getString("ip");
					Log.e("提示", "您的IP地址是：" + IP);
				} else {
					IP="";
					Log.e("提示", "IP接口异常，无法获取IP地址！");
				}
			} else {
				IP="";
				Log.e("提示", "网络连接异常，无法获取IP地址！");
			}
		} catch (Exception e) {
			IP="";
			Log.e("提示", "获取IP地址时出现异常，异常信息是：" + e.toString());
		}
		return IP;
	}

}
