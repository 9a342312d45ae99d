/*
 * Feeds an image slider from the shared BlockData.listePhotos list, the same field PhotoAdapter
 * assigns just before starting its viewer. Each page decodes the cached file for its photo id into
 * a zoomable view, or shows a placeholder when decoding fails.
 */
package com.telroren.logipol.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.objets.Cache;
import com.telroren.logipol.android.util.ConvertirPhoto;
import com.telroren.logipol.android.util.ZoomableImageView;
import com.telroren.logipol.mobile.R;
import com.smarteist.autoimageslider.SliderViewAdapter;

public class SliderAdapter extends SliderViewAdapter<SliderAdapter.SliderAdapterVH> {

    /**
     * Kept only to load the placeholder drawable when a photo cannot be decoded.
     */
    private Context context;

    public SliderAdapter(Context context, int nombrePhoto) {
        this.context = context;
    }

    @Override
    public SliderAdapterVH onCreateViewHolder(ViewGroup parent) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_slider_layout_item, null);
        return new SliderAdapterVH(inflate);
    }

    @Override
    public void onBindViewHolder(SliderAdapterVH viewHolder, final int position) {
        // The page index is used directly on the shared list, so that list must still hold the
        // photos the slider was counted with.
        Bitmap bitmap = ConvertirPhoto.getBitmapFromFile(new Cache().getFile(BlockData.listePhotos.get(position).getId()));
        if (bitmap != null) {
            viewHolder.imageViewBackground.setImageBitmap(bitmap);
        } else {
            viewHolder.imageViewBackground.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.delete));
        }

    }

    @Override
    public int getCount() {
        // The page count comes straight from BlockData.listePhotos, so that field must be assigned
        // before the slider is bound.
        return BlockData.listePhotos.size();
    }

    class SliderAdapterVH extends SliderViewAdapter.ViewHolder {

        View itemView;
        /**
         * Receives each decoded bitmap, or the placeholder when decoding returns null.
         */
        ZoomableImageView imageViewBackground;

        public SliderAdapterVH(View itemView) {
            super(itemView);
            imageViewBackground = itemView.findViewById(R.id.iv_auto_image_slider);
            this.itemView = itemView;
        }
    }

}
