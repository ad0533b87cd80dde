/*
 * Glide transformation that sets the decoded SVG's document height to a fixed value in place,
 * ignoring the requested output width and height, and rewraps the same SVG object.
 */
package ru.peldalor.ui.svg;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.caverock.androidsvg.SVG;

public class SvgTransformation implements Transformation<SVG> {

    @Override
    public Resource<SVG> transform(Resource<SVG> resource, int outWidth, int outHeight) {
        SVG svg = resource.get();
        svg.setDocumentHeight(10);
        return new SimpleResource<>(svg);
    }

    @Override
    public String getId() {
        return null;
    }

}
