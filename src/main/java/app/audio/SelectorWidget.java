package app.audio;

import javax.microedition.lcdui.Image;

/**
 * The cell selector of the settings submenus (MainCanvas states 14 and 16): a cursor over a grid
 * image one cell tall. MainCanvas draws it and moves the cursor with the arrow keys inside the
 * image; touch moves it here. The cursor's place relative to the image is the preset cell of the
 * layout (Game.selCellXA/YA vertical large, B vertical small, C horizontal large, D horizontal
 * small); stop() keeps it, and SaveStore stores it with the other settings.
 */
final class SelectorWidget {
    int cursorX, cursorY, originX, originY, cellSize;
    Image image;
    boolean vertical, large;
    /** The cursor relative to the origin. */
    private int cellX, cellY;

    /**
     * Loads the grid for the layout (mth.sga of ConfigStore.sizeA cells when large, else mth.sgb
     * of sizeB cells), centres it as MainCanvas.sizeChanged does and puts the cursor on the
     * layout's preset cell.
     */
    final void start(boolean vertical, boolean large) {
        this.vertical = vertical;
        this.large = large;
        cellSize = large ? ConfigStore.sizeA : ConfigStore.sizeB;
        image = Game.app.imageUtil.loadImage(Game.themePath + (Game.deviceType == 2 ? "mth.b/" : "mth.s/")
                + (large ? "mth.sga" : "mth.sgb"));
        originX = (Game.screenHeight - image.getWidth()) / 2;
        originY = LayoutMetrics.topMargin + cellSize / 2;
        if (vertical) {
            cellX = large ? Game.selCellXA : Game.selCellXB;
            cellY = large ? Game.selCellYA : Game.selCellYB;
        } else {
            cellX = large ? Game.selCellXC : Game.selCellXD;
            cellY = large ? Game.selCellYC : Game.selCellYD;
        }
        cursorX = originX + cellX;
        cursorY = originY + cellY;
    }

    /** Keeps the cursor's place as the layout's preset cell. */
    final void stop() {
        if (vertical) {
            if (large) {
                Game.selCellXA = cellX;
                Game.selCellYA = cellY;
            } else {
                Game.selCellXB = cellX;
                Game.selCellYB = cellY;
            }
        } else if (large) {
            Game.selCellXC = cellX;
            Game.selCellYC = cellY;
        } else {
            Game.selCellXD = cellX;
            Game.selCellYD = cellY;
        }
    }

    /** Takes the cursor's place relative to the origin after it moved. */
    final void updateCursor() {
        cellX = cursorX - originX;
        cellY = cursorY - originY;
    }

    /**
     * Moves the cursor to a touched point of the image, within the bounds the keys keep (up to 4
     * pixels short of the right edge); true when it moved.
     */
    final boolean handlePointer(int x, int y) {
        int right = originX + image.getWidth();
        if (x < originX || x >= right || y < originY || y >= originY + cellSize) {
            return false;
        }
        if (x > right - 4) {
            x = right - 4;
        }
        if (x == cursorX && y == cursorY) {
            return false;
        }
        cursorX = x;
        cursorY = y;
        updateCursor();
        return true;
    }
}
