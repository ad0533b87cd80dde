// Stand-in for melnykov's FloatingActionButton (served only built on the old support library): a
// round button in its normal colour, its pressed colour while pressed and a ripple of the ripple
// colour; attached to a list, it slides away while the list scrolls down and back when it scrolls
// up.
package com.melnykov.fab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class FloatingActionButton extends ImageButton {
    private int colorNormal, colorPressed, colorRipple;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue accent = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        colorNormal = colorPressed = colorRipple = accent.data;
        updateBackground();
    }

    public void setColorNormal(int color) {
        colorNormal = color;
        updateBackground();
    }

    public void setColorPressed(int color) {
        colorPressed = color;
        updateBackground();
    }

    public void setColorRipple(int color) {
        colorRipple = color;
        updateBackground();
    }

    public void attachToRecyclerView(RecyclerView list) {
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy != 0) animate().translationY(dy > 0 ? getHeight() * 2 : 0);
            }
        });
    }

    private void updateBackground() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, oval(colorPressed));
        states.addState(new int[0], oval(colorNormal));
        setBackground(new RippleDrawable(ColorStateList.valueOf(colorRipple), states, null));
    }

    private static ShapeDrawable oval(int color) {
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.getPaint().setColor(color);
        return oval;
    }
}
