/*
 * Holds one grid cell's views, its bound position and the id and uri of its photo. Equality
 * compares only id, which lets the adapter's load queue skip a second request for the same image.
 */
package com.zalvitec.android.mail.adapter;

import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalvitec.android.messenger.PhotoManagerActivity;
import com.zalvitec.android.messenger.R;

class PhotoGridHolder implements View.OnClickListener {
    public long id;
    public Uri uri;

    RelativeLayout border;
    ImageView image;
    CheckBox checkBox;
    final PhotoGridAdapter adapter;
    int position;

    PhotoGridHolder(PhotoGridAdapter adapter){
        this.adapter = adapter;
        this.position = -1;
    }

    @Override
    public boolean equals(Object o)
    {
        return ((o instanceof PhotoGridHolder)) && (((PhotoGridHolder)o).id == this.id);
    }

    @Override
    public void onClick(View v)
    {
        // When onClick runs, the checkbox has already toggled itself, so the border copies its new
        // state before that state is reported.
        if (v.getId() == R.id.mail_grid_item_checkbox){
            if (checkBox.isChecked())
            {
                border.setSelected(true);
            }
            else
            {
                border.setSelected(false);
            }
            ((PhotoManagerActivity)adapter.activity).onPhotoChecked(this.position, checkBox.isChecked());
        }
    }
}
