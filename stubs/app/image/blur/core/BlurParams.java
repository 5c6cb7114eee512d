/*
 * Stand-in for the outside blur library's parameter holder (no registry serves it under this name):
 * the size of the bitmap to blur and the blur radius in pixels.
 */
package app.image.blur.core;

public class BlurParams {
    public int width;
    public int height;
    public int radius;
}
