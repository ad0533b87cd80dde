package ru.peldalor.utils.resizer.operations;

/**
 * How an image is fitted into a width and height: AUTOMATIC keeps its proportions and turns the
 * box to the image's orientation.
 */
public enum ResizeMode {
    AUTOMATIC
}
