/*
 * Holds a tile grid of width*height ints, a matching image holder array and an offset array, plus
 * a 30-int state block with the dimensions, both size arguments, their products with the
 * dimensions, and MAX_VALUE sentinels.
 */
package com.CytaVo;

public final class FieldState {
    protected int[] cells;

    protected int[] state;

    protected ImageHolder[] frames;

    protected int[] offsets;

    public FieldState(int width, int height, ImageHolder[] frameIndices, int[] scriptData, int offsetLength, int mapIndex) {
        this.frames = frameIndices;
        this.offsets = scriptData;
        this.cells = new int[width * height];
        // Slots not set here, such as 12 to 25, start at zero by Java array default.
        this.state = new int[30];
        this.state[0] = width;
        this.state[1] = height;
        this.state[2] = offsetLength;
        this.state[3] = mapIndex;
        this.state[4] = 0;
        this.state[5] = 0;
        this.state[6] = 1;
        this.state[7] = 1;
        this.state[8] = width * offsetLength;
        this.state[9] = height * mapIndex;
        this.state[10] = Integer.MAX_VALUE;
        this.state[11] = Integer.MAX_VALUE;
        this.state[26] = 0;
        this.state[27] = 0;
    }
}
