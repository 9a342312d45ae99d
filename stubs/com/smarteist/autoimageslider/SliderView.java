// Small working replacement for the AutoImageSlider library (com.smarteist:autoimageslider), not served by any registry here: only the members the app calls.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Swipeable pages of a SliderViewAdapter, usable from a layout.
 */
public class SliderView extends ViewPager {

    public SliderView(Context context) {
        super(context);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSliderAdapter(SliderViewAdapter<?> sliderAdapter) {
        setAdapter(sliderAdapter);
    }

    /**
     * Shows page position (0 = first).
     */
    public void setCurrentPagePosition(int position) {
        setCurrentItem(position, false);
    }
}
