import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;

/**
 * The emulated phone for tests: MicroEmulator's default device without a window, records in
 * memory and the shipped JAD's properties, with the MIDlet's classes those of the test itself.
 */
public final class Phone
{
    /** Links the game asked the phone to open. */
    static final List<String> opened = new ArrayList<String>();
    /** Set: the phone has no browser for links and refuses them (ConnectionNotFoundException), as MIDP allows. */
    static boolean refuse;
    /** Set once a MIDlet has told the phone it ended (notifyDestroyed). */
    static boolean ended;
    /**
     * Null until init, and init uses it as its built-once mark.
     */
    static Emulator common;
    /** The shipped JAD's properties, as the phone reads them. */
    static JadProperties jad;

    /** Sets the phone up once. */
    static synchronized void init()
    {
        // Only the first call builds the phone. Later calls keep its in-memory records and its
        // JAD.
        if (common != null)
        {
            return;
        }
        EmulatorContext context = new EmulatorContext()
        {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources come from the test's class path, the same one that holds the MIDlet's
            // classes.
            public java.io.InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url)
            {
                if (refuse)
                {
                    // platformRequest declares no checked exception here, so raise throws it
                    // unwrapped.
                    Phone.<RuntimeException>raise(new javax.microedition.io.ConnectionNotFoundException(url));
                }
                opened.add(url);
                // False under MIDP means the MIDlet need not exit before the link opens.
                return false;
            }
        };
        common = new Emulator(context);
        List<String> args = new ArrayList<String>();
        // The system class loader makes the MIDlet's classes the ones the test reaches by
        // reflection. The "memory" option keeps record stores off disk.
        args.add("--usesystemclassloader");
        args.add("--rms");
        args.add("memory");
        // MicroEmulator's default device, described by its own device.xml.
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        loadJad();
    }

    /** Gives the phone the shipped JAD's properties, as they are in the file. */
    static void loadJad()
    {
        jad = new JadProperties();
        try
        {
            // Read from the working directory. A missing or unreadable file fails the test with
            // AssertionError.
            java.io.InputStream in = new java.io.FileInputStream("dccoil.jad");
            jad.read(in);
            in.close();
        }
        catch (java.io.IOException e)
        {
            throw new AssertionError(e);
        }
        // Needs common, so loadJad works only once init has built it.
        common.useJad();
    }

    /** Throws a checked exception where the emulator's interface declares none. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable e) throws T
    {
        // The cast is unchecked, so a checked exception leaves as T without being wrapped.
        throw (T) e;
    }

    /** MicroEmulator's own emulator, reading the application properties from the shipped JAD. */
    static final class Emulator extends Common
    {
        Emulator(EmulatorContext context)
        {
            super(context);
        }

        void useJad()
        {
            // Gives the emulator the properties loadJad read.
            jad = Phone.jad;
        }

        /** The MIDlet told the phone it has ended. */
        public void notifyDestroyed(org.microemu.MIDletContext context)
        {
            // Recorded before the emulator's own handling. Tests set it back to false themselves.
            ended = true;
            super.notifyDestroyed(context);
        }
    }

}
