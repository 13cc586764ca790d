/*
 * Holds a bucket name, a list of image items and a separate count field that is not derived from
 * the list here.
 */
package com.velvalia.net.testpic;

import java.util.List;

public class ImageBucket {  
      public int count = 0;  
      public String bucketName;  
      public List<ImageItem> imageList;  
}
