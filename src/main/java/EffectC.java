/*
 * Reads a block table from a resource stream. Four header ints are skipped, then a short gives the
 * entry count. Each entry starts with a type byte: type 0 parses a FileHeader from the same stream
 * into a CellSpec, and any other type stays null.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class EffectC
{
    CellSpec[] blocks;

    public EffectC(int resourceId, Stage stage) throws IOException
    {
        DataInputStream is = Canvas.openStream(resourceId);
        // skip the four header ints
        is.readInt();
        is.readInt();
        is.readInt();
        is.readInt();
        int blockCount = is.readShort();
        blocks = new CellSpec[blockCount];
        for (int i = 0; i < blocks.length; i++)
        {
            int type = is.readUnsignedByte();
            blocks[i] = (type != 0) ? null : new CellSpec(new FileHeader(is));
        }
    }
}
