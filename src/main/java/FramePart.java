import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A FrameSet part: images and nested sheets drawn at offsets.
 * Layout: u8 element count, then per element u8 kind (0 image, 1 nested sheet), s32 resource
 * id, u8 image format (see ImageBank.decodeFrame; unused for a sheet), then x and y (s8 each
 * when compact, else s16). Offsets are from the sprite's position; images are drawn top-left.
 */
public final class FramePart {
    private int[] kinds = new int[0];
    private int[] slots;
    private int[] xs;
    private int[] ys;

    /** A blank part (FrameSet id -1) draws nothing and reads nothing. */
    public FramePart(boolean blank, FrameSet owner) {
    }

    /** With immediate set, images are decoded now, otherwise queued in ImageBank. */
    public void read(DataReader in, boolean compact, boolean immediate) throws IOException {
        int count = in.readUnsignedByte();
        kinds = new int[count];
        slots = new int[count];
        xs = new int[count];
        ys = new int[count];
        // registerFrame puts the assigned slot in out[0]; one array serves every element.
        int[] out = new int[2];
        for (int i = 0; i < count; i++) {
            kinds[i] = in.readUnsignedByte();
            int resId = in.readInt();
            // Every field is read whatever the kind, so a sheet still consumes its format byte.
            int format = in.readUnsignedByte();
            xs[i] = compact ? in.readByte() : in.readShort();
            ys[i] = compact ? in.readByte() : in.readShort();
            // Any kind other than 0 is treated as a nested sheet.
            if (kinds[i] == 0) {
                ImageBank.registerFrame(resId, format, 0, 1, immediate, out);
                slots[i] = out[0];
            } else {
                slots[i] = ImageBank.addSheet(resId, immediate);
            }
        }
    }

    /** Draws every element; a nested sheet is shown at the same slot. Queued images not yet decoded are skipped. */
    public void render(int x, int y, int slot) {
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == 0) {
                Frame frame = ImageBank.getFrame(slots[i]);
                if (frame != null) {
                    Canvas.getPainter().drawFrame(frame, x + xs[i], y + ys[i], 0, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                Sprite player = ImageBank.getPlayer(slots[i]);
                player.setFrame(slot);
                player.draw(x + xs[i], y + ys[i]);
            }
        }
    }

    /** Copies the part's images, in element order, into out. */
    public void fillFrames(Frame[] out) {
        int n = 0;
        // Stops when out is full. Sheets take no place in out, and an image not yet decoded is
        // stored as null.
        for (int i = 0; i < kinds.length && n < out.length; i++) {
            if (kinds[i] == 0) {
                out[n++] = ImageBank.getFrame(slots[i]);
            }
        }
    }

    /** Rewinds the nested sheets. */
    public void reset() {
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] != 0) {
                // Only nested sheets have frames to rewind; plain images are left alone.
                ImageBank.getPlayer(slots[i]).setFrame(0);
            }
        }
    }
}
