/*
 * Background consumer for PhotoGridAdapter's load queue. It takes one holder at a time and asks
 * MediaStore for a mini thumbnail by the holder's id. It then posts either a ThumbnailSetTask or a
 * ThumbnailFallbackTask to its handler.
 */
package com.zalvitec.android.mail.adapter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

class ThumbnailLoaderThread extends Thread {
    final PhotoGridAdapter adapter;
    private LinkedBlockingQueue queue;
    private Handler handler;

    public ThumbnailLoaderThread(PhotoGridAdapter adapter, LinkedBlockingQueue queue) {
        super();
        this.adapter = adapter;
        this.queue = queue;
        // Made without a Looper argument, the Handler binds to the thread running this
        // constructor, and every posted task runs there rather than on this thread.
        this.handler = new Handler();
    }

    // Loads queued thumbnails in the background and posts the result to the UI thread
    @Override
    public void run()
    {
        for (;;) {
            try{
                // take blocks until a holder arrives. The id is read only now, so a holder rebound
                // after it was queued loads its newest photo.
                PhotoGridHolder holder = (PhotoGridHolder) this.queue.take();
                Bitmap thumb = MediaStore.Images.Thumbnails
                        .getThumbnail(adapter.activity.getContentResolver(),
                                holder.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                if (thumb != null) {
                    handler.post(new ThumbnailSetTask(this, holder, thumb));
                } else {
                    handler.post(new ThumbnailFallbackTask(this, holder));
                }
            }catch(InterruptedException e){
                // An interrupt stops the loader.
                return;
            }catch(Exception e){
                // Other errors are logged and the loop goes on.
                Log.e("consumer thread", "", e);
            }
        }
    }
}
