/*
 * Resizes a bitmap to exactly 420 by 540 pixels by scaling width and height separately through a
 * matrix, so the aspect ratio is not kept.
 */
package com.velvalia.net.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageModify {

	public static Bitmap small(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		float newWidth = 420;
		float newHeight = 540;
		
		if(width>=height){
			 newWidth=420;
			 newHeight=540;			
		}else{
			 newWidth=420;
			 newHeight=540;
		}
		Matrix matrix = new Matrix();
		
		// The targets are floats, so the division is fractional: 840x1080 gives 0.5 and 0.5, while
		// 1000x1000 gives 0.42 and 0.54.
		float scaleWidth =  (newWidth / width);
		float scaleHeight = (newHeight / height);
		
		matrix.postScale(scaleWidth,scaleHeight);

		Bitmap resizeBmp = Bitmap.createBitmap(bitmap,0,0,width,
                                                height,matrix,true);
		return resizeBmp;
	}

}
