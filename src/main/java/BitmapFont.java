/*
 * Measures and draws strings using either a bitmap glyph sheet or a system Font, chosen by whether
 * image is set. When a sheet is given, the constructor reads glyph metrics in runs of consecutive
 * characters. It stores each character in an open-addressing table that maps the char to a glyph
 * index. charIndex resolves characters through that table, falling back to space, for
 * getStringWidth and drawString. Without a sheet, the methods use the Font and draw a one-pixel
 * shadow outline when shadowColor is not -1.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    Image image;
    Font font;
    private int color;
    private int shadowColor;
    boolean shadow;
    int spacing;
    private int ascent;
    private int descent;
    private short[] xOffsets;
    private short[] yOffsets;
    byte[] advances;
    private byte[] glyphHeights;
    private byte[] bearings;
    /**
     * Each non-empty slot packs the char in the high 16 bits and the glyph index in the low 16
     * bits; 0 marks an empty slot.
     */
    private int[] charMap;

    public BitmapFont(final Frame glyphSheet, final DataReader dataReader, final Font font, final int color, final int shadowColor) throws IOException {
        // A null sheet leaves image null, which makes every method use the system-font path.
        if (glyphSheet != null) {
            this.image = glyphSheet.image;
            int glyphCount = dataReader.readUnsignedShort();
            this.spacing = dataReader.readUnsignedByte();
            this.ascent = dataReader.readUnsignedByte();
            this.descent = dataReader.readUnsignedByte();
            // hash table size: next power of two not below the glyph count
            int size;
            // For example, 5 glyphs give 8 slots and 0 glyphs give 1 slot, so masking with length
            // minus one always yields a valid slot.
            for (size = 1; size < glyphCount; size <<= 1) {}
            this.charMap = new int[size];
            this.xOffsets = new short[glyphCount];
            this.yOffsets = new short[glyphCount];
            this.advances = new byte[glyphCount];
            this.glyphHeights = new byte[glyphCount];
            this.bearings = new byte[glyphCount];
            // glyphs come in runs of consecutive characters
            while (glyphCount > 0) {
                // Each run header is a signed length byte followed by a big-endian start char; a
                // run of 3 starting at 'a' defines 'a', 'b' and 'c'.
                int runLength = dataReader.readByte();
                char c = (char)(dataReader.readUnsignedByte() << 8 | dataReader.readUnsignedByte());
                while (runLength-- > 0) {
                    // Indices count down from glyphCount minus one, so the first glyph read gets
                    // the highest index, and the outer loop ends when every glyph has been
                    // assigned.
                    --glyphCount;
                    this.xOffsets[glyphCount] = dataReader.readByte();
                    this.yOffsets[glyphCount] = (short)dataReader.readUnsignedShort();
                    this.advances[glyphCount] = (byte)dataReader.readUnsignedByte();
                    this.glyphHeights[glyphCount] = (byte)dataReader.readUnsignedByte();
                    this.bearings[glyphCount] = (byte)dataReader.readUnsignedByte();
                    this.insertChar(c, glyphCount);
                    ++c;
                }
            }
        }
        this.font = font;
        this.color = color;
        this.shadowColor = shadowColor;
        this.shadow = (shadowColor != -1);
    }

    final int charIndex(final char c) {
        int index;
        // Characters missing from the table are measured and drawn as a space.
        if ((index = this.lookupChar(c)) == -1) {
            index = this.lookupChar(' ');
        }
        return index;
    }

    public final int getStringWidth(final String s) {
        if (this.image != null) {
            int width = 0;
            int i = s.length();
            while (--i >= 0) {
                // Every character adds its advance plus spacing, including the last one.
                width += this.advances[this.charIndex(s.charAt(i))] + this.spacing;
            }
            // A negative spacing is added back once so the string does not lose width after its
            // last glyph. With advances 5 and 6 and spacing -1, the sum 9 becomes 10.
            if (this.spacing < 0) {
                width -= this.spacing;
            }
            return width;
        }
        // The extra 2 pixels cover the one-pixel shadow on each side.
        return this.font.stringWidth(s) + (this.shadow ? 2 : 0);
    }

    public final int getLineHeight() {
        if (this.image != null) {
            return this.ascent + this.descent;
        }
        return this.font.getHeight() + (this.shadow ? 2 : 0);
    }

    public final void drawString(final Graphics graphics, final String s, int x, int y, final int anchor) {
        if (this.image != null) {
            // The y offsets convert the anchor to a baseline.
            if ((anchor & Graphics.HCENTER) != 0) {
                // HCENTER moves x left by half the width and RIGHT moves it left by the full
                // width, so x marks the left edge of the first glyph.
                x -= this.getStringWidth(s) >> 1;
            }
            else if ((anchor & Graphics.RIGHT) != 0) {
                x -= this.getStringWidth(s);
            }
            if ((anchor & Graphics.TOP) != 0) {
                y += this.ascent;
            }
            else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= this.descent;
            }
            // Text anchored with VCENTER is not drawn by the bitmap path.
            if ((anchor & Graphics.VCENTER) == 0) {
                final int clipX = graphics.getClipX();
                final int clipY = graphics.getClipY();
                final int clipWidth = graphics.getClipWidth();
                final int clipHeight = graphics.getClipHeight();
                final int length = s.length();
                for (int i = 0; i < length; ++i) {
                    final char c = s.charAt(i);
                    final int charIndex = this.charIndex(c);
                    final byte advance = this.advances[charIndex];
                    if (c != ' ') {
                        final byte bearing = this.bearings[charIndex];
                        final byte glyphHeight = this.glyphHeights[charIndex];
                        final short xOffset = this.xOffsets[charIndex];
                        // A glyph's cell spans advance pixels from x and glyphHeight pixels down
                        // from bearing above the baseline. It is intersected with the clip saved
                        // on entry, and the width and height floor at 0.
                        final int clipRight = clipX + clipWidth;
                        final int clipBottom = clipY + clipHeight;
                        final int left = Math.max(clipX, x);
                        final int top = Math.max(clipY, y - bearing);
                        // clip to the glyph cell within the original clip
                        graphics.setClip(left, top, Math.max(left, Math.min(clipRight, x + advance)) - left,
                                Math.max(top, Math.min(clipBottom, y - bearing + glyphHeight)) - top);
                        // The whole sheet is drawn shifted so that only this glyph shows through
                        // the clip.
                        graphics.drawImage(this.image, x - xOffset, y - this.yOffsets[charIndex] - bearing, Graphics.TOP | Graphics.LEFT);
                    }
                    // Spaces are never drawn but still move the pen by their advance plus spacing.
                    x += advance + this.spacing;
                }
                // Every glyph's clip was built from the saved values, and this restores the
                // caller's clip.
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        else {
            graphics.setFont(this.font);
            final int color = graphics.getColor();
            if (this.shadow) {
                // The text moves one pixel inward from its anchor so the outline stays within the
                // 2 extra pixels that getStringWidth and getLineHeight add.
                if ((anchor & Graphics.LEFT) != 0) {
                    ++x;
                }
                else if ((anchor & Graphics.RIGHT) != 0) {
                    --x;
                }
                if ((anchor & Graphics.TOP) != 0) {
                    ++y;
                }
                else if ((anchor & Graphics.BOTTOM) != 0) {
                    --y;
                }
                graphics.setColor(this.shadowColor);
                // Four copies offset up, left, right and down form the outline under the main
                // text.
                graphics.drawString(s, x, y - 1, anchor);
                graphics.drawString(s, x - 1, y, anchor);
                graphics.drawString(s, x + 1, y, anchor);
                graphics.drawString(s, x, y + 1, anchor);
            }
            graphics.setColor(this.color);
            graphics.drawString(s, x, y, anchor);
            // The caller's colour is restored after drawing.
            graphics.setColor(color);
        }
    }

    // Open-addressing table: entry is (char << 16 | glyph index)
    private void insertChar(final char c, final int index) {
        // Linear probing from the char's own value: 'A' (65) in an 8-slot table starts at slot 1
        // and moves on past taken slots. If every slot is taken, the char is not stored.
        int slot = c;
        int length;
        for (int i = length = this.charMap.length - 1; i >= 0; --i) {
            slot &= length;
            if (this.charMap[slot] == 0) {
                this.charMap[slot] = (c << 16 | index);
                return;
            }
            ++slot;
        }
    }

    private int lookupChar(final char c) {
        int slot = c;
        int length;
        for (int i = length = this.charMap.length - 1; i >= 0; --i) {
            final int entry;
            // The probe ends on a match, at an empty slot, or after one pass over the table; in
            // the last two cases the result is -1.
            if ((entry = this.charMap[slot & length]) >>> 16 == c) {
                return entry & 0xFFFF;
            }
            if (entry == 0) {
                break;
            }
            ++slot;
        }
        return -1;
    }
}
