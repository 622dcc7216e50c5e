
import javax.microedition.lcdui.Graphics;


/**
 * A MIDlet for tests that need the shipped JAD's properties, the phone's records and the list
 * fonts but not the running game: it becomes Screen.midlet, and destroyApp only records the call.
 */
final class JadHost extends Screen
{
    private static Screen foundMidlet;
    boolean destroyed;

    /** Loads dccoil.jad into the phone, the palettes and the list fonts; a new host is the MIDlet. */
    static JadHost launch() throws Exception
    {
        Phone.init();
        Phone.loadJad();
        // Kept so that close() can give the phone its own MIDlet back.
        foundMidlet = Screen.midlet;
        JadHost host = new JadHost();
        Screen.midlet = host;
        ImageBank.loadPalettes();
        // The three list fonts are statics, so ItemLists built later can measure and draw text
        // without the game running.
        ItemList.headerLabel = new BitmapFont(ImageBank.loadFrame(65552), Canvas.loadAsset(65540), null, 0, -1);
        ItemList.bodyLabel = new BitmapFont(ImageBank.loadFrame(65551), Canvas.loadAsset(65539), null, 0xFFFFFF, 0);
        ItemList.footerLabel = new BitmapFont(ImageBank.loadFrame(65550), Canvas.loadAsset(65538), null, 0xFFFF00, 0);
        return host;
    }

    /** Sets a JAD property for this test; null removes it. */
    static void setProperty(String name, String value)
    {
        if (value == null)
        {
            // Main attributes are keyed by Attributes.Name, so a plain String key would remove
            // nothing.
            Phone.jad.getMainAttributes().remove(new java.util.jar.Attributes.Name(name));
        }
        else
        {
            Phone.jad.getMainAttributes().putValue(name, value);
        }
    }

    /** Gives the phone back its own MIDlet. */
    static void close() throws Exception
    {
        // Only the MIDlet is restored; JAD properties and records set by a test stay as they are.
        Screen.midlet = foundMidlet;
    }

    public void destroyApp(boolean unconditional)
    {
        destroyed = true;
    }

    public void update(int delta)
    {
    }

    public void paint(Graphics g)
    {
    }

    public void paintLoading(Graphics g)
    {
    }

    public void handlePointer(int x, int y)
    {
    }

    public void handleEvent(int code)
    {
    }

    public void show(int mode)
    {
    }
}
