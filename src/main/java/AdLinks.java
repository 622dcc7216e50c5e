import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class AdLinks implements Runnable
{
    static ItemList activeList;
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
    static int total;

    public final void run() {
        // The click is remembered as failed when the URL cannot be opened.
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
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        // The first pass only counts pieces. For example, "a!.!b!.!c" gives 3.
        while (n3 < text.length()) {
            ++n;
            if ((n3 = text.indexOf("!.!", n3)) == -1) {
                break;
            }
            n3 += "!.!".length();
        }
        final String[] array = new String[n];
        final String text2 = Canvas.getText(93);
        for (int i = 0; i < n; ++i) {
            if ((n3 = text.indexOf("!.!", n2)) == -1) {
                n3 = text.length();
            }
            if (n2 < n3) {
                final String substring = text.substring(n2, n3);
                if ("none".equals(substring)) {
                    array[i] = null;
                }
                else if (!"nolink".equals(substring)) {
                    String string = substring;
                    if (string.indexOf("aid=") == -1) {
                        string = string + "&aid=" + 4;
                    }
                    if (string.indexOf("clk=") == -1) {
                        string = string + "&clk=" + 0;
                    }
                    if (string.indexOf("car=") == -1) {
                        string = string + "&car=" + Canvas.getProperty(2);
                    }
                    if (string.indexOf("lng") == -1) {
                        string = string + "&lng=" + text2;
                    }
                    array[i] = string;
                }
                else {
                    array[i] = "nolink";
                }
            }
            else {
                array[i] = "nolink";
            }
            final String property;
            // A non-empty DCHOC-GMG-<index> property replaces the parsed entry. "none", or a value
            // equal to text 25, removes it.
            if ((property = Canvas.getProperty("DCHOC-GMG-" + i)) != null && !property.equals("")) {
                String s;
                if ((s = property.trim()).equals("none") || s.equals(Canvas.getProperty(25))) {
                    s = null;
                }
                array[i] = s;
            }
            n2 = n3 + "!.!".length();
        }
        return array;
    }

    public static void loadMenuData() {
        final byte[] bytes = Canvas.readBytes(65546);
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            final byte byte1;
            // The first byte is the entry count. Each entry then gives four ints, stored
            // column-wise in data[0..3].
            AdLinks.data = new int[4][byte1 = dataInputStream.readByte()];
            for (int i = 0; i < byte1; ++i) {
                for (int j = 0; j < 4; ++j) {
                    AdLinks.data[j][i] = dataInputStream.readInt();
                }
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        }
        catch (IOException ex) {}
        Canvas.addCommand(34, 92, null, 0);
        final String[] loadLinks = loadLinks();
        // Text and image ids from data are indexed by link position, so data must have at least as
        // many entries as there are links.
        buildMenu(AdLinks.data[1], AdLinks.data[3], AdLinks.data[0], AdLinks.data[2], loadLinks, 34, 5);
    }

    private static void buildMenu(final int[] array, final int[] array2, final int[] array3, final int[] array4, final String[] array5, final int n, final int n2) {
        final int length;
        final String[] array6 = new String[length = array.length];
        final Image[] array7 = new Image[length];
        final String[] array8 = new String[length];
        final Image[] array9 = new Image[length];
        for (int i = 0; i < length; ++i) {
            array6[i] = Canvas.getText(array[i]);
            array7[i] = Canvas.getImage(array2[i]);
            array8[i] = Canvas.getText(array3[i]);
            array9[i] = Canvas.getImage(array4[i]);
        }
        final String[] array10 = array8;
        final Image[] array11 = array9;
        final String[] array12 = array6;
        final Image[] array13 = array7;
        AdLinks.links = array5;
        AdLinks.total = 0;
        for (int j = 0; j < array5.length; ++j) {
            if (array5[j] != null) {
                ++AdLinks.total;
            }
        }
        AdLinks.index = 34;
        int screenHeight = 0;
        // Arrows appear only when there is more than one screen. The screens are narrowed by both
        // arrow widths plus 10 pixels.
        if (AdLinks.total > 1) {
            AdLinks.leftArrow = Canvas.getImage(65544);
            AdLinks.rightArrow = Canvas.getImage(65545);
            screenHeight = AdLinks.leftArrow.getWidth() + AdLinks.rightArrow.getWidth() + 10;
        }
        // Only non-null links get a screen, so links and screens share compacted indexes that
        // differ from the indexes in data.
        AdLinks.links = new String[AdLinks.total];
        AdLinks.pages = new ItemList[AdLinks.total];
        int total = 0;
        for (int k = 0; k < array5.length; ++k) {
            if (array5[k] != null) {
                AdLinks.links[total] = array5[k];
                int n3 = 0;
                Image image = null;
                if (array13[k] != null) {
                    image = array13[k];
                }
                String text = null;
                if (array12[k] != null) {
                    text = array12[k];
                }
                Image image2 = null;
                if (array11[k] != null) {
                    image2 = array11[k];
                    // The layout flag is set only when a second image exists. That image takes
                    // item slot 0 and pushes the text to slot 1.
                    n3 = 1;
                }
                String text2 = null;
                if (array10[k] != null) {
                    final String s = array10[k];
                    text2 = s + Canvas.getTextSuffix(2);
                }
                final ItemList list;
                (list = new ItemList()).setup(1, 2, n3);
                list.setTitle(text, image, 1);
                int n5 = 0;
                if (image2 != null) {
                    list.setItem(0, 1, null, new Image[] { image2 }, 0);
                    n5 = 1;
                }
                list.setItem(n5, 1, text2, null, 0);
                list.commands[0] = n;
                list.commands[1] = n2;
                final int width = Canvas.getWidth() - screenHeight;
                final int height = Canvas.getHeight();
                list.setSize(width, height, false);
                AdLinks.pages[total] = list;
                total++;
            }
        }
        final String text3 = Canvas.getText(49);
        (AdLinks.secondScreen = new ItemList()).setup(1, 1, 0);
        AdLinks.secondScreen.setTitle(text3, null, 1);
        AdLinks.secondScreen.setItem(0, 1, Canvas.getText(94), null, 0);
        AdLinks.secondScreen.commands[0] = 1;
        AdLinks.secondScreen.setSize(Canvas.getWidth(), Canvas.getHeight(), false);
        (AdLinks.firstScreen = new ItemList()).setup(1, 1, 0);
        AdLinks.firstScreen.setTitle(text3, null, 1);
        AdLinks.firstScreen.setItem(0, 1, Canvas.getText(95), null, 0);
        AdLinks.firstScreen.commands[0] = 1;
        AdLinks.firstScreen.setSize(Canvas.getWidth(), Canvas.getHeight(), false);
    }
}
