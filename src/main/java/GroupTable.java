/*
 * Reads a column table from a numbered stream: a count byte, then per column three length bytes, a
 * sprite id and one cell id for each of the first length.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class GroupTable {
    final Column[] entries;

    public GroupTable(final int index, final Stage stage) throws IOException {
        DataInputStream in = Canvas.openStream(index);

        int sz = in.readUnsignedByte();
        this.entries = new Column[sz];
        for (int i = 0; i < sz; i++) {
            final int lengthA = in.readUnsignedByte();
            final int lengthB = in.readUnsignedByte();
            final int lengthC = in.readUnsignedByte();
            int spriteId;
            // An id of -1 means no sprite; otherwise a Sprite is built and not kept.
            if ((spriteId = in.readInt()) != -1) {
                new Sprite(spriteId);
            }
            // Cells whose id is -1 stay null in the array.
            final Cell[] cells = new Cell[lengthA];
            for (int j = 0; j < lengthA; j++) {
                int cellId;
                if ((cellId = in.readInt()) != -1) {
                    cells[j] = new Cell(cellId);
                }
            }
            this.entries[i] = new Column(cells, lengthB, lengthC);
        }
    }
}
