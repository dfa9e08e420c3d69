package com.zalvitec.android.mail.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.zalvitec.android.messenger.service.BitmapCache;

/**
 * Shows a loaded thumbnail on the thread the loader's Handler posts to.
 */
class ThumbnailSetTask implements Runnable {
    final ThumbnailLoaderThread loader;
    private final PhotoGridHolder holder;
    private final Bitmap bitmap;

    ThumbnailSetTask(ThumbnailLoaderThread loader, PhotoGridHolder holder, Bitmap bitmap){
        this.loader = loader;
        this.holder = holder;
        this.bitmap = bitmap;
    }

    @Override
    public void run()
    {
        // The current drawable must be a BitmapDrawable. Its bitmap is recycled before the new one
        // replaces it; a new cell shows none yet.
        BitmapDrawable drawable = (BitmapDrawable)holder.image.getDrawable();
        if (drawable != null)
            drawable.getBitmap().recycle();
        holder.image.setImageBitmap(bitmap);
        BitmapCache.addBitmap(6, bitmap);
        // Reverses the hiding done in bindHolder.
        holder.image.setVisibility(View.VISIBLE);
    }
}
