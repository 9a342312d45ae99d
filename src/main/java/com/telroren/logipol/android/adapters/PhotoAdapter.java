/*
 * Shows a list of photos as thumbnails, each decoded from the cached file for its photo id.
 * Tapping a decoded photo stores the whole list in BlockData.listePhotos and opens
 * PhotoViewerActivity with the tapped index in the "position" extra. Photos that fail to decode
 * show a placeholder and do nothing on tap.
 */
package com.telroren.logipol.android.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.activites.PhotoViewerActivity;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.objets.Cache;
import com.telroren.logipol.android.objets.Photo;
import com.telroren.logipol.android.util.ConvertirPhoto;
import com.telroren.logipol.mobile.R;

import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
    private static final String TAG = "LV5_PHOTO_ADAPTER";
    List<Photo> listePhotos;
    Activity activity;

    public PhotoAdapter(Activity activity, List<Photo> listePhotos) {
        this.activity = activity;
        this.listePhotos = listePhotos;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_photos, viewGroup, false);
        PhotoViewHolder pvh = new PhotoViewHolder(v);
        return pvh;
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder photoViewHolder, final int position) {
        // A new Cache is made on every bind and the file is decoded on the calling thread, so each
        // time a row is bound its image is read again.
        Cache cache = new Cache();
        Bitmap bitmap = ConvertirPhoto.getBitmapFromFile(cache.getFile(listePhotos.get(position).getId()));
        if (bitmap != null) {
            photoViewHolder.imageView.setImageBitmap(bitmap);

            photoViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent viewerIntent = new Intent(activity, PhotoViewerActivity.class);
                    // The list travels through the shared BlockData field, not the intent; only
                    // the index goes in the extra, so the two have to be read together.
                    BlockData.listePhotos = listePhotos;
                    viewerIntent.putExtra("position", position);
                    activity.startActivity(viewerIntent);
                }
            });
        } else {
            // A photo whose file cannot be decoded shows the delete icon, and any earlier click
            // listener is cleared here.
            photoViewHolder.imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.delete));
            photoViewHolder.imageView.setOnClickListener(null);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    @Override
    public int getItemCount() {
        return listePhotos.size();
    }

    /**
     * Inner holder that only keeps the single image view of the photo layout.
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        PhotoViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.img_habitation);
        }
    }
}
