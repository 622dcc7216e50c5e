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

/**
 * The emulated phone for tests: MicroEmulator's default device without a window, records in
 * memory and the shipped JAD's properties, with the MIDlet loaded by the test's own class loader.
 */
public final class Phone
{
    /** Links the game asked the phone to open. */
    static final List<String> opened = new ArrayList<String>();
    static Common common;

    /** Sets the phone up once; start() then launches the MIDlet DCCoil on it. */
    static synchronized void init()
    {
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
            public java.io.InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { opened.add(url); return false; }
        };
        common = new Common(context);
        List<String> args = new ArrayList<String>();
        args.add("--usesystemclassloader");
        args.add("--rms");
        args.add("memory");
        args.add("--propertiesjad");
        args.add(new java.io.File("dccoil.jad").getAbsolutePath());
        args.add("DCCoil");
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    /** Launches the MIDlet DCCoil on the phone, as the phone's menu would. */
    static void start()
    {
        init();
        common.initMIDlet(true);
    }
}
