/**
 * Mutable x/y position and index, all starting at zero.
 */
public final class Cursor {
    int xPos;
    int yPos;
    int index = 0;

    public Cursor() {
        this.yPos = 0;
        this.xPos = 0;
    }
}
