/**
 * One GroupTable entry: a run of cells that a MapLayer palette
 * refers to.
 */
public final class Column {
    final Cell[] cells;

    /**
     * b and c are not kept; only the cell run is stored.
     */
    public Column(final Cell[] cells, final int b, final int c) {
        this.cells = cells;
    }
}
