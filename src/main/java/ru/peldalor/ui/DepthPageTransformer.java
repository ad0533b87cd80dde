package ru.peldalor.ui;

import androidx.viewpager.widget.ViewPager;
import android.view.View;

/**
 * Pages off-screen are made GONE as well as transparent, so the visible range must set VISIBLE
 * again.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View view, float position) {

        int pageWidth = view.getWidth();

        if (position <= -1) {
            // [-Infinity,-1]
            // Page is way off-screen to the left.
            view.setAlpha(0);
            view.setVisibility(View.GONE);

        } else if (position <= 0) {
            // (-1,0]
            // Use the default slide transition when moving to the left page
            view.setAlpha(1);
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);
            if(view.getVisibility() != View.VISIBLE){
                view.setVisibility(View.VISIBLE);
            }

        } else if (position <= 1) {
            // (0,1]
            // Fade the page out.
            view.setAlpha(1 - position);
            // Counteract the default slide transition
            view.setTranslationX(pageWidth * -position);
            // Scale the page down (between MIN_SCALE and 1)
            float scaleFactor = MIN_SCALE
                    + (1 - MIN_SCALE) * (1 - Math.abs(position));
            // At position 0.5 the page has alpha 0.5 and scale 0.75 + 0.25 * 0.5 = 0.875, reaching
            // MIN_SCALE at 1.
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
            // At exactly 1 the page is fully transparent and held behind the current one, so it is
            // hidden instead.
            if(position == 1){
                view.setVisibility(View.GONE);
            }else{
                if(view.getVisibility() != View.VISIBLE){
                    view.setVisibility(View.VISIBLE);
                }
            }

        } else {
            // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
            view.setVisibility(View.GONE);
        }

    }

}
