/*
 * Reads a width-by-height grid of cells from a stream. A palette of columns is chosen from
 * groupTable, and then one byte per cell indexes all palette cells concatenated. A byte of -1
 * leaves the cell null, and each chosen cell is attached to stage.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class MapLayer
{
    int width;
    int height;
    Cell[] cells;

    public MapLayer(final int id, final Stage stage, final GroupTable groupTable) throws IOException {
        final DataInputStream in = Canvas.openStream(id);
        this.width = in.readInt();
        this.height = in.readInt();
        final Column[] palette = new Column[in.readUnsignedByte()];
        for (int i = 0; i < palette.length; ++i) {
            palette[i] = groupTable.entries[in.readUnsignedByte()];
        }
        this.cells = new Cell[this.width * this.height];
        for (int j = 0; j < this.cells.length; ++j) {
            int index;
            if ((index = in.readByte()) != -1) {
                // the byte indexes the concatenation of all columns' cells
                int k = -1;
                int length;
                // With column lengths 3 and 4, byte 5 passes column 0 (5-3=2) and stops in column
                // 1 (2-4=-2), selecting cells[-2+4=2].
                do {
                    ++k;
                    length = palette[k].cells.length;
                } while ((index -= length) >= 0);
                final Cell cell;
                (cell = palette[k].cells[index + length]).attach(stage);
                this.cells[j] = cell;
            }
        }
    }
}
