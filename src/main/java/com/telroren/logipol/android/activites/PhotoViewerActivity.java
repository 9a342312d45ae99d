/*
 * Shows every photo in BlockData.listePhotos in a swipeable slider, starting at the index passed
 * in the "position" extra.
 */
package com.telroren.logipol.android.activites;

import android.os.Bundle;

import com.telroren.logipol.android.adapters.SliderAdapter;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.traitement.BaseActivityV5;
import com.telroren.logipol.mobile.R;
import com.smarteist.autoimageslider.SliderView;

/**
 * Full-screen slider over BlockData.listePhotos, opened on the photo given by the "position" extra.
 */
public class PhotoViewerActivity extends BaseActivityV5 {

    private SliderView sliderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);

        sliderView = findViewById(R.id.imageSlider);
        // The adapter receives only the count of BlockData.listePhotos at creation time.
        sliderView.setSliderAdapter(new SliderAdapter(this, BlockData.listePhotos.size()));
        // With no extra, the slider opens on the first photo, at index 0.
        sliderView.setCurrentPagePosition(getIntent().getIntExtra("position", 0));
    }
}
