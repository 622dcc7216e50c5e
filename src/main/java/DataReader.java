/*
 * Reads big-endian values from a byte array through the read cursor pos, while writes append at
 * count and grow the array as needed. Bytes written after construction can therefore be read back
 * in the same order by the same instance. Reads stop at count, not at the array's capacity, and
 * toByteArray copies only those count bytes.
 */
import java.io.EOFException;

/**
 * Big-endian reader and writer over a byte array. Every read throws EOFException past the end;
 * length and the writes throw nothing.
 */
public final class DataReader
{
    private byte[] data;
    private int count;
    private int pos;

    public DataReader(byte[] data)
    {
        this.data = data;
        this.count = data.length;
    }

    public static DataReader create()
    {
        return new DataReader(new byte[0]);
    }

    /** The whole byte length, whatever has been read. */
    public int length()
    {
        return count;
    }

    public byte[] toByteArray()
    {
        byte[] copy = new byte[count];
        System.arraycopy(data, 0, copy, 0, count);
        return copy;
    }

    /**
     * Returns the byte sign-extended, so callers mask with 0xFF where they need it unsigned.
     */
    private int next() throws EOFException
    {
        if (pos >= count)
        {
            throw new EOFException();
        }
        return data[pos++];
    }

    public byte readByte() throws EOFException
    {
        return (byte) next();
    }

    public int readUnsignedByte() throws EOFException
    {
        return next() & 0xFF;
    }

    public boolean readBoolean() throws EOFException
    {
        return next() != 0;
    }

    public int readShort() throws EOFException
    {
        // Java evaluates the left operand first, so the high byte is read first. For example,
        // bytes 0xFF 0x10 give 0xFFFFFF10, which the cast to short turns into -240.
        return (short) ((next() << 8) | (next() & 0xFF));
    }

    public int readUnsignedShort() throws EOFException
    {
        return readShort() & 0xFFFF;
    }

    public int readInt() throws EOFException
    {
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }

    public void readFully(byte[] b) throws EOFException
    {
        for (int i = 0; i < b.length; i++)
        {
            b[i] = (byte) next();
        }
    }

    public void writeByte(int v)
    {
        if (count == data.length)
        {
            // Starting from the empty array of create(), the capacity goes 0, 16, 48, 112, so each
            // append costs amortised constant time.
            byte[] grown = new byte[count * 2 + 16];
            System.arraycopy(data, 0, grown, 0, count);
            data = grown;
        }
        data[count++] = (byte) v;
    }

    public void writeBoolean(boolean v)
    {
        writeByte(v ? 1 : 0);
    }

    public void writeShort(int v)
    {
        writeByte(v >> 8);
        writeByte(v);
    }

    public void writeInt(int v)
    {
        writeShort(v >> 16);
        writeShort(v);
    }
}
