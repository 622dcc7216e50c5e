/*
 * Holds the items of one list, lays them out, draws them and turns key presses into results. setup
 * sizes every per-item array first. setItem, setItemSprite, setChoice and setTitle then fill in
 * the content. measure, setBounds or setSize run layout, which wraps each row's text and stores
 * each row's rectangle in itemRects; paint, scrolling and selection all read those rectangles, so
 * layout has to run again after items change. handleKey only records a pending result, which the
 * next update hands out once and clears.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The list widget behind every menu, dialog and text screen: an
 * optional title row, item rows of wrapped text with images, sprites or a choice, and two command
 * slots that activate() puts on the soft keys. Item type 0 is a selectable row, type 1 plain text.
 * The two characters backslash and n in a text break the line.
 */
public final class ItemList
{
    /**
     * These are shared defaults. titleFont, itemFont and selectedFont copy them when an instance
     * is created, so later changes to these statics reach only lists built afterwards.
     */
    static BitmapFont headerLabel;
    static BitmapFont bodyLabel;
    static BitmapFont footerLabel;
    /** Row bars, three animations each: left end, right end, middle (tiled). */
    static Sprite headerSprites;
    static Sprite bodySprites;
    /**
     * This is the minimum height of the title row; bodyHeight is the minimum height of a
     * selectable row, so its bar fits.
     */
    static int headerHeight;
    static int bodyHeight;
    /** Drawn behind a text title. */
    static Sprite titleBar;

    /**
     * Gap in pixels used as the margin around the content, between a row's parts and after each
     * sprite.
     */
    private static final int PAD = 4;
    /**
     * Width taken from contentWidth when a scrollbar is shown; the bar itself is drawn 4 pixels
     * narrower and inset by 2.
     */
    private static final int SCROLLBAR = 8;

    int id;
    int itemCount;
    /** Bit 0 centres rows horizontally, bit 1 centres the content vertically, bit 2 aligns right. */
    int align;
    /** 2 is a plain table or dialog (no row bars, framed when bordered); 4 and 5 are pop-ups. */
    int layout;
    boolean bordered = true;
    boolean hasTitleSprite;
    Sprite titleSprite;
    /**
     * Command ids for the two soft-key slots, where -1 leaves a slot empty; the fire key also
     * triggers slot 0.
     */
    int[] commands = {-1, -1};
    /**
     * A value of -1 means nothing is selected; layout resets it to the first selectable item
     * whenever it is out of range or not selectable.
     */
    int selected = -1;

    /**
     * Index of the choice currently shown by each item, moved by the left, right and fire keys.
     */
    int[] toggles;
    int[] choiceWidths;
    Sprite[] labelSprites;
    Sprite[] choiceSprites;
    int[][] frameDelays;
    BitmapFont[] itemFonts;
    /** Extra pixels below each row. */
    int[] columnSpacing;
    /** Font of each row: 1 footer, 2 body, 3 header. */
    int[] rowOrder;

    int x;
    int y;
    int width;
    int height;
    boolean hideTitle;
    int titleWidth;
    int titlePadding;
    /**
     * Four ints per item: x, y relative to the content top, width and height. For example, item 2
     * uses entries 8 to 11.
     */
    int[] itemRects;
    int contentWidth;
    int textAreaWidth;
    boolean hasScrollbar;

    private BitmapFont titleFont = headerLabel;
    private BitmapFont itemFont = bodyLabel;
    private BitmapFont selectedFont = footerLabel;
    private String title;
    private Image titleImage;
    private int titleHeight;
    private boolean[] used;
    private boolean[] choice;
    private int[] types;
    private String[] texts;
    private Image[][] images;
    private Sprite[] sprites;
    private String[][] choices;
    private Image[][] choiceImages;
    private String[][] lines;
    private int contentHeight;
    /**
     * Pixels of content scrolled past the top, kept between 0 and contentHeight minus the visible
     * height.
     */
    private int scroll;
    /**
     * Sum of the elapsed times given to update; blinkOn takes it modulo the blink cycle.
     */
    private int clock;
    private int[] result;

    public void setup(int id, int itemCount, int align)
    {
        this.id = id;
        this.itemCount = itemCount;
        this.align = align;
        // Every per-item array is replaced at itemCount length, so items set before a later setup
        // call are dropped and must be set again.
        used = new boolean[itemCount];
        choice = new boolean[itemCount];
        types = new int[itemCount];
        texts = new String[itemCount];
        images = new Image[itemCount][];
        sprites = new Sprite[itemCount];
        choices = new String[itemCount][];
        choiceImages = new Image[itemCount][];
        toggles = new int[itemCount];
        choiceWidths = new int[itemCount];
        labelSprites = new Sprite[itemCount];
        choiceSprites = new Sprite[itemCount];
        itemRects = new int[itemCount << 2];
        lines = new String[itemCount][];
    }

    public void setLayout(int layout)
    {
        this.layout = layout;
    }

    /** Title, item and selected-item fonts; null keeps the font in use. */
    public void setStyle(BitmapFont title, BitmapFont item, BitmapFont selected)
    {
        if (title != null)
        {
            titleFont = title;
        }
        if (item != null)
        {
            itemFont = item;
        }
        if (selected != null)
        {
            selectedFont = selected;
        }
    }

    public void setTitle(String text, Image image, int style)
    {
        title = text;
        titleImage = image;
    }

    public void setItem(int idx, int type, String text, Image[] images, int style)
    {
        // The index must be below the itemCount given to setup; type 0 makes the row selectable.
        used[idx] = true;
        types[idx] = type;
        texts[idx] = text;
        this.images[idx] = images;
    }

    public void setItemSprite(int idx, int type, String text, Sprite sprite, int style)
    {
        setItem(idx, type, text, null, style);
        sprites[idx] = sprite;
    }

    /** A selectable item showing choices[toggles[idx]] (or its image) after its text. */
    public void setChoice(int idx, String text, Image[] imgs, String[] choices, Image[] choiceImgs, int style)
    {
        // Forced to type 0, so every choice row is selectable.
        setItem(idx, 0, text, imgs, style);
        choice[idx] = true;
        this.choices[idx] = choices;
        choiceImages[idx] = choiceImgs;
        // choiceWidths keeps the widest choice text or image so the column does not move when the
        // toggle changes. The width only grows, so setting the same item again keeps any larger
        // earlier width.
        for (int i = 0; choices != null && i < choices.length; i++)
        {
            choiceWidths[idx] = Math.max(choiceWidths[idx], selectedFontOf(idx).getStringWidth(choices[i]));
        }
        for (int i = 0; choiceImgs != null && i < choiceImgs.length; i++)
        {
            if (choiceImgs[i] != null)
            {
                choiceWidths[idx] = Math.max(choiceWidths[idx], choiceImgs[i].getWidth());
            }
        }
    }

    /** Lays the list out at the width and returns its height, at most maxHeight. */
    public int measure(int width, int maxHeight)
    {
        layout(width, maxHeight);
        // For example, a title of 20, content of 100 and PAD 4 give 20 + 100 + 8 = 128, which is
        // then capped at maxHeight.
        return Math.min(titleHeight + contentHeight + (PAD << 1), maxHeight);
    }

    public void setBounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        layout(width, height);
    }

    /** Lays the list out in a width x height area at (0, 0); with measureOnly the bounds stay. */
    public void setSize(int width, int height, boolean measureOnly)
    {
        if (!measureOnly)
        {
            x = 0;
            y = 0;
            this.width = width;
            this.height = height;
        }
        layout(width, height);
    }

    private void layout(int width, int maxHeight)
    {
        // The title counts as absent only when there is no text, no image and no usable title
        // sprite.
        hideTitle = title == null && titleImage == null && !(hasTitleSprite && titleSprite != null);
        titleWidth = 0;
        titleHeight = 0;
        titlePadding = PAD << 1;
        if (!hideTitle)
        {
            int h = 0;
            if (hasTitleSprite && titleSprite != null)
            {
                titleWidth = titleSprite.getFrameWidth();
                h = titleSprite.getFrameHeight();
            }
            else if (titleImage != null)
            {
                titleWidth = titleImage.getWidth();
                h = titleImage.getHeight();
            }
            else
            {
                titleWidth = titleFont.getStringWidth(title);
                h = titleFont.getLineHeight();
            }
            // For example, a 14-pixel font line with headerHeight 12 gives a title row of 16.
            titleHeight = Math.max(headerHeight, h + 2);
        }
        hasScrollbar = false;
        // Rows are first wrapped without a scrollbar. If the title, the content and both pads
        // overflow maxHeight, they are wrapped again 8 pixels narrower, which can make rows
        // taller, and the scrollbar stays on.
        wrapItems(width);
        if (titleHeight + contentHeight + (PAD << 1) > maxHeight)
        {
            hasScrollbar = true;
            wrapItems(width);
        }
        if (selected < 0 || selected >= itemCount || !isSelectable(selected))
        {
            // Stepping from -1 in direction 1 starts at item 0, so the first selectable item wins;
            // -1 results when none is selectable.
            selected = step(-1, 1);
        }
        // Clamps the scroll to the new content height.
        scrollBy(0);
    }

    private void wrapItems(int width)
    {
        contentWidth = width - (hasScrollbar ? SCROLLBAR : 0);
        textAreaWidth = contentWidth - (PAD << 1);
        contentHeight = 0;
        for (int i = 0; i < itemCount; i++)
        {
            int w = 0;
            int h = 0;
            lines[i] = null;
            if (used[i])
            {
                // The side parts are reserved before wrapping, so the text gets only what is left
                // of the text area.
                int side = sideWidth(i);
                if (texts[i] != null)
                {
                    // Selectable rows are wrapped in their selected font, so their lines stay the
                    // same whether or not they are selected.
                    BitmapFont font = isSelectable(i) ? selectedFontOf(i) : fontOf(i);
                    lines[i] = wrap(texts[i], font, textAreaWidth - side);
                    for (int k = 0; k < lines[i].length; k++)
                    {
                        w = Math.max(w, font.getStringWidth(lines[i][k]));
                    }
                    h = lines[i].length * font.getLineHeight();
                }
                w += side;
                // A row is at least as tall as its tallest side part, and a selectable row at
                // least bodyHeight.
                h = Math.max(h, sideHeight(i));
                if (isSelectable(i))
                {
                    h = Math.max(h, bodyHeight);
                }
                if (columnSpacing != null && i < columnSpacing.length)
                {
                    h += columnSpacing[i];
                }
            }
            // Centred when bit 0 is set, right-aligned when bit 2 is, and bit 0 wins over bit 2.
            // For example, textAreaWidth 100 and w 60 give 20 when centred or 40 when
            // right-aligned; the shift applies to the whole difference.
            int left = (align & 1) != 0 ? textAreaWidth - w >> 1 : (align & 4) != 0 ? textAreaWidth - w : 0;
            itemRects[i << 2] = PAD + left;
            // y is the running total, so rows stack in index order; an unused row still gets a
            // rectangle, with height 0.
            itemRects[(i << 2) + 1] = contentHeight;
            itemRects[(i << 2) + 2] = w;
            itemRects[(i << 2) + 3] = h;
            contentHeight += h;
        }
    }

    /** Width of the sprites, image and choice that share the row with the text. */
    private int sideWidth(int i)
    {
        int w = 0;
        Image image = imageOf(i);
        if (labelSprites[i] != null)
        {
            w += labelSprites[i].getFrameWidth() + PAD;
        }
        if (sprites[i] != null)
        {
            w += sprites[i].getFrameWidth() + PAD;
        }
        if (image != null)
        {
            // The pad after the image is added only when text follows it.
            w += image.getWidth() + (texts[i] != null ? PAD : 0);
        }
        if (choice[i])
        {
            w += Math.max(choiceWidths[i], choiceSprites[i] != null ? choiceSprites[i].getFrameWidth() : 0) + PAD;
        }
        return w;
    }

    private int sideHeight(int i)
    {
        int h = 0;
        Image image = imageOf(i);
        if (labelSprites[i] != null)
        {
            h = labelSprites[i].getFrameHeight();
        }
        if (sprites[i] != null)
        {
            h = Math.max(h, sprites[i].getFrameHeight());
        }
        if (choiceSprites[i] != null)
        {
            h = Math.max(h, choiceSprites[i].getFrameHeight());
        }
        return image != null ? Math.max(h, image.getHeight()) : h;
    }

    /** The item's image: the second of two for the selected row. */
    private Image imageOf(int i)
    {
        Image[] set = images[i];
        if (set == null || set.length == 0)
        {
            return null;
        }
        // Index 1 is used only for the selected row of a set with at least two images.
        return set[i == selected && set.length > 1 ? 1 : 0];
    }

    private BitmapFont fontOf(int i)
    {
        // A per-item font comes first, then the rowOrder code (any value other than 1 or 2 picks
        // the header font), then the list's item font.
        if (itemFonts != null && i < itemFonts.length && itemFonts[i] != null)
        {
            return itemFonts[i];
        }
        if (rowOrder != null && i < rowOrder.length)
        {
            return rowOrder[i] == 1 ? footerLabel : rowOrder[i] == 2 ? bodyLabel : headerLabel;
        }
        return itemFont;
    }

    /**
     * The font that draws the item while it is selected: the selected font in place of the item
     * font. Selectable rows are wrapped and measured in it, so no line changes with the selection.
     */
    private BitmapFont selectedFontOf(int i)
    {
        BitmapFont font = fontOf(i);
        // Only rows that use the list's own item font switch; rows with their own font keep it.
        return font == itemFont ? selectedFont : font;
    }

    private BitmapFont drawFontOf(int i)
    {
        return i == selected ? selectedFontOf(i) : fontOf(i);
    }

    /** Splits at backslash-n and wraps each part at spaces to the width. */
    private static String[] wrap(String text, BitmapFont font, int width)
    {
        Vector out = new Vector();
        for (int start = 0;;)
        {
            // The two-character sequence backslash and n is searched, not a newline character; an
            // empty text, or a break at the end, yields an empty line.
            int end = text.indexOf("\\n", start);
            String part = text.substring(start, end == -1 ? text.length() : end);
            // A one-character part is never split, even when it is wider than width.
            while (part.length() > 1 && font.getStringWidth(part) > width)
            {
                int fit = 1;
                // Counts the leading characters that fit, always at least one, so every pass of
                // the outer loop shortens the part.
                while (fit < part.length() && font.getStringWidth(part.substring(0, fit + 1)) <= width)
                {
                    fit++;
                }
                // Breaks at the last space at or before index fit when there is one past the
                // start; otherwise the word is cut. For example, with "ab cd" where four
                // characters fit, fit is 4 and the space is at 2, so "ab" is emitted and "cd"
                // remains.
                int space = part.lastIndexOf(' ', fit);
                if (space > 0)
                {
                    fit = space;
                }
                out.addElement(part.substring(0, fit));
                // Trimming drops the space at the break, and any other leading or trailing spaces,
                // from the rest.
                part = part.substring(fit).trim();
            }
            out.addElement(part);
            if (end == -1)
            {
                break;
            }
            // Skips both characters of the break.
            start = end + 2;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    private boolean isSelectable(int i)
    {
        // Type 0 rows and choice rows are selectable; an unused index never is.
        return used[i] && (types[i] == 0 || choice[i]);
    }

    /** The next selectable item from i in direction dir, wrapping; -1 when there is none. */
    private int step(int i, int dir)
    {
        for (int n = 0; n < itemCount; n++)
        {
            // Adding itemCount keeps the modulo non-negative when dir is -1; for example, with 5
            // items, stepping up from 0 tries 4. At most itemCount indices are tried, so the loop
            // ends even when nothing is selectable.
            i = (i + dir + itemCount) % itemCount;
            if (isSelectable(i))
            {
                return i;
            }
        }
        return -1;
    }

    private int visibleHeight()
    {
        // Uses the stored height, not the height last passed to measure.
        return height - titleHeight - (PAD << 1);
    }

    private void scrollBy(int dy)
    {
        // The lower bound is applied last, so content shorter than the view clamps the scroll to
        // 0.
        scroll = Math.max(0, Math.min(scroll + dy, contentHeight - visibleHeight()));
    }

    /** Scrolls so that the selected item is in view. */
    private void showSelected()
    {
        if (selected >= 0)
        {
            // Scrolls only as far as needed: up to the row's top, or down until its bottom meets
            // the bottom of the view.
            int top = itemRects[(selected << 2) + 1];
            int bottom = top + itemRects[(selected << 2) + 3];
            if (top < scroll)
            {
                scroll = top;
            }
            else if (bottom > scroll + visibleHeight())
            {
                scroll = bottom - visibleHeight();
            }
        }
    }

    public void select(int idx)
    {
        // No scrolling happens for -1, which clears the selection.
        selected = idx;
        showSelected();
    }

    /** Puts the command slots on the soft keys; keys are taken from now on. */
    public void activate()
    {
        Canvas.resetScreen();
        for (int i = 0; i < commands.length; i++)
        {
            if (commands[i] != -1)
            {
                Canvas.setSoftKey(commands[i], 0);
            }
        }
        // Clearing the result keeps keys handled before activation from being reported.
        result = null;
    }

    /**
     * type 0 is a press of a raw key code, 1 a release, 3 a command (key is its id). A command
     * in a slot, or fire with slot 0 set, gives {0, command}; a changed choice gives {1, item}.
     */
    public void handleKey(int key, int type)
    {
        if (type == 3)
        {
            // A command that is in neither slot is ignored.
            if (key == commands[0] || key == commands[1])
            {
                result = new int[] {0, key};
            }
            return;
        }
        if (type != 0)
        {
            return;
        }
        // Keys are compared as keypad characters: 2 and 8 move, 4 and 6 change a choice, and 5 is
        // fire.
        int keyChar = Canvas.translateKey(key);
        boolean onChoice = selected >= 0 && choice[selected];
        if (keyChar == '2' || keyChar == '8')
        {
            int dir = keyChar == '2' ? -1 : 1;
            if (selected >= 0)
            {
                selected = step(selected, dir);
                showSelected();
            }
            else
            {
                // With nothing selectable, up and down scroll by one line of the item font
                // instead.
                scrollBy(dir * itemFont.getLineHeight());
            }
        }
        else if (onChoice && (keyChar == '4' || keyChar == '6' || keyChar == '5'))
        {
            // The number of choices comes from the texts, else from the images, else it is 2.
            int count = choices[selected] != null ? choices[selected].length
                    : choiceImages[selected] != null ? choiceImages[selected].length : 2;
            // Left adds count - 1, which steps back without going negative, while right and fire
            // step forward. For example, with 3 choices at 0, left gives 2 and right gives 1.
            toggles[selected] = (toggles[selected] + (keyChar == '4' ? count - 1 : 1)) % count;
            result = new int[] {1, selected};
        }
        else if (keyChar == '5' && commands[0] != -1)
        {
            result = new int[] {0, commands[0]};
        }
    }

    /** Animates the list; returns the result of the keys since the last call once, else null. */
    public int[] update(int elapsed)
    {
        clock += elapsed;
        if (hasTitleSprite && titleSprite != null)
        {
            titleSprite.advance(elapsed);
        }
        for (int i = 0; i < itemCount; i++)
        {
            advance(sprites[i], elapsed);
            advance(labelSprites[i], elapsed);
            advance(choiceSprites[i], elapsed);
        }
        // The pending result is cleared, so the same key is reported only once.
        int[] chosen = result;
        result = null;
        return chosen;
    }

    private static void advance(Sprite sprite, int elapsed)
    {
        if (sprite != null)
        {
            sprite.advance(elapsed);
        }
    }

    public void paint(Graphics g)
    {
        paintAt(g, x, y);
    }

    public void paintAt(Graphics g, int px, int py)
    {
        // Points the shared painter at g; drawBar reads and restores its clip through the painter.
        Canvas.getPainter().setGraphics(g);
        // The caller's clip is saved and restored at the end, because clipRect only narrows it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(px, py, width, height);
        if (layout == 4 || layout == 5)
        {
            g.setColor(0xFFFFFF);
            g.fillRect(px, py, width, height);
        }
        if (layout == 2 && bordered)
        {
            g.setColor(0xFFFFFF);
            // Using width - 1 and height - 1 keeps the outline's right and bottom edges inside the
            // clip.
            g.drawRect(px, py, width - 1, height - 1);
        }
        if (!hideTitle)
        {
            int cx = px + (width >> 1);
            if (layout != 2)
            {
                // Plain tables (layout 2) skip the header bar.
                drawBar(headerSprites, px, py, width, titleHeight);
            }
            if (hasTitleSprite && titleSprite != null)
            {
                // The shift applies to the whole difference, so the title sprite is centred
                // vertically in the title row.
                titleSprite.draw(cx - (titleSprite.getFrameWidth() >> 1), py + (titleHeight - titleSprite.getFrameHeight() >> 1));
            }
            else if (titleImage != null)
            {
                g.drawImage(titleImage, cx, py + (titleHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
            else
            {
                if (titleBar != null)
                {
                    titleBar.draw(cx - (titleBar.getFrameWidth() >> 1), py + (titleHeight - titleBar.getFrameHeight() >> 1));
                }
                titleFont.drawString(g, title, cx, py + (titleHeight - titleFont.getLineHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            }
        }
        int top = py + titleHeight + PAD;
        int visible = visibleHeight();
        g.clipRect(px, top, width, visible);
        // With bit 1 set and content shorter than the view, the rows move down by half the spare
        // height. For example, visible 100 and content 60 give an offset of 20.
        int offset = (align & 2) != 0 && contentHeight < visible ? visible - contentHeight >> 1 : 0;
        for (int i = 0; i < itemCount; i++)
        {
            int rowY = top + offset + itemRects[(i << 2) + 1] - scroll;
            int rowH = itemRects[(i << 2) + 3];
            // Only rows that overlap the view are painted, and the clip trims the ones that are
            // partly outside it.
            if (used[i] && rowY < top + visible && rowY + rowH > top)
            {
                paintItem(g, i, px, rowY, rowH);
            }
        }
        if (hasScrollbar && contentHeight > 0)
        {
            int barX = px + width - SCROLLBAR + 2;
            g.setColor(0xC0C0C0);
            g.fillRect(barX, top, SCROLLBAR - 4, visible);
            g.setColor(0x404040);
            // The thumb's position and size scale with the view. For example, visible 100, content
            // 400 and scroll 150 put a 25-pixel thumb 37 pixels down; the thumb is never shorter
            // than 2 pixels.
            g.fillRect(barX, top + scroll * visible / contentHeight, SCROLLBAR - 4,
                    Math.max(2, visible * visible / contentHeight));
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void paintItem(Graphics g, int i, int px, int rowY, int rowH)
    {
        // The bar is drawn before the blink test, so a row in its hidden span still shows its
        // selection bar.
        if (i == selected && layout != 2)
        {
            drawBar(bodySprites, px + PAD, rowY, textAreaWidth, rowH);
        }
        if (frameDelays != null && i < frameDelays.length && frameDelays[i] != null && !blinkOn(frameDelays[i]))
        {
            return;
        }
        int ix = px + itemRects[i << 2];
        int right = ix + itemRects[(i << 2) + 2];
        ix = drawSprite(labelSprites[i], ix, rowY, rowH);
        ix = drawSprite(sprites[i], ix, rowY, rowH);
        Image image = imageOf(i);
        if (image != null)
        {
            g.drawImage(image, ix, rowY + (rowH - image.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
            ix += image.getWidth() + PAD;
        }
        BitmapFont font = drawFontOf(i);
        int lineH = font.getLineHeight();
        if (lines[i] != null)
        {
            // The text width leaves room for the choice column and its pad at the right end of the
            // row.
            int textW = right - ix - (choice[i] ? choiceWidthOf(i) + PAD : 0);
            // The block of lines is centred vertically in the row.
            int ly = rowY + (rowH - lines[i].length * lineH >> 1);
            for (int k = 0; k < lines[i].length; k++, ly += lineH)
            {
                int w = font.getStringWidth(lines[i][k]);
                int lx = (align & 1) != 0 ? ix + (textW - w >> 1) : (align & 4) != 0 ? ix + textW - w : ix;
                font.drawString(g, lines[i][k], lx, ly, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (choice[i])
        {
            // The choice is drawn at the start of a column that ends at the row's right edge.
            int cx = right - choiceWidthOf(i);
            int t = toggles[i];
            if (choiceSprites[i] != null)
            {
                // A toggle past the sprite's frame count leaves the sprite on whatever frame it
                // already shows.
                if (t < choiceSprites[i].getFrameCount())
                {
                    choiceSprites[i].setFrameIndex(t);
                }
                drawSprite(choiceSprites[i], cx, rowY, rowH);
            }
            else if (choiceImages[i] != null && t < choiceImages[i].length && choiceImages[i][t] != null)
            {
                g.drawImage(choiceImages[i][t], cx, rowY + (rowH >> 1), Graphics.LEFT | Graphics.VCENTER);
            }
            else if (choices[i] != null && t < choices[i].length)
            {
                font.drawString(g, choices[i][t], cx, rowY + (rowH - font.getLineHeight() >> 1), Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    private int choiceWidthOf(int i)
    {
        return Math.max(choiceWidths[i], choiceSprites[i] != null ? choiceSprites[i].getFrameWidth() : 0);
    }

    /** Draws a sprite at the row's left and returns the x after it. */
    private static int drawSprite(Sprite sprite, int x, int rowY, int rowH)
    {
        if (sprite == null)
        {
            return x;
        }
        sprite.draw(x, rowY + (rowH - sprite.getFrameHeight() >> 1));
        return x + sprite.getFrameWidth() + PAD;
    }

    /** frameDelays alternate shown and hidden spans, starting shown. */
    private boolean blinkOn(int[] delays)
    {
        int total = 0;
        for (int k = 0; k < delays.length; k++)
        {
            total += delays[k];
        }
        // A zero total avoids division by zero and keeps t at 0, so the row stays shown.
        int t = total > 0 ? clock % total : 0;
        int k = 0;
        // For example, with delays {300, 200} and clock 1300, t is 300; it passes the first span,
        // so k becomes 1 and the row is hidden until t reaches 500. The last span is never
        // subtracted, so t always lands in some span.
        while (k < delays.length - 1 && t >= delays[k])
        {
            t -= delays[k++];
        }
        return (k & 1) == 0;
    }

    /** A row bar: left end, middle tiled under a clip, right end. */
    private static void drawBar(Sprite bar, int bx, int by, int bw, int bh)
    {
        // Three animations are needed; with fewer, nothing is drawn.
        if (bar == null || bar.getAnimationCount() < 3)
        {
            return;
        }
        Painter painter = Canvas.getPainter();
        int clipX = painter.getClipX();
        int clipY = painter.getClipY();
        int clipW = painter.getClipWidth();
        int clipH = painter.getClipHeight();
        // Each end's width is read from its own animation before it is drawn, so the two ends can
        // differ in width.
        bar.setAnimation(0, -1, true);
        int leftW = bar.getFrameWidth();
        bar.draw(bx, by + (bh - bar.getFrameHeight() >> 1));
        bar.setAnimation(1, -1, true);
        int rightW = bar.getFrameWidth();
        bar.draw(bx + bw - rightW, by + (bh - bar.getFrameHeight() >> 1));
        bar.setAnimation(2, -1, true);
        int midW = bar.getFrameWidth();
        // The middle is clipped between the two ends, so the last tile is cut where the right end
        // starts.
        painter.g.clipRect(bx + leftW, by, bw - leftW - rightW, bh);
        // midW > 0 keeps a zero-width frame from looping forever.
        for (int mx = bx + leftW; midW > 0 && mx < bx + bw - rightW; mx += midW)
        {
            bar.draw(mx, by + (bh - bar.getFrameHeight() >> 1));
        }
        painter.setClip(clipX, clipY, clipW, clipH);
    }

    /** Drops the items and sprites; the soft keys stay as they are. */
    public void release()
    {
        texts = null;
        images = null;
        sprites = null;
        labelSprites = null;
        choiceSprites = null;
        choiceImages = null;
        titleSprite = null;
        titleImage = null;
        lines = null;
        // With itemCount at 0, the per-item loops in layout, update and paint do not touch the
        // nulled arrays.
        itemCount = 0;
    }
}
