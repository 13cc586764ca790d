/*
 * Formats a timestamp given in seconds as a relative age or a month-day date, and shortens titles
 * to a display width in which OTHER_LETTER characters count as two.
 */
package com.velvalia.net.utils;

import java.text.SimpleDateFormat;

public class OtherUtils {
	 
	//发布时间处理
	public static String getStandardDate(String timeStr) {
	 
	    // timeStr must hold epoch seconds; a non-numeric value makes parseLong throw
	    // NumberFormatException.
	    long t = Long.parseLong(timeStr)*1000;
	 
	    long time = System.currentTimeMillis()/1000-t/1000;
	    
	    String ptime="";
	    SimpleDateFormat sdf=new SimpleDateFormat("MM-dd");
		String date = new String();
		
	    	    
	    // Ages of 0 to 299 seconds give the "刚刚" label, 1 to 23 hours give whole hours (7200 gives
	    // 2), and 5 to 59 minutes give minutes (600 gives 10).
	    if(time<5 * 60 && time >= 0){
	        ptime="刚刚";
	        
	    } else if(time/3600<24 && time/3600>=1){
	        ptime=String.valueOf((int) (time / (3600)))+("小时前");
	    }else if(time/60<60 && time/60>1){
	    	ptime=String.valueOf((int) ((time%3600)/60))+("分钟前");
	    }else if(time<60 && time >10){
	        ptime=String.valueOf((int)time)+("秒前");
	    }else {
		    
		    // Future timestamps and ages of a day or more fall through to MM-dd in the default
		    // time zone.
		    ptime= sdf.format(t);		    
		}
	 
	    return ptime;
	}
	 
	//标题处理
	public static String getSubString(String src,int length){
		String s1 = null;
	    String ititle = src;
	    char[] ct=ititle.toCharArray();
	     
	    int sum = 0;
	    int type;
	    for(int o=0;o< ct.length;o++){
	    	type=Character.getType(ct[o]);
	    	// Character.OTHER_LETTER includes CJK characters. These count as
	    	// width 2, everything else as 1.
	    	if(type==Character.OTHER_LETTER){
	    		sum +=2;
	    	}else{
	    		sum +=1;
	    	}
	     }
	     
	    if(sum>length){
		    char[] tem = new char[length];
		    int d=0;
		    int m=0;
		    int type1 =0;
		    // Copies characters until the width reaches length-1 or more, so the kept text is
		    // never wider than length: with length 5, "abcdefg" keeps "abcd" and "你好世界" keeps "你好"
		    // (width 4).
		    while(m<length-1){
		    	type1=Character.getType(ct[d]);
		    if (type1==Character.OTHER_LETTER) {
		      tem[d] = ct[d];
		      m+=2;
		    }else{
		      tem[d] = ct[d];
		      m+=1;
		    }
		    d++;
		    }
		    // only the d copied characters, not the unused slots
		    s1 = new String(tem, 0, d);
		    src = s1 + "...";
		    return src;
	    }else{
	    	return src;
	    }  	
	    
	}
		
}
