/*
 * Lists photo buckets in a list view, where each row shows the bucket's name, its total and a
 * micro thumbnail of its first image. Rows reuse their PhotoBucketHolder through the view tag.
 * bindView fills the holder from the bucket at the row's position.
 */
package com.zalvitec.android.mail.adapter;

import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvitec.android.bizbean.messenger.BucketInfo;
import com.zalvitec.android.messenger.PhotoListActivity;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.service.BitmapCache;
import com.zalvitec.android.utils.messenger.MessengerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoBucketAdapter extends BaseAdapter {
    /**
     * Collections.synchronizedList locks on the list itself, so addBucket's synchronized block
     * uses the same lock as the wrapper's own calls.
     */
    public List buckets = Collections.synchronizedList(new ArrayList());
    private PhotoListActivity activity;

    public PhotoBucketAdapter(PhotoListActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Runs on the caller's thread, so a getView call waits for the MediaStore lookup; any
     * exception leaves the thumbnail view as it was.
     */
    private void loadThumbnail(BucketInfo info, PhotoBucketHolder holder)
    {
        try
        {
            Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), MessengerUtils.getImageId(activity, info.getFirstImage()), MediaStore.Images.Thumbnails.MICRO_KIND, null);
            BitmapCache.addBitmap(7, thumb);
            if (thumb != null)
                holder.thumbnail.setImageBitmap(thumb);
        } catch (Exception e) {
        }
    }

    public BucketInfo getBucket(int position) {
        return (BucketInfo)this.buckets.get(position);
    }

    public void bindView(int position, PhotoBucketHolder holder)
    {
        // A null entry leaves the row's texts and image as they were before.
        BucketInfo info = (BucketInfo)this.buckets.get(position);
        holder.position = position;

        if (info != null)
        {
            holder.titleText.setText(info.getName());
            // Concatenation yields a String, so the CharSequence overload of setText is used
            // rather than one taking a resource id.
            holder.countText.setText("" + info.getTotal());
            loadThumbnail(info, holder);
        }
    }

    public void addBucket(BucketInfo bucket)
    {
        synchronized (buckets)
        {
            buckets.add(bucket);
        }
    }

    @Override
    public int getCount()
    {
        return this.buckets.size();
    }

    @Override
    public Object getItem(int position)
    {
        return getBucket(position);
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.photo_list_item, parent, false);
        }
        PhotoBucketHolder holder = (PhotoBucketHolder)convertView.getTag();
        // A holder is built only for a freshly inflated view; a recycled view already carries its
        // holder in the tag set below.
        if (holder == null)
        {
            holder = new PhotoBucketHolder(this);
            holder.thumbnail = ((ImageView)convertView.findViewById(R.id.image_view));
            holder.titleText = ((TextView)convertView.findViewById(R.id.type_photo_title));
            holder.countText = ((TextView)convertView.findViewById(R.id.number_of_photo));
        }
        bindView(position, holder);
        convertView.setTag(holder);
        return convertView;
    }
}
