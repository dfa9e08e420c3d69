/*
 * Holds one bucket row's views and its bound position, which stays -1 until bindView sets it.
 */
package com.zalvitec.android.mail.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class PhotoBucketHolder
{
    final PhotoBucketAdapter adapter;
    ImageView thumbnail;
    TextView titleText;
    TextView countText;
    int position;

    PhotoBucketHolder(PhotoBucketAdapter adapter)
    {
        this.adapter = adapter;
        this.position = -1;
    }
}
