/**
 * One segment of the player's snake: a cell and the direction (0
 * up, 1 down, 2 right, 3 left).
 */
public final class CursorPos {
    int x;
    int y;
    int dir;

    /**
     * Leaves x, y and dir at 0: the origin, facing up.
     */
    public CursorPos() {
    }

    public CursorPos(final int x, final int y, final int dir) {
        this.x = x;
        this.y = y;
        this.dir = dir;
    }
}
