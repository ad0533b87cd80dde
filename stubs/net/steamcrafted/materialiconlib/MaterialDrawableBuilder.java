// Stand-in for materialiconlib's drawable builder (not served): each icon that the app uses is one
// plain filled shape, drawn on a 24-unit square in the colour given.
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;

public final class MaterialDrawableBuilder {
    public enum IconValue { CLOSE, CREDIT_CARD, FILTER }

    private final Context context;
    private IconValue icon;
    private int color;
    private int size;

    private MaterialDrawableBuilder(Context context) {
        this.context = context;
    }

    public static MaterialDrawableBuilder with(Context context) {
        return new MaterialDrawableBuilder(context);
    }

    public MaterialDrawableBuilder setIcon(IconValue icon) {
        this.icon = icon;
        return this;
    }

    public MaterialDrawableBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    /** The size of an action bar's icons, 24dp. */
    public MaterialDrawableBuilder setToActionbarSize() {
        size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        return this;
    }

    public Drawable build() {
        Path path = new Path();
        switch (icon) {
            case CLOSE: // an X
                path.moveTo(5, 6.4f); path.lineTo(6.4f, 5); path.lineTo(19, 17.6f); path.lineTo(17.6f, 19); path.close();
                path.moveTo(17.6f, 5); path.lineTo(19, 6.4f); path.lineTo(6.4f, 19); path.lineTo(5, 17.6f); path.close();
                break;
            case CREDIT_CARD: // a card with its stripe
                path.setFillType(Path.FillType.EVEN_ODD);
                path.addRect(2, 5, 22, 19, Path.Direction.CW);
                path.addRect(4, 11, 20, 17, Path.Direction.CW);
                break;
            case FILTER: // a funnel
                path.moveTo(3, 4); path.lineTo(21, 4); path.lineTo(14, 12); path.lineTo(14, 20); path.lineTo(10, 18); path.lineTo(10, 12); path.close();
                break;
        }
        ShapeDrawable drawable = new ShapeDrawable(new PathShape(path, 24, 24));
        drawable.getPaint().setColor(color);
        drawable.setIntrinsicWidth(size);
        drawable.setIntrinsicHeight(size);
        return drawable;
    }
}
