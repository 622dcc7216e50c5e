import java.io.DataInputStream;
import java.io.IOException;

/**
 * One screen of a level (or a challenge screen or arcade map),
 * read from its own resource: u8 layerCount, layerCount x {u8 tag, s32 resource id} (tag 2
 * MapLayer, 4 EffectC, any other tag a null entry), s8 startX, s8 startY, u8 startDir, s32 target,
 * u8 flags (bit 0 isBonus, bit 1 hasLink), u8 level, then s32 pieceTotal, shapeA, shapeB, shapeC,
 * speedA, speedB, speedC and bonusDir, the fish settings of a bonus screen.
 */
public final class Tile {
    TaggedValue[] tags;
    byte[] start;
    int startDir;
    int target;
    boolean isBonus;
    boolean hasLink;
    int level;
    int pieceTotal;
    int shapeA;
    int shapeB;
    int shapeC;
    int speedA;
    int speedB;
    int speedC;
    int bonusDir;
    int rangeA;
    int rangeB;
    int rangeC;
    int rangeD;
    int rangeE;

    public Tile(final int id, final Stage stage, final GroupTable groupTable) throws IOException {
        DataInputStream in = Canvas.openStream(id);
        // Every entry's id is read, even for a null entry, so the stream stays in step.
        this.tags = new TaggedValue[in.readUnsignedByte()];
        for (int i = 0; i < tags.length; i++) {
            int tag = in.readUnsignedByte();
            int layerId = in.readInt();
            if (tag == 2) {
                tags[i] = new TaggedValue(new MapLayer(layerId, stage, groupTable));
            } else if (tag == 4) {
                tags[i] = new TaggedValue(new EffectC(layerId, stage));
            }
        }
        // The start coordinates are signed bytes, so they can be negative.
        this.start = new byte[] {in.readByte(), in.readByte()};
        this.startDir = in.readUnsignedByte();
        // All s32 values are big-endian, as DataInputStream reads them.
        this.target = in.readInt();
        int flags = in.readUnsignedByte();
        this.isBonus = (flags & 1) != 0;
        this.hasLink = (flags & 2) != 0;
        this.level = in.readUnsignedByte();
        this.pieceTotal = in.readInt();
        this.shapeA = in.readInt();
        this.shapeB = in.readInt();
        this.shapeC = in.readInt();
        this.speedA = in.readInt();
        this.speedB = in.readInt();
        this.speedC = in.readInt();
        // After the layers the record is 41 bytes; with 2 layers, a screen resource is 1 + 10 + 41
        // = 52 bytes.
        this.bonusDir = in.readInt();
    }
}
