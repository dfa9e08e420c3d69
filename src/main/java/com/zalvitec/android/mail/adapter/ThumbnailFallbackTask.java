package com.zalvitec.android.mail.adapter;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.zalvitec.android.messenger.R;

/**
 * Shows the generic image icon when no thumbnail could be loaded.
 */
class ThumbnailFallbackTask implements Runnable {
    final ThumbnailLoaderThread loader;
    private final PhotoGridHolder holder;

    ThumbnailFallbackTask(ThumbnailLoaderThread loader, PhotoGridHolder holder){
        this.loader = loader;
        this.holder = holder;
    }

    @Override
    public void run()
    {
        // Like ThumbnailSetTask, this recycles the bitmap currently shown, so the drawable must be
        // a BitmapDrawable; a new cell shows none yet.
        BitmapDrawable drawable = (BitmapDrawable)holder.image.getDrawable();
        if (drawable != null)
            drawable.getBitmap().recycle();
        try {
            holder.image.setImageBitmap(BitmapFactory.decodeResource(loader.adapter.activity.getResources(), R.drawable.icon_jpg));
        }catch (Exception ex){

        }
        // Made visible even if decoding the icon failed.
        holder.image.setVisibility(View.VISIBLE);
    }
}
