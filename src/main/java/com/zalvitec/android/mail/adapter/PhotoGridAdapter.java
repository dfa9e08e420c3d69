/*
 * Backs a photo grid in which each cell shows a thumbnail and a checkbox. Binding a cell sizes and
 * hides its image and queues its PhotoGridHolder on loadQueue. A ThumbnailLoaderThread started by
 * the constructor takes holders from that queue and posts the loaded image back. Checkbox changes,
 * from toggleCheck or a holder's click, go to the activity's onPhotoChecked, so the activity must
 * be a PhotoManagerActivity.
 */
package com.zalvitec.android.mail.adapter;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.bizbean.messenger.ImageInfo;
import com.zalvitec.android.config.ServerConfig;
import com.zalvitec.android.messenger.PhotoManagerActivity;
import com.zalvitec.android.messenger.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class PhotoGridAdapter extends BaseAdapter
{
    BaseActivity activity;
    private LinkedBlockingQueue loadQueue;
    private List photos = new ArrayList();
    /**
     * A value of 2 hides every cell's checkbox; any other value, including the default 0, shows
     * it.
     */
    private int mode;

    /**
     * Each adapter starts its own thumbnail loader thread.
     */
    public PhotoGridAdapter(BaseActivity activity, List infos)
    {
        this.activity = activity;
        // The given list is kept by reference, so later changes to it show up through getCount and
        // getImageInfo.
        photos = infos;
        startThumbnailLoader();
    }

    public PhotoGridAdapter(BaseActivity activity, List infos, int mode)
    {
        this(activity, infos);
        this.mode = mode;
    }

    /**
     * The loader creates its Handler on the thread calling this, so that thread needs a Looper;
     * posted thumbnail tasks then run on it.
     */
    private void startThumbnailLoader(){
        loadQueue = new LinkedBlockingQueue();
        ThumbnailLoaderThread loader = new ThumbnailLoaderThread(this, loadQueue);
        loader.start();
    }

    public ImageInfo getImageInfo(int position) {
        return (ImageInfo) photos.get(position);
    }

    public void bindHolder(int position, PhotoGridHolder holder)
    {
        if (holder != null)
        {
            try
            {
                holder.position = position;
                ImageInfo photo = getImageInfo(position);

                holder.checkBox.setChecked(photo.isChecked());
                holder.border.setSelected(photo.isChecked());

                // Without a path, the holder keeps the id, uri and image from its previous
                // binding, and nothing is queued.
                if (getImageInfo(position).getPath() != null)
                {
                    holder.id = getImageInfo(position).getId();
                    holder.uri = getImageInfo(position).getUri();
                    // The image stays hidden until ThumbnailSetTask or ThumbnailFallbackTask makes
                    // it visible.
                    holder.image.setVisibility(View.GONE);
                    holder.image.getLayoutParams().width = ServerConfig.thumbnailSize;
                    holder.image.getLayoutParams().height = ServerConfig.thumbnailSize;
                    ((RelativeLayout.LayoutParams)holder.image.getLayoutParams()).setMargins(0, 0, 0, 0);
                    // The loader thread fills in the thumbnail later
                    if (!loadQueue.contains(holder)) {
                        loadQueue.put(holder);
                    }
                }
                if (mode == 2)
                    holder.checkBox.setVisibility(View.GONE);
                else
                    holder.checkBox.setVisibility(View.VISIBLE);
            }
            catch (Exception e) {
                Log.e("", "", e);
            }
        }
    }

    /**
     * Flips the checkbox and the border's selected state together, then reports the new checked
     * value for position.
     */
    public void toggleCheck(View itemView, int position){
        RelativeLayout imageBorder = (RelativeLayout)
                itemView.findViewById(R.id.grid_border);
        CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.mail_grid_item_checkbox);
        if (checkBox.isChecked())
        {
            checkBox.setChecked(false);
            imageBorder.setSelected(false);
        }
        else
        {
            checkBox.setChecked(true);
            imageBorder.setSelected(true);
        }
        ((PhotoManagerActivity)activity).onPhotoChecked(position, checkBox.isChecked());
    }

    @Override
    public int getCount()
    {
        return photos.size();
    }

    @Override
    public Object getItem(int position)
    {
        return getImageInfo(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        long curTime = System.currentTimeMillis();
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.photo_grip_view_item, parent, false);
        }

        PhotoGridHolder holder = (PhotoGridHolder)convertView.getTag();
        // The holder is made and tagged once per inflated view, with itself as the checkbox
        // listener; later calls reuse it and only rebind it.
        if (holder == null)
        {
            holder = new PhotoGridHolder(this);
            holder.image = (ImageView)convertView.findViewById(R.id.mail_grid_item_image);
            holder.border = (RelativeLayout)convertView.findViewById(R.id.grid_border);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.mail_grid_item_checkbox);
            holder.checkBox.setOnClickListener(holder);
            convertView.setTag(holder);
        }
        bindHolder(position, holder);
        return convertView;
    }
}
