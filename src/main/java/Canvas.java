import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The engine's static facade: screen metrics, the shared Painter, resources by id, texts and
 * languages, application properties, records, soft-key commands, the key queue and music.
 * Not javax.microedition.lcdui.Canvas: the real canvas is Screen.Surface.
 */
public final class Canvas
{
    /** Application attribute names of the numbered properties; null where no number is used. */
    private static final String[] PROPERTY_NAMES = {
        null, null, "Carrier", null, null, "More-Games-Links", null, "Language", null, null,
        "Trial-Link", "Trial-Timeout", "Trial-Max-Uses", null, null, null, "Cheats", null, null, null,
        null, null, null, null, null, "More-Games-Removed"
    };

    private static final Painter painter = new Painter();
    private static BitmapFont font;
    private static String[][] languages;
    private static int languageIndex;
    private static Hashtable texts;
    private static final Hashtable commands = new Hashtable();
    private static final int[] softKeys = {-1, -1};
    private static final Vector input = new Vector();
    private static Player player;
    private static int track = -1;
    private static int volume = 3;

    private Canvas()
    {
    }

    public static int getWidth()
    {
        // Falls back to 240 x 320 until Screen.display exists.
        return Screen.display != null ? Screen.display.getWidth() : 240;
    }

    public static int getHeight()
    {
        return Screen.display != null ? Screen.display.getHeight() : 320;
    }

    public static int getSoftkeyHeight()
    {
        // 4 px of padding over the line height; with no font set this gives 16.
        return (font != null ? font.getLineHeight() : 12) + 4;
    }

    public static Painter getPainter()
    {
        return painter;
    }

    /** The font of the soft-key labels. */
    public static void setFont(BitmapFont labelFont)
    {
        font = labelFont;
    }

    static BitmapFont getFont()
    {
        return font;
    }

    /** Chooses the language by its slot in the language list. */
    public static void setMode(int slot)
    {
        // Entries are {name, code}, so [1] is the code setLanguage matches.
        setLanguage(getLanguages()[slot][1]);
    }

    // ---- resources: id is (pack << 16) | index, one file res/<id> each

    public static byte[] readBytes(int id)
    {
        return readAll(Canvas.class.getResourceAsStream("/res/" + id));
    }

    private static byte[] readAll(InputStream in)
    {
        if (in == null)
        {
            return null;
        }
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read() returns -1 (end of stream) or 0.
            for (int n; (n = in.read(buffer)) > 0;)
            {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public static DataReader loadAsset(int id)
    {
        byte[] data = readBytes(id);
        return data != null ? new DataReader(data) : null;
    }

    public static DataInputStream openStream(int id) throws IOException
    {
        byte[] data = readBytes(id);
        if (data == null)
        {
            throw new IOException("no resource " + id);
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static Image getImage(int id)
    {
        return id == -1 ? null : ImageBank.loadFrame(id).image;
    }

    // ---- texts and languages

    public static String[][] getLanguages()
    {
        if (languages == null)
        {
            // The index is decoded in the platform's default encoding; each line reads code=name.
            String[] lines = split(new String(readAll(Canvas.class.getResourceAsStream("/lang/index.txt"))));
            Vector list = new Vector();
            for (int i = 0; i < lines.length; i++)
            {
                int eq = lines[i].indexOf('=');
                // eq > 0 skips blank lines, lines without '=' and lines with an empty key.
                if (eq > 0)
                {
                    list.addElement(new String[] {lines[i].substring(eq + 1), lines[i].substring(0, eq)});
                }
            }
            languages = new String[list.size()][];
            list.copyInto(languages);
        }
        return languages;
    }

    public static int getLanguageIndex()
    {
        if (texts == null)
        {
            loadTexts();
        }
        return languageIndex;
    }

    public static void setLanguage(String code)
    {
        String[][] all = getLanguages();
        for (int i = 0; i < all.length; i++)
        {
            // There is no break, so the last match wins; an unknown code keeps the previous index.
            if (all[i][1].equals(code))
            {
                languageIndex = i;
            }
        }
        readTexts(all[languageIndex][1]);
    }

    /** The first load takes the preset language of property 7, else the first one. */
    private static void loadTexts()
    {
        String preset = getProperty(7);
        // The index is reset first, so a preset that matches no language falls back to the first
        // one.
        languageIndex = 0;
        setLanguage(preset != null ? preset.trim() : getLanguages()[0][1]);
    }

    private static void readTexts(String code)
    {
        Hashtable table = new Hashtable();
        byte[] data = readAll(Canvas.class.getResourceAsStream("/lang/" + code + ".txt"));
        String[] lines;
        try
        {
            lines = split(new String(data, "UTF-8"));
        }
        catch (IOException e)
        {
            // UnsupportedEncodingException is an IOException, so a phone without UTF-8 falls back
            // to its default encoding.
            lines = split(new String(data));
        }
        for (int i = 0; i < lines.length; i++)
        {
            int eq = lines[i].indexOf('=');
            if (eq > 0)
            {
                table.put(Integer.valueOf(lines[i].substring(0, eq).trim()), lines[i].substring(eq + 1));
            }
        }
        texts = table;
    }

    private static String[] split(String text)
    {
        Vector lines = new Vector();
        int start = 0;
        for (int end; (end = text.indexOf('\n', start)) != -1; start = end + 1)
        {
            // Lines are trimmed, which also drops the '\r' of CRLF line ends.
            lines.addElement(text.substring(start, end).trim());
        }
        lines.addElement(text.substring(start).trim());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Text id in the current language, "" when the table has none. */
    public static String getText(int id)
    {
        if (texts == null)
        {
            loadTexts();
        }
        String text = (String) texts.get(Integer.valueOf(id));
        return text != null ? text : "";
    }

    /** Replaces {0}, {1}, ... in the template with the arguments. */
    public static String formatText(String template, String[] args)
    {
        StringBuffer result = new StringBuffer(template);
        for (int i = 0; i < args.length; i++)
        {
            String key = "{" + i + "}";
            int at;
            // Each key is replaced everywhere it occurs. Example: "Level {0}" with {"3"} gives
            // "Level 3".
            while ((at = result.toString().indexOf(key)) != -1)
            {
                result.delete(at, at + key.length());
                result.insert(at, args[i]);
            }
        }
        return result.toString();
    }

    /** The line breaks that end a text page: count is the number of breaks. */
    public static String getTextSuffix(int count)
    {
        String suffix = "";
        for (int i = 0; i < count; i++)
        {
            // This appends a backslash and an 'n' as two characters, not a newline; count 2 gives
            // four characters.
            suffix += "\\n";
        }
        return suffix;
    }

    // ---- application properties

    public static String getProperty(int idx)
    {
        // A number out of range or one without a name gives null.
        return idx < PROPERTY_NAMES.length && PROPERTY_NAMES[idx] != null ? getProperty(PROPERTY_NAMES[idx]) : null;
    }

    public static String getProperty(String name)
    {
        return Screen.midlet != null ? Screen.midlet.getAppProperty(name) : null;
    }

    // ---- records

    public static byte[] readRecord(String name)
    {
        try
        {
            // The store is created when missing; only record 1 is ever read.
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** The record as a reader; null when it is missing or empty, so that defaults apply. */
    public static DataReader loadRecord(String name)
    {
        byte[] data = readRecord(name);
        return data != null && data.length > 0 ? new DataReader(data) : null;
    }

    /** Writes the record at once; flag is kept for the callers' sake and has no effect. */
    public static void saveRecord(String name, byte[] data, int flag)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // A new store gets its first record from addRecord; later saves overwrite record 1.
            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            // a full or missing store keeps the old record
        }
    }

    /** A null reader stores an empty record. */
    public static void saveRecord(String name, DataReader data, int flag)
    {
        saveRecord(name, data != null ? data.toByteArray() : new byte[0], flag);
    }

    // ---- commands, soft keys and key input

    public static void addCommand(int cmdId, int labelTextId, Image icon, int type)
    {
        commands.put(Integer.valueOf(cmdId), new Object[] {Integer.valueOf(labelTextId), icon, Integer.valueOf(type)});
    }

    public static int getCommandType(int cmdId)
    {
        Object[] command = (Object[]) commands.get(Integer.valueOf(cmdId));
        return command != null ? ((Integer) command[2]).intValue() : -1;
    }

    /** The label of a command in the current language. */
    public static String getCommandLabel(int cmdId)
    {
        Object[] command = (Object[]) commands.get(Integer.valueOf(cmdId));
        return command != null ? getText(((Integer) command[0]).intValue()) : "";
    }

    /** Clears the soft keys. */
    public static void resetScreen()
    {
        softKeys[0] = -1;
        softKeys[1] = -1;
    }

    /** Puts a command on its soft key: type 1 (Back, Exit, Menu) on the right, the others on the left. */
    public static void setSoftKey(int cmdId, int flag)
    {
        // A later command of the same side replaces the earlier one.
        softKeys[getCommandType(cmdId) == 1 ? 1 : 0] = cmdId;
    }

    /** The command on soft key 0 (left) or 1 (right), -1 when none. */
    static int getSoftKey(int index)
    {
        return softKeys[index];
    }

    static void queueInput(int key, int type)
    {
        // The queue is locked on both adding and polling, since adding and polling may happen on
        // different threads.
        synchronized (input)
        {
            input.addElement(new int[] {key, type});
        }
    }

    /** The next queued input as {key, type}, null when none: type 0 press, 1 release, 3 command. */
    public static int[] pollInput()
    {
        synchronized (input)
        {
            if (input.isEmpty())
            {
                return null;
            }
            // First in, first out.
            int[] event = (int[]) input.elementAt(0);
            input.removeElementAt(0);
            return event;
        }
    }

    /** Digit keys stay as they are; the arrows and fire become '2', '4', '6', '8' and '5'. */
    public static int translateKey(int keyCode)
    {
        if (keyCode >= '0' && keyCode <= '9')
        {
            return keyCode;
        }
        int action = 0;
        try
        {
            action = Screen.display != null ? Screen.display.getGameAction(keyCode) : 0;
        }
        catch (IllegalArgumentException e)
        {
            // not a key of this phone
        }
        // The raw codes -1 to -5 map as well, for keys whose game action is missing.
        if (action == javax.microedition.lcdui.Canvas.UP || keyCode == -1) return '2';
        if (action == javax.microedition.lcdui.Canvas.DOWN || keyCode == -2) return '8';
        if (action == javax.microedition.lcdui.Canvas.LEFT || keyCode == -3) return '4';
        if (action == javax.microedition.lcdui.Canvas.RIGHT || keyCode == -4) return '6';
        if (action == javax.microedition.lcdui.Canvas.FIRE || keyCode == -5) return '5';
        return keyCode;
    }

    public static void resumeGame()
    {
        Screen.midlet.resumeGame();
    }

    // ---- music; a phone without sound plays nothing and goes on

    /** Plays a track, -1 looping forever; track -1 plays the current track again at the volume now set. */
    public static void play(int resId, int loops)
    {
        if (resId == -1)
        {
            // Replaying the current track always loops forever, whatever loops was.
            resId = track;
            loops = -1;
        }
        // The old player is closed first, so at most one plays.
        halt();
        // The track is kept even at volume 0, so a later play(-1) after the volume is raised picks
        // it up again.
        track = resId;
        if (resId == -1 || volume == 0)
        {
            return;
        }
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(readBytes(resId)), "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null)
            {
                // Levels 1, 2 and 3 map to 33, 66 and 100.
                control.setLevel(volume * 100 / 3);
            }
            player.start();
        }
        catch (Throwable e)
        {
            // Any failure to play leaves no player and no sound; the game goes on.
            player = null;
        }
    }

    public static void stopMusic()
    {
        halt();
        track = -1;
    }

    private static void halt()
    {
        if (player != null)
        {
            try
            {
                player.close();
            }
            catch (Throwable e)
            {
                // the player is gone either way
            }
            player = null;
        }
    }

    public static int getVolume()
    {
        return volume;
    }

    /** 0 is off; 3 is full. */
    public static void setVolume(int level)
    {
        // Raising the volume does not restart the music; play(-1) does.
        volume = level;
        if (level == 0)
        {
            halt();
        }
    }

    // ---- trial

    private static TrialController trial;

    /** The one TrialController of this launch, made on the first call (which counts the use). */
    public static TrialController getTrial()
    {
        if (trial == null)
        {
            trial = new TrialController();
        }
        return trial;
    }
}
