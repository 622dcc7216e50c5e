/*
 * Builds a set of paged link screens from bundled data and configurable link strings. loadMenuData
 * reads a four-row table of text and image ids, registers a command, and passes the table and the
 * output of loadLinks to buildMenu. loadLinks splits a property on "!.!" and adds missing query
 * parameters to each link. buildMenu keeps only non-null links and creates one ItemList per kept
 * link in pages, plus two single-item screens. run opens adUrl on another thread; a failed open
 * sets pageIndex to -1.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class AdLinks implements Runnable
{
    static ItemList activeList;
    /**
     * One list per kept link, in the same order as links, so pages[i] shows the entry whose URL is
     * links[i].
     */
    static ItemList[] pages;
    static String adUrl;
    static int shownIndex;
    static int pageIndex;
    static int savedIndex;
    public static int elapsed;
    static String[] links;
    static ItemList firstScreen;
    static ItemList secondScreen;
    static Image leftArrow;
    static Image rightArrow;
    static int index;
    private static int[][] data;
    /**
     * Count of non-null entries, which is the length of both links and pages after buildMenu.
     */
    static int total;

    public final void run() {
        // Only a failed open is recorded here, as pageIndex -1; a successful open changes no
        // state.
        if (!Screen.openUrl(AdLinks.adUrl)) {
            AdLinks.pageIndex = -1;
        }
    }

    // Links are separated by "!.!"
    private static String[] loadLinks() {
        final String text;
        if ((text = Canvas.getProperty(5)) == null) {
            return new String[] { "none" };
        }
        // This first pass only counts segments. "a!.!b" gives 2, "a!.!" gives 1 because the loop
        // stops once end reaches the text length, and an empty text gives a zero-length array.
        int count = 0;
        int start = 0;
        int end = 0;
        while (end < text.length()) {
            ++count;
            if ((end = text.indexOf("!.!", end)) == -1) {
                break;
            }
            end += "!.!".length();
        }
        final String[] entries = new String[count];
        // The language text is fetched once and reused for every link.
        final String language = Canvas.getText(93);
        for (int i = 0; i < count; ++i) {
            // The last segment has no separator after it, so it runs to the end of the text.
            if ((end = text.indexOf("!.!", start)) == -1) {
                end = text.length();
            }
            // An empty segment, such as two separators in a row, becomes "nolink".
            if (start < end) {
                final String substring = text.substring(start, end);
                // "none" becomes null, which buildMenu drops, while "nolink" is kept as a string
                // and still gets a page.
                if ("none".equals(substring)) {
                    entries[i] = null;
                }
                else if (!"nolink".equals(substring)) {
                    String url = substring;
                    // Each parameter is added only when the link lacks it. "p?q=1" becomes
                    // "p?q=1&aid=4&clk=0&car=" plus property 2, then "&lng=" plus the language
                    // text. The last check looks for "lng" without "=".
                    if (url.indexOf("aid=") == -1) {
                        url = url + "&aid=" + 4;
                    }
                    if (url.indexOf("clk=") == -1) {
                        url = url + "&clk=" + 0;
                    }
                    if (url.indexOf("car=") == -1) {
                        url = url + "&car=" + Canvas.getProperty(2);
                    }
                    if (url.indexOf("lng") == -1) {
                        url = url + "&lng=" + language;
                    }
                    entries[i] = url;
                }
                else {
                    entries[i] = "nolink";
                }
            }
            else {
                entries[i] = "nolink";
            }
            final String property;
            // A non-empty per-index property replaces the parsed entry, even one that was "none"
            // or "nolink". Its trimmed value is cleared to null when it is "none" or equals
            // property 25.
            if ((property = Canvas.getProperty("DCHOC-GMG-" + i)) != null && !property.equals("")) {
                String value;
                if ((value = property.trim()).equals("none") || value.equals(Canvas.getProperty(25))) {
                    value = null;
                }
                entries[i] = value;
            }
            // This skips past the separator. After the last segment start goes beyond the text,
            // which does no harm because the loop then ends.
            start = end + "!.!".length();
        }
        return entries;
    }

    public static void loadMenuData() {
        // The resource holds one signed count byte, then four ints per item; the j-th int of item
        // i goes to data[j][i], so each row of data is one field across all items.
        final byte[] bytes = Canvas.readBytes(65546);
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            final byte count;
            AdLinks.data = new int[4][count = dataInputStream.readByte()];
            for (int i = 0; i < count; ++i) {
                for (int j = 0; j < 4; ++j) {
                    AdLinks.data[j][i] = dataInputStream.readInt();
                }
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        }
        catch (IOException ex) {}
        Canvas.addCommand(34, 92, null, 0);
        // Row 1 supplies title ids, row 3 icon ids, row 0 body text ids and row 2 image ids.
        buildMenu(AdLinks.data[1], AdLinks.data[3], AdLinks.data[0], AdLinks.data[2], loadLinks(), 34, 5);
    }

    private static void buildMenu(final int[] titleIds, final int[] iconIds, final int[] textIds, final int[] imageIds, final String[] entries, final int command, final int backCommand) {
        final int length;
        // The table length sizes every per-item array. Entries are indexed in parallel with these
        // arrays, so there must be no more entries than table items.
        final String[] titles = new String[length = titleIds.length];
        final Image[] icons = new Image[length];
        final String[] texts = new String[length];
        final Image[] images = new Image[length];
        for (int i = 0; i < length; ++i) {
            titles[i] = Canvas.getText(titleIds[i]);
            icons[i] = Canvas.getImage(iconIds[i]);
            texts[i] = Canvas.getText(textIds[i]);
            images[i] = Canvas.getImage(imageIds[i]);
        }
        AdLinks.links = entries;
        AdLinks.total = 0;
        for (int j = 0; j < entries.length; ++j) {
            if (entries[j] != null) {
                ++AdLinks.total;
            }
        }
        AdLinks.index = 34;
        int arrowWidth = 0;
        // Arrows are loaded only when there is more than one page. arrowWidth reserves both arrow
        // widths plus 10 pixels; for example, two 8-pixel arrows on a 240-pixel screen leave pages
        // 214 pixels wide.
        if (AdLinks.total > 1) {
            AdLinks.leftArrow = Canvas.getImage(65544);
            AdLinks.rightArrow = Canvas.getImage(65545);
            arrowWidth = AdLinks.leftArrow.getWidth() + AdLinks.rightArrow.getWidth() + 10;
        }
        // This replaces the full entry array stored above with a compact one that holds only the
        // non-null entries, aligned with pages by the counter page.
        AdLinks.links = new String[AdLinks.total];
        AdLinks.pages = new ItemList[AdLinks.total];
        int page = 0;
        for (int k = 0; k < entries.length; ++k) {
            if (entries[k] != null) {
                AdLinks.links[page] = entries[k];
                int layout = 0;
                final Image icon = icons[k];
                final String title = titles[k];
                Image image = null;
                // A page with an image uses layout 1 and places the image in item 0, which moves
                // the body text to slot 1.
                if (images[k] != null) {
                    image = images[k];
                    layout = 1;
                }
                String body = null;
                if (texts[k] != null) {
                    body = texts[k] + Canvas.getTextSuffix(2);
                }
                final ItemList list;
                (list = new ItemList()).setup(1, 2, layout);
                list.setTitle(title, icon, 1);
                int textSlot = 0;
                if (image != null) {
                    list.setItem(0, 1, null, new Image[] { image }, 0);
                    textSlot = 1;
                }
                list.setItem(textSlot, 1, body, null, 0);
                // Slot 0 carries the caller's action command and slot 1 its back command.
                list.commands[0] = command;
                list.commands[1] = backCommand;
                final int width = Canvas.getWidth() - arrowWidth;
                final int height = Canvas.getHeight();
                list.setSize(width, height, false);
                AdLinks.pages[page] = list;
                page++;
            }
        }
        // Both extra screens share title 49 and command 1 and fill the whole screen; they differ
        // only in their body text (94 versus 95).
        final String title = Canvas.getText(49);
        (AdLinks.secondScreen = new ItemList()).setup(1, 1, 0);
        AdLinks.secondScreen.setTitle(title, null, 1);
        AdLinks.secondScreen.setItem(0, 1, Canvas.getText(94), null, 0);
        AdLinks.secondScreen.commands[0] = 1;
        AdLinks.secondScreen.setSize(Canvas.getWidth(), Canvas.getHeight(), false);
        (AdLinks.firstScreen = new ItemList()).setup(1, 1, 0);
        AdLinks.firstScreen.setTitle(title, null, 1);
        AdLinks.firstScreen.setItem(0, 1, Canvas.getText(95), null, 0);
        AdLinks.firstScreen.commands[0] = 1;
        AdLinks.firstScreen.setSize(Canvas.getWidth(), Canvas.getHeight(), false);
    }
}
