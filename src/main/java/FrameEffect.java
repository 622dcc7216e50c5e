import java.io.IOException;

/**
 * An effect track: keyed values over a FrameSet's timeline.
 * Layout: u8 key count, then per key u16 slot and the value (s8 when compact, else s16).
 */
public final class FrameEffect {
    private final int totalLength;
    private int[] slots = new int[0];
    private int[] values = new int[0];

    /** The type (0-5, the track's place in the FrameSet) is not needed to read or answer. */
    public FrameEffect(int type, int totalLength) {
        this.totalLength = totalLength;
    }

    public void read(DataReader in, boolean compact) throws IOException {
        int count = in.readUnsignedByte();
        slots = new int[count];
        values = new int[count];
        for (int i = 0; i < count; i++) {
            slots[i] = in.readUnsignedShort();
            values[i] = compact ? in.readByte() : in.readShort();
        }
    }

    public int getCount() {
        return slots.length;
    }

    /**
     * The value of the last key at or before the slot; with interpolate set, blended linearly
     * toward the next key. 0 before the first key.
     */
    public int getValue(int slot, boolean interpolate) {
        if (slot >= totalLength) {
            // Slots past the end wrap: with length 30, slot 45 reads as 15. Negative slots are
            // left as they are.
            slot %= totalLength;
        }
        int i = slots.length;
        // The backward scan finds the right key only when keys are sorted by ascending slot.
        while (--i >= 0 && slots[i] > slot) {
        }
        if (i < 0) {
            return 0;
        }
        // The last key holds its value to the end of the track; nothing blends back toward the
        // first key.
        if (!interpolate || i == slots.length - 1) {
            return values[i];
        }
        return ImageBank.lerp(values[i], values[i + 1], slot - slots[i], slots[i + 1] - slots[i]);
    }
}
