package ru.peldalor.utils;

import android.graphics.Bitmap;
import androidx.collection.LruCache;

// LRU cache of images keyed by string
public class TCLruCache extends LruCache<String, Bitmap>{

    /**
     * sizeOf is not overridden, so maxSize counts bitmaps, not bytes.
     */
    public TCLruCache(int maxSize) {
        super(maxSize);
    }

}
