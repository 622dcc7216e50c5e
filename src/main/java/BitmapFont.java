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
    private int[] charMap;

    public BitmapFont(final Frame glyphSheet, final DataReader dataReader, final Font font, final int color, final int shadowColor) throws IOException {
        if (glyphSheet != null) {
            this.image = glyphSheet.image;
            int unsignedShort = dataReader.readUnsignedShort();
            this.spacing = dataReader.readUnsignedByte();
            this.ascent = dataReader.readUnsignedByte();
            this.descent = dataReader.readUnsignedByte();
            // hash table size: next power of two not below the glyph count
            int n;
            // A power-of-two size lets lookups wrap with a mask instead of a modulo. For example,
            // 70 glyphs give 128 slots.
            for (n = 1; n < unsignedShort; n <<= 1) {}
            this.charMap = new int[n];
            this.xOffsets = new short[unsignedShort];
            this.yOffsets = new short[unsignedShort];
            this.advances = new byte[unsignedShort];
            this.glyphHeights = new byte[unsignedShort];
            this.bearings = new byte[unsignedShort];
            // glyphs come in runs of consecutive characters
            while (unsignedShort > 0) {
                int n2 = dataReader.readByte();
                char c = (char)(dataReader.readUnsignedByte() << 8 | dataReader.readUnsignedByte());
                while (n2-- > 0) {
                    --unsignedShort;
                    this.xOffsets[unsignedShort] = (short)dataReader.readByte();
                    this.yOffsets[unsignedShort] = (short)dataReader.readUnsignedShort();
                    this.advances[unsignedShort] = (byte)dataReader.readUnsignedByte();
                    this.glyphHeights[unsignedShort] = (byte)dataReader.readUnsignedByte();
                    this.bearings[unsignedShort] = (byte)dataReader.readUnsignedByte();
                    this.insertChar(c, unsignedShort);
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
        int n;
        // Characters missing from the font fall back to the space glyph. The result is -1 if that
        // is missing too.
        if ((n = this.lookupChar(c)) == -1) {
            n = this.lookupChar(' ');
        }
        return n;
    }

    public final int getStringWidth(final String s) {
        if (this.image != null) {
            int n = 0;
            int n2 = s.length();
            while (--n2 >= 0) {
                n += this.advances[this.charIndex(s.charAt(n2))] + this.spacing;
            }
            // When spacing is negative, one spacing is added back. For example, three glyphs of
            // advance 5 with spacing -1 give 12 + 1 = 13.
            if (this.spacing < 0) {
                n -= this.spacing;
            }
            return n;
        }
        return this.font.stringWidth(s) + (this.shadow ? 2 : 0);
    }

    public final int getLineHeight() {
        if (this.image != null) {
            return this.ascent + this.descent;
        }
        return this.font.getHeight() + (this.shadow ? 2 : 0);
    }

    public final void drawString(final Graphics graphics, final String s, int n, int n2, final int n3) {
        if (this.image != null) {
            // The MIDP anchor bits are 1 HCENTER, 8 RIGHT, 16 TOP and 32 BOTTOM. The y offsets
            // convert the anchor to a baseline.
            if ((n3 & 0x1) != 0x0) {
                n -= this.getStringWidth(s) >> 1;
            }
            else if ((n3 & 0x8) != 0x0) {
                n -= this.getStringWidth(s);
            }
            if ((n3 & 0x10) != 0x0) {
                n2 += this.ascent;
            }
            else if ((n3 & 0x20) != 0x0) {
                n2 -= this.descent;
            }
            // Text anchored with VCENTER (2) is not drawn by the bitmap path.
            if ((n3 & 0x2) == 0x0) {
                final int clipX = graphics.getClipX();
                final int clipY = graphics.getClipY();
                final int clipWidth = graphics.getClipWidth();
                final int clipHeight = graphics.getClipHeight();
                final int length = s.length();
                for (int i = 0; i < length; ++i) {
                    final char char1 = s.charAt(i);
                    final int charIndex = this.charIndex(char1);
                    final byte b = this.advances[charIndex];
                    if (char1 != ' ') {
                        final byte b2 = this.bearings[charIndex];
                        final byte b3 = this.glyphHeights[charIndex];
                        final short n8 = this.xOffsets[charIndex];
                        final int n6 = clipX + clipWidth;
                        final int n7 = clipY + clipHeight;
                        final int max = Math.max(clipX, n);
                        final int max2 = Math.max(clipY, n2 - b2);
                        // clip to the glyph cell within the original clip
                        graphics.setClip(max, max2, Math.max(max, Math.min(n6, n + b)) - max,
                                Math.max(max2, Math.min(n7, n2 - b2 + b3)) - max2);
                        // The whole sheet is drawn shifted so that only this glyph shows through
                        // the clip. The anchor 20 is TOP|LEFT.
                        graphics.drawImage(this.image, n - n8, n2 - this.yOffsets[charIndex] - b2, 20);
                    }
                    n += b + this.spacing;
                }
                // The caller's clip is restored after drawing.
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        else {
            graphics.setFont(this.font);
            final int color = graphics.getColor();
            // The four one-pixel shadow copies form an outline. The anchor shift keeps the outline
            // inside the 2-pixel margin added in the width and height.
            if (this.shadow) {
                if ((n3 & 0x4) != 0x0) {
                    ++n;
                }
                else if ((n3 & 0x8) != 0x0) {
                    --n;
                }
                if ((n3 & 0x10) != 0x0) {
                    ++n2;
                }
                else if ((n3 & 0x20) != 0x0) {
                    --n2;
                }
                graphics.setColor(this.shadowColor);
                graphics.drawString(s, n, n2 - 1, n3);
                graphics.drawString(s, n - 1, n2, n3);
                graphics.drawString(s, n + 1, n2, n3);
                graphics.drawString(s, n, n2 + 1, n3);
            }
            graphics.setColor(this.color);
            graphics.drawString(s, n, n2, n3);
            graphics.setColor(color);
        }
    }

    // Open-addressing table: entry is (char << 16 | glyph index)
    private void insertChar(final char c, final int n) {
        int n2 = c;
        int length;
        for (int i = length = this.charMap.length - 1; i >= 0; --i) {
            n2 &= length;
            // Zero marks an empty slot. On collision the probe moves linearly to the next slot.
            if (this.charMap[n2] == 0) {
                this.charMap[n2] = (c << 16 | n);
                return;
            }
            ++n2;
        }
    }

    private int lookupChar(final char c) {
        int c2 = c;
        int length;
        for (int i = length = this.charMap.length - 1; i >= 0; --i) {
            final int n;
            if ((n = this.charMap[c2 & length]) >>> 16 == c) {
                return n & 0xFFFF;
            }
            // Reaching an empty slot ends the probe, because inserts never skip an empty slot.
            if (n == 0) {
                break;
            }
            ++c2;
        }
        return -1;
    }
}
