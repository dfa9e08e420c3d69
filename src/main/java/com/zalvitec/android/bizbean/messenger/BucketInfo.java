/*
 * A mutable, serializable summary of one picture folder. The name, the path of its first picture
 * and its picture count are set and read independently; nothing here ties total to the pictures
 * actually present.
 */
package com.zalvitec.android.bizbean.messenger;

import java.io.Serializable;

/**
 * A picture folder (MediaStore bucket): its name, first picture path and picture count.
 */
public class BucketInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String firstImage;
	/**
	 * A plain int with no range check; it is 0 until setTotal is called.
	 */
	private int total;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFirstImage() {
		return firstImage;
	}

	public void setFirstImage(String firstImage) {
		this.firstImage = firstImage;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
