import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Central hub for loading, decoding, and managing game sprites, palettes, and frames

public final class ImageBank {
    /**
     * Parallel arrays indexed by frame slot; frames.size() is the count of used slots.
     * registerFrame doubles the arrays when full.
     */
    private static Vector frames = new Vector(685, 685);
    private static short[] frameUsage = new short[685];
    private static int[] frameKeys = new int[685];
    private static byte[] frameFlags = new byte[685];
    private static short[] frameSizes = new short[685];
    private static int[][] palettes;
    private static Vector sheets;
    private static short[] sheetRefs;
    private static int[] sheetKeys;
    private static int[] pendingQueue;
    private static int pendingSize;
    private static Object sheetLock;
    private static Hashtable sheetCache;
    private static Hashtable frameCache;
    private static int loadCursor;

    // Reads palette colour tables listed in the palette index resource
    public static void loadPalettes() {
        DataReader palData = Canvas.loadAsset(1114217);
        // The index resource holds one 4-byte resource id per palette.
        palettes = new int[palData.length() >> 2][];
        for (int idx = 0; idx < palettes.length; idx++) {
            try {
                // An IOException leaves palettes[idx] null.
                DataReader pal = Canvas.loadAsset(palData.readInt());
                int count = pal.length() / 3;
                palettes[idx] = new int[count];
                for (int c = 0; c < count; c++) {
                    int r = pal.readUnsignedByte();
                    int g = pal.readUnsignedByte();
                    int b = pal.readUnsignedByte();
                    palettes[idx][c] = -16777216 | (r << 16) | (g << 8) | b;
                }
                // Entry 0 becomes fully transparent whatever the file holds.
                palettes[idx][0] = 0;
            } catch (IOException ignored) {
            }
        }
    }

    public static void resetCursor() {
        loadCursor = 0;
    }

    /**
     * Loads a resource into a FrameSet, returning the cached one if present.
     * The load cursor is reset unless the flag is set.
     */
    public static FrameSet openSheet(int resId, boolean cache) {
        // loadCursor is shared with the pending queue, so opening with cache false restarts
        // loadNextPending from the first queued record.
        if (!cache) loadCursor = 0;
        if (sheetCache == null) {
            sheetCache = new Hashtable();
        } else {
            // Keyed by resource id, so each id is loaded only once while the table lives.
            FrameSet cached = (FrameSet) sheetCache.get(new Integer(resId));
            if (cached != null) return cached;
        }
        FrameSet fs = null;
        try {
            fs = new FrameSet(resId, cache);
        } catch (IOException ignored) {
        }
        if (fs != null) sheetCache.put(new Integer(resId), fs);
        return fs;
    }

    /** Convenience wrapper: open a resource with the flag cleared */
    public static FrameSet getSheet(int resId) {
        return openSheet(resId, false);
    }

    /** Bulk-load multiple resources into a FrameSet array */
    public static FrameSet[] getSheets(int[] resIds) {
        FrameSet[] result = new FrameSet[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            result[i] = getSheet(resIds[i]);
        }
        return result;
    }

    /** Retrieve a single image by its resource ID */
    public static Image getImage(int resId) {
        return loadFrame(resId).image;
    }

    /**
     * Loads and caches a single frame by resource ID.
     * A 6-byte resource refers to a raw image; otherwise the first
     * frame of the corresponding FrameSet is used.
     */
    public static Frame loadFrame(int resId) {
        if (resId == -1) return null;

        // The key must match the one built below: resId 42 gives "0.1024.1024.42".
        Frame frame = frameCache == null ? null
                : (Frame) frameCache.get("" + 0 + "." + 1024 + "." + 1024 + "." + resId);
        if (frame != null) return frame;

        // Decode the raw resource data
        DataReader reader = Canvas.loadAsset(resId);
        if (reader.length() == 6) {
            // Scale code, image resource and colour format
            try {
                // The high nibble of the first byte is scale minus one: nibble 1 gives 2048,
                // double size. An image id (4 bytes) and a format byte follow, 6 bytes in all.
                int scale = (reader.readUnsignedByte() >> 4) + 1;
                frame = decodeFrame(reader.readInt(), reader.readUnsignedByte(), 0, scale << 10, -1);
            } catch (IOException ignored) {
            }
        } else {
            // Use the FrameSet parser
            FrameSet fs = openSheet(resId, true);
            // Opened with cache true so loadCursor is kept. Takes only the first frame of part 0.
            Frame[] tmp = new Frame[1];
            fs.getPart(0).fillFrames(tmp);
            frame = tmp[0];
            fs.resetParts();
        }

        // Cache the decoded frame
        if (frameCache == null) frameCache = new Hashtable();
        if (frame != null) frameCache.put("" + 0 + "." + 1024 + "." + 1024 + "." + resId, frame);

        return frame;
    }

    /** Retrieves the image from a cached frame */
    public static Image getFrameImage(int resId) {
        return loadFrame(resId).image;
    }

    /**
     * Finds or registers a frame slot.
     * New frames are decoded at once if requested,
     * otherwise they are added to the pending decode queue.
     */
    public static void registerFrame(int resId, int index, int tag, int scaleArg, boolean immediate, int[] out) {
        out[1] = 0;
        // scaleArg 2 gives sizeKey 256. A match needs the same resource, index and size, but a
        // resId of -1 matches any earlier -1 slot.
        int sizeKey = (scaleArg - 1) << 8;
        int tagKey = resId;

        int found = frames.size();
        int idx = -1;
        // Searches newest slot first, so the latest duplicate wins.
        while (--found >= 0) {
            if (frameKeys[found] == tagKey
                    && (tagKey == -1
                    || (index == (frameFlags[found] & 255)
                    && sizeKey == frameSizes[found]))) {
                idx = found;
                break;
            }
        }

        if (idx == -1) {
            // Grow arrays if needed
            int slot = frames.size();
            // Grows all four arrays together so they stay the same length.
            if (slot == frameKeys.length) {
                int[] nk = new int[slot << 1];
                byte[] nf = new byte[slot << 1];
                short[] nu = new short[slot << 1];
                short[] ns = new short[slot << 1];
                System.arraycopy(frameKeys, 0, nk, 0, slot);
                System.arraycopy(frameFlags, 0, nf, 0, slot);
                System.arraycopy(frameUsage, 0, nu, 0, slot);
                System.arraycopy(frameSizes, 0, ns, 0, slot);
                frameKeys = nk;
                frameFlags = nf;
                frameUsage = nu;
                frameSizes = ns;
            }
            frameUsage[slot] = 0;
            frameKeys[slot] = tagKey;
            frameFlags[slot] = (byte) index;
            frameSizes[slot] = (short) sizeKey;

            // Here slot always equals frames.size(), so an element is appended.
            if (slot == frames.size()) {
                frames.addElement(null);
            }

            if (immediate) {
                Frame f = decodeFrame(tagKey, index, 0, scaleArg << 10, -1);
                frames.setElementAt(f, slot);
            } else {
                // Schedule for deferred decode
                int scaleCopy = scaleArg;
                int typeC = index;
                int resCopy = tagKey;
                int refCopy = slot;

                // Each record is 5 ints: slot, resource, format, transform (always 0), scale.
                if (pendingQueue == null) pendingQueue = new int[685 * 5];
                int off = pendingSize * 5;
                if (off == pendingQueue.length) {
                    int[] np = new int[pendingQueue.length << 1];
                    System.arraycopy(pendingQueue, 0, np, 0, off);
                    pendingQueue = np;
                }
                pendingQueue[off] = refCopy;
                pendingQueue[off + 1] = resCopy;
                pendingQueue[off + 2] = typeC;
                pendingQueue[off + 3] = 0;
                pendingQueue[off + 4] = scaleCopy;
                // Insertion step: the new record moves back past every greater resource id; equal
                // ids keep arrival order.
                pendingSize++;

                // Keep the queue ordered by resource ID
                while (off > 0 && pendingQueue[off + 1] < pendingQueue[off + 1 - 5]) {
                    int[] queue = pendingQueue;
                    int len = 5, pa = off - 5, pb = off;
                    while (--len >= 0) {
                        int t = queue[pb];
                        queue[pb++] = queue[pa];
                        queue[pa++] = t;
                    }
                    off -= 5;
                }
            }

            out[0] = slot;
            out[1] = tag;
        } else {
            out[0] = idx;
            out[1] = tag;
        }
    }

    public static int getPendingCount() {
        return pendingSize;
    }

    /** Decodes the next frame from the pending queue and caches it */
    public static void loadNextPending() {
        // Callers must check getPendingCount() above 0 first, since the queue is null when empty.
        // Slots already decoded are skipped.
        int slot = pendingQueue[loadCursor * 5];
        if (getFrame(slot) == null) {
            Frame f = decodeFrame(pendingQueue[loadCursor * 5 + 1],
                    pendingQueue[loadCursor * 5 + 2],
                    pendingQueue[loadCursor * 5 + 3],
                    pendingQueue[loadCursor * 5 + 4] << 10, -1);
            frames.setElementAt(f, slot);
        }
        // After the last record, the queue and cursor are cleared together.
        if (++loadCursor == pendingSize) {
            pendingQueue = null;
            loadCursor = 0;
            pendingSize = 0;
        }
    }

    /**
     * Raw frame pixel decoder.
     * Reads colour data from an image resource and converts it to ARGB,
     * then applies scaling (1024 = 1:1) and flip/rotation flags.
     */
    private static Frame decodeFrame(int resId, int format, int transform,
                                     int scale, int unused) {
        // Format 253 skips pixel decoding and wraps the resource id.
        if (format == 253) {
            return new Frame(resId);
        }

        byte[] data = Canvas.readBytes(resId);
        // Big-endian 16-bit width; data[0] is signed, so widths must stay below 32768.
        int width = (data[0] << 8) | (data[1] & 255);
        int[] palette = null;
        int mode;
        int srcOff;
        int height;
        if (format != 254 && format != 255) {
            // Indexed colour: one palette index per pixel after a 10-byte header
            srcOff = 10;
            // One palette byte per pixel: a 1010-byte resource of width 20 has 50 rows.
            height = (data.length - 10) / width;
            palette = palettes[format];
            mode = -1;
        } else {
            // Direct colour: 3 or 4 bytes per pixel after a 2-byte header
            mode = format;
            srcOff = 2;
            // 254 is 3 bytes per pixel (RGB), 255 is 4 (RGBA). 514 bytes at width 16 holds 32
            // bytes per column, so 8 rows of RGBA.
            int bytesPerColumn = (data.length - 2) / width;
            if (format == 254) {
                height = bytesPerColumn / 3;
            } else {
                height = bytesPerColumn >> 2;
            }
        }

        int[] px = new int[width * height];
        int pos = 0;

        int p = height;
        while (--p >= 0) {
            if (mode == -1) {
                // Indexed colour: just lookup in palette
                int n = width;
                while (--n >= 0) {
                    px[pos++] = palette[data[srcOff++] & 255];
                }
                continue;
            }
            // RGB colour: read RGB (and optional alpha) per pixel
            int n = width;
            while (--n >= 0) {
                int r = (data[srcOff++] & 255) << 16;
                int g = (data[srcOff++] & 255) << 8;
                int b = data[srcOff++] & 255;
                int alpha = -16777216;
                if (mode == 255) {
                    alpha = (data[srcOff++] & 255) << 24;
                }
                px[pos++] = alpha | r | g | b;
            }
        }

        int curW = width;
        int curH = height;
        // Nearest-neighbour scaling
        if (scale != 1024) {
            // 1024 is 1:1; 2048 turns 20x50 into 40x100, and 512 gives 10x25. Each side is at
            // least 1.
            int sw = ImageBank.scaleDimension(curW, scale);
            int sh = ImageBank.scaleDimension(curH, scale);
            int[] scaled = new int[sw * sh];
            int si = 0;
            for (int y = 0; y < sh; y++) {
                // Truncating division picks the source row, and likewise the column below.
                int r = y * curH / sh * curW;
                for (int x = 0; x < sw; x++) {
                    scaled[si++] = px[r + x * curW / sw];
                }
            }
            px = scaled;
            curW = ImageBank.scaleDimension(curW, scale);
            curH = ImageBank.scaleDimension(curH, scale);
        }

        // Apply transformation flags
        if (transform != 0) {
            int w = curW;
            int h = curH;
            int[] pixels = px;
            // Value 3 rotates 180 degrees, bit 1 alone flips horizontally, other nonzero values
            // flip vertically. Every call in this class passes 0.
            if ((transform & 3) == 3) {
                // 180-degree rotation
                int mid = (w * h) >> 1;
                // Reversing the whole array is a 180-degree turn; an odd pixel count leaves the
                // centre in place.
                int lo = 0;
                int hi = w * h - 1;
                while (hi >= mid) {
                    int t = pixels[hi];
                    pixels[hi--] = pixels[lo];
                    pixels[lo++] = t;
                }
            } else if ((transform & 1) != 0) {
                // Horizontal flip
                int halfWidth = w >> 1;
                int rowStart = 0;
                for (int row = h; --row >= 0; ) {
                    int right = rowStart + w - 1;
                    int mid = rowStart + halfWidth;
                    while (rowStart < mid) {
                        int tmp = pixels[rowStart];
                        pixels[rowStart++] = pixels[right];
                        pixels[right--] = tmp;
                    }
                    // The swap left rowStart halfway along the row. For w 5 it advanced 2, and 3
                    // more reaches the next row.
                    rowStart += w - halfWidth;
                }
            } else {
                // Vertical flip
                int bottom = (h - 1) * w;
                int mid = (h >> 1) * w;
                int col = w;
                while (--col >= 0) {
                    int top = col;
                    int bot = bottom + col;
                    int limit = top + mid;
                    while (top < limit) {
                        int tmp = pixels[top];
                        pixels[top] = pixels[bot];
                        pixels[bot] = tmp;
                        top += w;
                        bot -= w;
                    }
                }
            }
        }

        // Alpha is honoured for every format except 254.
        return new Frame(Image.createRGBImage(px,
                ImageBank.scaleDimension(width, scale),
                ImageBank.scaleDimension(height, scale),
                mode != 254));
    }

    /** Scale a dimension, clamped to at least 1 */
    private static int scaleDimension(int v, int s) {
        v = (v * s) >> 10;
        return v > 0 ? v : 1;
    }

    /**
     * Registers a sprite sheet for animation lookup.
     * Returns the slot index in the sheets vector.
     */
    public static int addSheet(int resId, boolean cache) {
        // A slot's key is valid only while its sheets entry is non-null.
        if (sheetKeys == null) {
            sheetKeys = new int[685];
            sheetRefs = new short[685];
            sheets = new Vector(685);
        }

        // Look for an existing match
        int count = sheets.size();
        for (int i = 0; i < count; i++) {
            if (resId == sheetKeys[i] && sheets.elementAt(i) != null) {
                return i;
            }
        }

        // Find a free slot
        int slot = 0;
        // Reuses the first null entry before appending.
        while (slot < count && sheets.elementAt(slot) != null) {
            slot++;
        }

        // Grow if needed
        if (slot >= sheetKeys.length) {
            int cap = sheetKeys.length << 1;
            short[] ns = new short[cap];
            int[] nk = new int[cap];
            System.arraycopy(sheetRefs, 0, ns, 0, sheetKeys.length);
            System.arraycopy(sheetKeys, 0, nk, 0, sheetKeys.length);
            sheetRefs = ns;
            sheetKeys = nk;
        }
        if (slot == count) {
            sheets.addElement(null);
        }

        if (sheetLock == null) sheetLock = new Object();
        // The placeholder marks the slot as taken while openSheet and Sprite run.
        sheets.setElementAt(sheetLock, slot);
        sheetKeys[slot] = resId;

        FrameSet fs = openSheet(resId, cache);
        Sprite sprite = new Sprite(fs);
        sprite.setAnimation(0, -2, false);
        sheets.setElementAt(sprite, slot);

        return slot;
    }

    /** Retrieve a frame by its slot index */
    public static Frame getFrame(int slot) {
        return (Frame) frames.elementAt(slot);
    }

    /** Retrieve a sprite sheet by its slot index */
    public static Sprite getPlayer(int slot) {
        return (Sprite) sheets.elementAt(slot);
    }

    /**
     * Blends two ARGB colours with ratio a/b.
     * Each channel is linearly interpolated separately.
     */
    public static int blendColor(int colorA, int colorB, int a, int b) {
        // The green channel is blended in place and masked. Blending black and white at 1/2 gives
        // 0xFF7F7F7F.
        return lerp(colorA >>> 24, colorB >>> 24, a, b) << 24
                | lerp((colorA >> 16) & 255, (colorB >> 16) & 255, a, b) << 16
                | lerp(colorA & 0xff00, colorB & 0xff00, a, b) & 0xff00
                | lerp(colorA & 255, colorB & 255, a, b);
    }

    /** Linear interpolation: a + (b - a) * ratio / scale */
    public static int lerp(int a, int b, int ratio, int scale) {
        // Integer division truncates; ratio equal to scale gives b, and scale 0 throws
        // ArithmeticException.
        return a + (b - a) * ratio / scale;
    }
}
