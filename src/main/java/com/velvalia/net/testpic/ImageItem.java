/*
 * Serializable record of one image: its id, thumbnail path, full image path and a selection flag.
 */
package com.velvalia.net.testpic;

import java.io.Serializable;

public class ImageItem implements Serializable{  
      public String imageId;
      public String thumbnailPath;
      public String imagePath;
      public boolean isSelected = false;  
}
