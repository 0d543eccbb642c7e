package mh.knoedelbart.metronomerous.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

public class ImageProvider {

	HashMap<Integer, Bitmap> bitmapMap;
	Resources resources;
	
	/**
	 * Stores Bitmaps using Resource-Id as key.
	 * Avoids loading Bitmap from resources 
	 * and decoding it every time, it's needed.
	 * Simple Cache replacement.
	 * @param resources Resources object to retrieve data from.
	 */
	public ImageProvider(Resources resources){
		bitmapMap = new HashMap<Integer, Bitmap>();
		this.resources = resources;
	}
	
	/**
	 * Each bitmap is decoded on its first request and kept for the provider's lifetime with no
	 * eviction. A null decode result is cached as well.
	 */
	public Bitmap getBitmap(int resId ) {
    	if (!bitmapMap.containsKey(resId)) {
    		// Decodes (Stream->Bitmap) the InputStream returned by the resources
    		bitmapMap.put(resId, BitmapFactory.decodeResource( resources, resId)); 
    	}
    	return bitmapMap.get(resId);
	}
}
