import java.io.DataInputStream;
import java.io.IOException;

public final class MapLayer
{
    int width;
    int height;
    Cell[] cells;

    public MapLayer(final int n, final Stage stage, final GroupTable groupTable) throws IOException {
        final DataInputStream openStream = Canvas.openStream(n);
        this.width = openStream.readInt();
        this.height = openStream.readInt();
        final Column[] array = new Column[openStream.readUnsignedByte()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = groupTable.entries[openStream.readUnsignedByte()];
        }
        this.cells = new Cell[this.width * this.height];
        for (int j = 0; j < this.cells.length; ++j) {
            int byte1;
            // A byte of -1 leaves the cell empty. Because readByte is signed, only indexes 0 to
            // 127 are reachable.
            if ((byte1 = openStream.readByte()) != -1) {
                // the byte indexes the concatenation of all columns' cells
                int k = -1;
                int length;
                do {
                    ++k;
                    length = array[k].cells.length;
                } while ((byte1 -= length) >= 0);
                final Cell cell;
                (cell = array[k].cells[byte1 + length]).attach(stage);
                this.cells[j] = cell;
            }
        }
    }
}
