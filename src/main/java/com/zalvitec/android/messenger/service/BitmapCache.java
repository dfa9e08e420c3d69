/*
 * Keeps lists of bitmaps grouped by an int id in one static SparseArray shared by all callers.
 * addBitmap grows a group, and clearBitmaps empties it and drops it.
 */
package com.zalvitec.android.messenger.service;

import android.graphics.Bitmap;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class BitmapCache{
	private static SparseArray bitmaps = new SparseArray();

	public static void clearBitmaps(int id){
		List bitmapList = (List)bitmaps.get(id);
		if (bitmapList != null){
			for (Bitmap bitmap : (List<Bitmap>) bitmapList){
			}
			while (bitmapList.size()>0){
				bitmapList.remove(0); //Clear the list
			}
		}
		// Runs even when no list exists for the id; in that case the delete does nothing.
		bitmaps.delete(id); //Delete the (now empty) list
	}	
	
	public static void addBitmap(int id, Bitmap bitmap){
		List bitmapList = (List)bitmaps.get(id);
		// A null bitmap still creates the empty list for the id.
		if (bitmapList==null){
			bitmapList = new ArrayList();
			bitmaps.put(id, bitmapList);
		}
		if (bitmap != null){
			bitmapList.add(bitmap);
		}
	}
}
