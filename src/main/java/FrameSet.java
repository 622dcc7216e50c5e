/*
 * Loads a timed set of parts from a numbered asset and renders whichever part covers a given slot.
 * The constructor reads, in stream order, a flag byte, the part count, two booleans, a bounding
 * box, one skipped byte, a link byte per part, the slot lengths, an optional second box with six
 * effects, and then the data of each part that is not a link. Afterwards each linked part shares
 * the object of the part it names. Id -1 reads nothing and uses one shared part of unbounded
 * length. Slots run back to back, so each part's offset is the sum of the lengths before it.
 */
import java.io.IOException;

public final class FrameSet {
    private int offsetX;
    private int offsetY;
    private int width;
    private int height;
    private FramePart[] parts;
    private int[] partLengths;
    private int[] partOffsets;
    private int[] partLinks;
    /**
     * Stays at MAX_VALUE when any slot length is unbounded, and for the id -1 set, so renderPart
     * never wraps then.
     */
    private int totalLength = Integer.MAX_VALUE;
    private boolean hasHeader;
    private boolean absoluteOffsets;

    private FrameEffect[] effects;

    private int extraX;
    private int extraY;
    private int extraW;
    private int extraH;

    private boolean enabled = true;

    /**
     * Shared by every id -1 set: a single part at offset 0 with link 0, which is never read
     * because a one-part set has no links.
     */
    private static final int[] noSlot = new int[1];
    private static final int[] maxSlot = new int[] { Integer.MAX_VALUE };
    /**
     * Created on the first id -1 construction, with that first set passed to the part, and reused
     * by every later id -1 set.
     */
    private static FramePart[] sharedParts;

    public FrameSet(final int id, final boolean zipped) throws IOException {
        if (id == -1) {
            if (FrameSet.sharedParts == null) {
                (FrameSet.sharedParts = new FramePart[1])[0] = new FramePart(true, this);
            }
            this.parts = FrameSet.sharedParts;
            this.partLengths = FrameSet.maxSlot;
            this.partLinks = FrameSet.noSlot;
            this.partOffsets = FrameSet.noSlot;
            return;
        }

        if (!zipped) {
            ImageBank.resetCursor();
        }

        final DataReader buffer = Canvas.loadAsset(id);

        final int fc = buffer.readUnsignedByte();
        // Bit 0 clear means box fields are bytes, bit 1 clear means slot lengths are bytes; e.g.
        // fc = 2 gives compact byte boxes but short lengths.
        final boolean compact = (fc & 1) == 0;
        final boolean byteLengths = (fc &2) == 0;
        final int partCount = buffer.readUnsignedByte();

        this.partLengths = new int[partCount];
        this.partOffsets = new int[partCount];
        // With a single part partLinks stays null; hasLinkedPart checks the part count first, so
        // it never reads the array then.
        if (partCount > 1) {
            this.partLinks = new int[partCount];
        }
        this.parts = new FramePart[partCount];

        // parts header
        this.hasHeader = buffer.readBoolean();
        this.absoluteOffsets = buffer.readBoolean();

        if (compact) {
            this.offsetX = buffer.readByte();
            this.offsetY = buffer.readByte();
            this.width = buffer.readUnsignedByte();
            this.height = buffer.readUnsignedByte();
        }
        else {
            this.offsetX = buffer.readShort();
            this.offsetY = buffer.readShort();
            this.width = buffer.readShort();
            this.height = buffer.readShort();
        }

        // Read and discarded to keep the following fields aligned.
        buffer.readUnsignedByte();

        // parts links
        for (int i = 0; i < partCount; i++) {
            // A link byte is read for every part, even a single one, to stay in step with the
            // stream; 0xff means the part has its own data.
            final int link = buffer.readUnsignedByte();
            if (partCount > 1) { this.partLinks[i] = link; }
            if (!this.hasLinkedPart(i)) {
                this.parts[i] = new FramePart(false, this);
            }
        }

        // parts slot lengths; a length of 0 means unbounded
        boolean maxed = false;
        int offset = 0;
        for (int i = 0; i < partCount; i++) {
            // Masking treats the short as unsigned, 0 to 65535.
            final int slotLength = byteLengths ? buffer.readUnsignedByte() : (buffer.readShort() &0xFFFF);
            if (slotLength == 0) {
                maxed = true;
                this.partLengths[i] = Integer.MAX_VALUE;
            }
            else {
                this.partLengths[i] = slotLength;
            }
            // Lengths 3, 5, 2 give offsets 0, 3, 8.
            this.partOffsets[i] = offset;
            offset += this.partLengths[i];
        }

        if (!maxed) {
            // The end of the last part equals the sum of all lengths, 10 in the example above.
            this.totalLength = this.partOffsets[partCount -1] + this.partLengths[partCount -1];
        }

        final boolean hasExtra = buffer.readBoolean();
        // Without the extra block the second box equals the main box.
        this.extraX = this.offsetX;
        this.extraY = this.offsetY;
        this.extraW = this.width;
        this.extraH = this.height;

        if (hasExtra) {
            if (compact) {
                this.extraX = buffer.readByte();
                this.extraY = buffer.readByte();
                this.extraW = buffer.readUnsignedByte();
                this.extraH = buffer.readUnsignedByte();
            }
            else {
                this.extraX = buffer.readShort();
                this.extraY = buffer.readShort();
                this.extraW = buffer.readShort();
                this.extraH = buffer.readShort();
            }

            this.effects = new FrameEffect[6];
            for (int type = 0; type < 6; type++) {
                // Effects exist only when the extra block is present; otherwise effects stays
                // null.
                this.effects[type] = new FrameEffect(type, this.totalLength);
                this.effects[type].read(buffer, compact);
            }
        }

        // read the data of every part that is not a link to another part
        for (int i = 0; i < partCount; i++) {
            if (!this.hasLinkedPart(i)) {
                this.parts[i].read(buffer, compact, zipped);
            }
        }

        // Done after all data is read, so a link to a later part with its own data still finds a
        // filled entry.
        if (partCount > 1) {
            for (int i = 0; i < partCount; i++) {
                final int link = this.partLinks[i];
                if (this.hasLinkedPart(i)) {
                    this.parts[i] = this.parts[link];
                }
            }
        }
    }

    public final int getOffsetX() { return  this.offsetX; }
    public final int getOffsetY() { return this.offsetY; }
    public final int getWidth() { return this.width; }
    public final int getHeight() { return this.height; }

    public final int getExtraX() { return this.extraX; }
    public final int getExtraY() { return this.extraY; }
    public final int getExtraW() { return this.extraW; }
    public final int getExtraH() { return this.extraH; }

    public final int getPartCount() { return this.parts.length; }

    public final boolean hasHeader() { return hasHeader; }

    public final int getTotalLength() { return this.totalLength; }
    public final int getPartOffset(final int i) { return this.partOffsets[i]; }
    public final int getPartLength(final int i) { return this.partLengths[i]; }

    /**
     * Finds the part containing the slot {@code slot} and renders
     * it at {@code (x, y)}.
     * @param x The x coords
     * @param y The y coords
     * @param slot The slot number
     */
    public final void renderPart(final int x, final int y, int slot) {
        int time = slot;
        // Slots past the end wrap: with totalLength 10, slot 23 becomes time 3.
        if (time >= this.totalLength) {
            time %= this.totalLength;
        }
        int i = this.partLengths.length;
        int partIndex = -1;

        // Scanning from the last part back picks the last part starting at or before time; offsets
        // 0, 3, 8 and time 3 pick part 1.
        while (--i >= 0) {
            if (time >= this.partOffsets[i]) {
                partIndex = i;
                break;
            }
        }

        // Relative parts get the slot counted from their own start (time 3 in part 1 gives 0);
        // absolute parts get the original, unwrapped slot.
        if (!this.absoluteOffsets) {
            slot = time - this.partOffsets[partIndex];
        }

        this.parts[partIndex].render(x, y, slot);
    }

    public final FramePart getPart(final int i) { return this.parts[i]; }

    private boolean hasLinkedPart(final int i) {
        return (this.parts.length > 1 && this.partLinks[i] != 0xff);
    }

    /**
     * Only usable when the extra block was read, since effects is null otherwise.
     */
    public final int getEffect(final int n, final int slot, final boolean effect) {
        return this.effects[n].getValue(slot, effect);
    }

    public final boolean hasActiveEffects() {
        // True as soon as any of the six effects has a count above zero; false when there are no
        // effects.
        if (this.effects != null) {
            int i = 6;
            while (--i >= 0) {
                if (this.effects[i].getCount() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A linked part shares its object with its target, so that object is reset once for each index
     * that refers to it.
     */
    public final void resetParts() {
        int i = this.parts.length;
        while (--i >= 0) {
            this.parts[i].reset();
        }
    }

    /**
     * Starts true and nothing in this class changes it.
     */
    public final boolean isEnabled() { return this.enabled; }
}
