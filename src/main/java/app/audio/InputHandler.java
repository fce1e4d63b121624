package app.audio;

/**
 * Turns pointer events into gestures: 20 a tap, 21 to 24 a drag up, right, down or left, 31 to 33
 * a tap on the left soft key, select or the right soft key in the soft-key bar.
 */
public final class InputHandler {
    public static boolean touchEnabled;

    public int areaW;
    public int areaH;
    /** How far a tap may move. */
    public int tapTolerance;
    public int headerH;
    public int footerH;
    /** Width of the soft-key zones. */
    public int zoneW;
    public int zoneH;
    /** How far a drag moves before it counts as one step. */
    public int dragStep;
    /** A drag has used the current press, so its release is no tap. */
    public boolean consumed;

    private int startX;
    private int startY;
    private byte action;

    public final void pressed(int x, int y) {
        startX = x;
        startY = y;
        consumed = false;
        action = 0;
    }

    /** Each dragStep of movement is one drag step; the next step counts from here. */
    public final void dragged(int x, int y) {
        int dx = x - startX;
        int dy = y - startY;
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        int step = dragStep > tapTolerance ? dragStep : tapTolerance + 1;
        action = 0;
        if (ay >= step && ay >= ax) {
            action = (byte) (dy < 0 ? 21 : 23);
        } else if (ax >= step) {
            action = (byte) (dx > 0 ? 22 : 24);
        }
        if (action != 0) {
            consumed = true;
            startX = x;
            startY = y;
        }
    }

    public final void released(int x, int y) {
        int dx = x - startX;
        int dy = y - startY;
        action = 0;
        if (dx > tapTolerance || -dx > tapTolerance || dy > tapTolerance || -dy > tapTolerance) {
            return;
        }
        if (y >= areaH - footerH) {
            if (x < zoneW) {
                action = 31;
            } else if (x >= areaW - zoneW) {
                action = 33;
            } else {
                action = 32;
            }
        } else {
            action = 20;
        }
    }

    /** The gesture of the last event. */
    public final byte getAction() {
        return action;
    }

    /** The key a drag or soft-key gesture stands for, 0 for any other. */
    static int keyOf(byte gesture) {
        switch (gesture) {
        case 21:
            return -1;
        case 22:
            return -4;
        case 23:
            return -2;
        case 24:
            return -3;
        case 31:
            return -6;
        case 32:
            return -5;
        case 33:
            return -7;
        }
        return 0;
    }
}
