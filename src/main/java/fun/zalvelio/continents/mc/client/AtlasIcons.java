/*
 * Icons are drawn from tables of pixel runs rather than from textures. Each icon constant is a row
 * index into RUNS, and draw walks that row three numbers at a time, filling one 1-pixel-high
 * rectangle per run in a single colour. The only link between a constant and its picture is
 * position, so the constants and the rows of RUNS must stay in the same order.
 */
package fun.zalvelio.continents.mc.client;

/**
 * The atlas UI's icons, stored as horizontal pixel runs on a 9x9 grid instead of texture resources.
 */
final class AtlasIcons {
    /**
     * Every run in RUNS keeps x + length and y within 0..9, so each icon fits a 9 by 9 cell drawn
     * from its top-left corner.
     */
    static final int SIZE = 9;

    /**
     * These values are row indices into RUNS, numbered 0..18 in row order. A new icon needs its
     * row appended to RUNS at the same index as its new constant.
     */
    static final int MOVE = 0;
    static final int PENCIL = 1;
    static final int ERASER = 2;
    static final int UNDO = 3;
    static final int TRASH = 4;
    static final int GEAR = 5;
    static final int TARGET = 6;
    static final int PLUS = 7;
    static final int MINUS = 8;
    static final int CHECK = 9;
    static final int LEFT = 10;
    static final int RIGHT = 11;
    static final int CLOSE = 12;
    static final int PIN = 13;
    static final int LAYERS = 14;
    static final int EYE = 15;
    static final int SHARE = 16;
    static final int COPY = 17;
    static final int SUN = 18;

    /** {@code {x, y, length}} triples, each a one-pixel-high horizontal run. */
    private static final int[][] RUNS = {
        /* MOVE   */ {4,0,1, 3,1,3, 4,2,1, 1,3,1, 4,3,1, 7,3,1, 0,4,9, 1,5,1, 4,5,1, 7,5,1, 4,6,1, 3,7,3,
                      4,8,1},
        /* PENCIL */ {7,0,2, 6,1,1, 8,1,1, 5,2,1, 7,2,1, 4,3,1, 6,3,1, 3,4,1, 5,4,1, 2,5,1, 4,5,1, 1,6,2,
                      4,6,1, 1,7,3, 0,8,1},
        /* ERASER */ {4,1,5, 3,2,1, 5,2,4, 2,3,1, 5,3,4, 1,4,1, 4,4,4, 0,5,1, 3,5,4, 1,6,1, 3,6,3, 2,7,3},
        /* UNDO   */ {2,0,1, 1,1,2, 0,2,7, 1,3,2, 7,3,1, 2,4,1, 8,4,1, 8,5,1, 8,6,1, 6,7,2, 4,8,2},
        /* TRASH  */ {3,0,3, 0,1,9, 1,3,7, 1,4,1, 3,4,1, 5,4,1, 7,4,1, 1,5,1, 3,5,1, 5,5,1, 7,5,1,
                      1,6,1, 3,6,1, 5,6,1, 7,6,1, 1,7,1, 3,7,1, 5,7,1, 7,7,1, 2,8,5},
        /* GEAR   */ {3,0,1, 5,0,1, 1,1,7, 1,2,2, 6,2,2, 1,3,1, 7,3,1, 0,4,2, 7,4,2, 1,5,1, 7,5,1,
                      1,6,2, 6,6,2, 1,7,7, 3,8,1, 5,8,1},
        /* TARGET */ {4,0,1, 2,1,5, 1,2,1, 4,2,1, 7,2,1, 1,3,1, 7,3,1, 0,4,3, 4,4,1, 6,4,3, 1,5,1,
                      7,5,1, 1,6,1, 4,6,1, 7,6,1, 2,7,5, 4,8,1},
        /* PLUS   */ {4,1,1, 4,2,1, 4,3,1, 1,4,7, 4,5,1, 4,6,1, 4,7,1},
        /* MINUS  */ {1,4,7},
        /* CHECK  */ {7,1,1, 6,2,2, 0,3,1, 5,3,2, 0,4,2, 4,4,2, 1,5,4, 2,6,2},
        /* LEFT   */ {5,1,2, 4,2,2, 3,3,2, 2,4,2, 3,5,2, 4,6,2, 5,7,2},
        /* RIGHT  */ {2,1,2, 3,2,2, 4,3,2, 5,4,2, 4,5,2, 3,6,2, 2,7,2},
        /* CLOSE  */ {1,1,2, 6,1,2, 2,2,2, 5,2,2, 3,3,3, 3,4,3, 2,5,2, 5,5,2, 1,6,2, 6,6,2},
        /* PIN    */ {2,0,5, 1,1,2, 6,1,2, 1,2,1, 7,2,1, 1,3,1, 7,3,1, 1,4,2, 6,4,2, 2,5,2, 5,5,2,
                      3,6,3, 4,7,1},
        /* LAYERS */ {4,0,1, 2,1,5, 0,2,9, 2,3,5, 0,4,1, 4,4,1, 8,4,1, 1,5,2, 6,5,2, 3,6,3},
        /* EYE    */ {2,1,5, 1,2,1, 7,2,1, 0,3,1, 3,3,3, 8,3,1, 0,4,1, 3,4,3, 8,4,1, 1,5,1, 7,5,1,
                      2,6,5},
        /* SHARE  */ {6,0,2, 5,1,1, 8,1,1, 5,2,1, 8,2,1, 2,3,2, 6,3,2, 1,4,1, 4,4,1, 1,5,1, 4,5,1,
                      2,6,2, 6,6,2, 5,7,1, 8,7,1, 6,8,2},
        /* COPY   */ {3,0,6, 3,1,1, 8,1,1, 0,2,6, 8,2,1, 0,3,1, 5,3,1, 8,3,1, 0,4,1, 5,4,1, 8,4,1,
                      0,5,1, 5,5,4, 0,6,1, 5,6,1, 0,7,6},
        /* SUN    */ {4,0,1, 1,1,1, 7,1,1, 3,2,3, 2,3,5, 0,4,1, 2,4,5, 8,4,1, 2,5,5, 3,6,3, 1,7,1,
                      7,7,1, 4,8,1},
    };

    private AtlasIcons() {}

    /** Fills the icon's runs at {@code (x, y)} in one solid colour. */
    static void draw(AtlasUi ui, int icon, int x, int y, int colour) {
        // An icon value outside 0..18 throws ArrayIndexOutOfBoundsException here, because there is
        // no bounds check.
        int[] r = RUNS[icon];
        for (int i = 0; i < r.length; i += 3) {
            // Each triple becomes one rectangle one pixel high. For example, the MOVE triple 0,4,9
            // fills from (x, y + 4) to (x + 9, y + 5), which is the full-width bar across the
            // middle row.
            ui.fill(x + r[i], y + r[i + 1], x + r[i] + r[i + 2], y + r[i + 1] + 1, colour);
        }
    }
}
