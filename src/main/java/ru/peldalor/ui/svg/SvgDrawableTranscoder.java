/*
 * A Glide transcoder that records a decoded SVG into a Picture and wraps it in a PictureDrawable
 * for display.
 */
package ru.peldalor.ui.svg;

import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.caverock.androidsvg.SVG;

/**
 * Draws a decoded SVG document into a picture that an ImageView shows.
 */
public class SvgDrawableTranscoder implements ResourceTranscoder<SVG, PictureDrawable> {

    @Override
    public Resource<PictureDrawable> transcode(Resource<SVG> toTranscode) {
        // renderToPicture records at the document's own size. A PictureDrawable needs the software
        // layer that SvgSoftwareLayerSetter sets on the view.
        return new SimpleResource<>(new PictureDrawable(toTranscode.get().renderToPicture()));
    }

    @Override
    public String getId() {
        return "SvgDrawableTranscoder.ru.peldalor.ui.svg";
    }
}
