/*
 * Image view whose loader graphic spins a full turn around its centre every 1.5 seconds, repeating
 * forever. show and hide attach or detach that rotation while toggling visibility.
 */
package ru.peldalor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import ru.peldalor.R;

public class PizzaLoader extends ImageView {

    private RotateAnimation animation;

    public PizzaLoader(final Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.loader);
        animation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        // INFINITE repeat plus the linear interpolator keeps the spin at a constant speed with no
        // pause between turns.
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration(1500);

        setAnimation(animation);

    }

    /**
     * Swaps only the image; the rotation already attached keeps running.
     */
    public void setWhiteLoader(){
        setImageResource(R.drawable.loader_white);
    }

    public void show(){
        setAnimation(animation);
        this.setVisibility(View.VISIBLE);
    }

    public void hide(){
        setAnimation(null);
        this.setVisibility(View.GONE);
    }

}
