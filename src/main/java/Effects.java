import java.io.DataInputStream;
import java.io.IOException;

/**
 * Resource 1048597: u8 count, then count x u8 kind, each a Source
 * (0 EnemySpec, 1 PathSpec).
 */
public final class Effects {
    final Source[] sources;

    public Effects(final int id, final Stage stage) throws IOException {
        DataInputStream in = Canvas.openStream(id);
        // The count is one unsigned byte, so there are at most 255 sources.
        this.sources = new Source[in.readUnsignedByte()];
        for (int i = 0; i < sources.length; i++) {
            // Any kind other than 0 becomes a PathSpec; neither kind reads further bytes.
            sources[i] = in.readUnsignedByte() == 0 ? new Source(new EnemySpec()) : new Source(new PathSpec());
        }
    }
}
