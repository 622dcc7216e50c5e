/**
 * One EffectC block: a cell rectangle of a screen and what it
 * marks. flagA marks the start cell of fish 0, flagB area A and flagC area B, the rectangles the
 * fish turn away from.
 */
public final class CellSpec {
    final int x;
    final int y;
    final int width;
    final int height;
    final boolean fishStart;
    final boolean areaA;
    final boolean areaB;

    /**
     * header holds x, y, width and height at indices 0 to 3; each flag maps to one field.
     */
    public CellSpec(final FileHeader header) {
        this.x = header.header[0];
        this.y = header.header[1];
        this.width = header.header[2];
        this.height = header.header[3];
        this.fishStart = header.flagA;
        this.areaA = header.flagB;
        this.areaB = header.flagC;
    }
}
