/*
 * Caches images as files named after the last segment of their URL, in a webpath subfolder of the
 * app's external files directory when external storage is mounted, or of its internal files
 * directory otherwise. isImgExists returns the cached file's path or an empty string, and
 * saveImage writes a drawable there as JPEG and returns the path. Both methods need the context
 * constructor, because the no-argument constructor leaves context null.
 */
package com.velvalia.net.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCacheUtil  {
	private Context context;
	
	public ImageCacheUtil(){
		
	}
	
    public ImageCacheUtil(Context context){
		this.context=context;
				
	}
    
    // 图片是否存在  
    public String isImgExists(String webpath, String requrl) {   
   	 String imgName=null;
   	 String filename=null,file_uri=null;
        // Only the text after the last slash names the file, so "a/b/pic.jpg" maps to "pic.jpg"
        // and any two URLs ending in the same name share one cache file.
        String filename_part[] = requrl.split("/");	//以/分割URL
     	int arrLength=filename_part.length;
     	filename = filename_part[arrLength-1];	//filename：图片名称
       
       File file_dir ;
        // The mount state is checked on every call, so if it changes between saving and lookup,
        // the two calls use different directories.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){//判断外SD卡是否存在且可用
       	 
        	 file_dir = context.getExternalFilesDir(null);
	         file_uri=file_dir.getAbsolutePath()+"/"+webpath+"/"+filename;	
	         	         
	         File td = new File(file_uri);	      
	         if(td.exists()){										
		  	    	imgName = file_uri;		
		  	 }else{
		  		    imgName = "";       	  		    
		     }
        }else{
        	 file_dir=context.getFilesDir();	//内存私有文件存储目录        	
        	 file_uri=file_dir.getAbsolutePath()+"/"+webpath+"/"+filename;	
        		
        	 File td = new File(file_uri);	      
	         if(td.exists()){								
		  	    	imgName = file_uri;		
		  	 }else{
		  		    imgName = "";  	
		     }
        }
     return imgName;         
	}   
    
    //图片保存
    public String saveImage(Drawable background_left,  String requrl,String webpath){
    	 String filename=null,file_uri=null;
         String filename_part[] = requrl.split("/");	//以/分割URL
      	 int arrLength=filename_part.length;
      	 filename = filename_part[arrLength-1];		//filename：图片名称
        
         File file_dir ;
          if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){//判断外SD卡是否存在且可用
         	 
         	 file_dir = context.getExternalFilesDir(null);
	         file_uri=file_dir.getAbsolutePath()+"/"+webpath+"/";	
	         	         
	         File td = new File(file_uri);	      
	               
	         // mkdirs also creates any missing parent folders before the file is written into the
	         // directory.
	         if(!td.exists()){		
	              td.mkdirs();
	         }  	              
	        
	        // Here the argument order is drawable, URL, webpath, which differs from isImgExists,
	        // where webpath comes first.
	        file_uri=file_uri+filename;	//生成图片保存路径  
	        
	        //图片保存
		    this.drawableTofile(background_left, file_uri);
		    
          }else{
        	 file_dir=context.getFilesDir(); 	//内存私有文件存储目录        	
        	 file_uri=file_dir.getAbsolutePath()+"/"+webpath+"/";
        		 
	         File fqrs = new File(file_uri);		 
	         if(!fqrs.exists()){		
	              fqrs.mkdirs();
		  	 }  	              
	        
	         file_uri=file_uri+filename;	//生成图片保存路径  
	        
        	//图片保存
		  	 this.drawableTofile(background_left, file_uri);
          }
	        return file_uri;
    }
    
    //Drawable生成文件
    public void drawableTofile(Drawable draw,String filePath){
    	File file = new File(filePath);
    	
        // The drawable must be a BitmapDrawable; any other kind makes this cast throw
        // ClassCastException, which is not caught here.
        Bitmap bitmap = ((BitmapDrawable) draw).getBitmap();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //将bitmap封装成字节
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                // 转换为字节数组
        byte[] bitmapdata = baos.toByteArray(); 
        try {
            // Write errors are printed and swallowed, so saveImage still returns the path even
            // when no file was written.
            FileOutputStream fos = new FileOutputStream(file);   
            fos.write(bitmapdata);  
            fos.close();
        } catch (FileNotFoundException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
    }
}
