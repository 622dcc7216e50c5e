/**
 * One cell kind of the GroupTable, shared by every map position
 * that uses it. Its id is the cell value the board reads (0 floor, 4 wall, 5 food, 11 passage, 12
 * exit, ...).
 */
public final class Cell {
    final int id;

    public Cell(final int id) {
        this.id = id;
    }

    // A cell needs nothing loaded: its value is its id.
    public void attach(final Stage stage) {
    }

    /**
     * A cell has no state that changes over time, so this does nothing.
     */
    public void update(final Stage stage) {
    }
}
