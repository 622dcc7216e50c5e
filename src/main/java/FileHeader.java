/*
 * Reads nine bytes from a stream in order: four kept raw as the header, then five each turned into
 * a flag.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class FileHeader {
    byte[] header;

    boolean flagA;
    boolean flagB;
    boolean flagC;
    boolean flagD;
    boolean flagE;

    public FileHeader(final DataInputStream in) throws IOException {
        // Array initializer elements are evaluated left to right, so the four bytes keep their
        // stream order.
        header = new byte[] {in.readByte(), in.readByte(), in.readByte(), in.readByte()};

        // Any nonzero byte gives true; only zero gives false.
        flagA = in.readByte() != 0;
        flagB = in.readByte() != 0;
        flagC = in.readByte() != 0;
        flagD = in.readByte() != 0;
        flagE = in.readByte() != 0;
    }
}
