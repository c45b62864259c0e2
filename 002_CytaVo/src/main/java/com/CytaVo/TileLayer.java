/*
 * Grid of columns × rows integer cells drawn from the given tile images and map, with a 30-entry
 * params array holding the grid size, cell size, pixel size and other values.
 */
package com.CytaVo;

public final class TileLayer {
protected int[] cells;
protected int[] params; 	// 30-element
protected ImageSet[] tiles;
protected int[] tileMap;

public TileLayer(final int columns, final int rows, final ImageSet[] tiles, final int[] tileMap, final int cellWidth, final int cellHeight) {
    this.tiles = tiles;
    this.tileMap = tileMap;
    this.cells = new int[columns * rows];
    this.params = new int[30];
    this.params[0] = columns;
    this.params[1] = rows;
    this.params[2] = cellWidth;
    this.params[3] = cellHeight;
    final int[] layout = this.params;
    this.params[5] = 0;
    layout[4] = 0;
    final int[] layout2 = this.params;
    this.params[7] = 1;
    layout2[6] = 1;
    // Full pixel size of the grid, for example 20 columns of 16-pixel cells gives 320.
    this.params[8] = columns * cellWidth;
    this.params[9] = rows * cellHeight;
    this.params[10] = Integer.MAX_VALUE;
    this.params[11] = Integer.MAX_VALUE;
    this.params[26] = 0;
    this.params[27] = 0;
}
}
