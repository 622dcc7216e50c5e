import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the real MIDlet DCCoil on the headless phone, frame by frame in the test's own thread:
 * no loop thread runs, so each frame is DCCoil.update(FRAME) as the loop would call it, and keys
 * and soft-key commands go through the same queue the phone's keys fill.
 */
final class Game
{
    /**
     * 33 ms per frame is about 30 frames a second.
     */
    static final int FRAME = 33;
    static DCCoil midlet;

    /** A new start of the MIDlet on the phone (records kept from earlier starts in this run). */
    static void start()
    {
        Phone.init();
        midlet = new DCCoil();
        // Screen reaches the running MIDlet through this static field, so each start must set it.
        Screen.midlet = midlet;
        // One display surface is kept across starts, and later starts reuse it.
        if (Screen.display == null)
        {
            Screen.display = new Screen.Surface();
        }
        // A quit left pending by an earlier start would end this one.
        midlet.quitPending = false;
        midlet.show(Canvas.getLanguageIndex());
    }

    /**
     * A start as a new launch of the phone's MIDlet (a new class loader there): the trial check of
     * the last launch is dropped, so this start counts one use.
     */
    static void relaunch()
    {
        try
        {
            Field trial = Canvas.class.getDeclaredField("trial");
            trial.setAccessible(true);
            // A null trial makes the next start check the trial again, as a fresh launch would.
            trial.set(null, null);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
        start();
    }

    /** Runs frames for about ms milliseconds. */
    static void run(int ms)
    {
        // The time is rounded up to whole frames: run(100) runs 4 frames, 132 ms, and run(0) runs
        // none.
        for (int t = 0; t < ms; t += FRAME)
        {
            midlet.update(FRAME);
        }
    }

    /** Runs frames until the flow is in the state and takes input there; fails after maxMs of game time. */
    static void until(int state, int maxMs)
    {
        // A state only counts as reached in phase 0; in any other phase the screen does not take
        // input yet.
        for (int t = 0; state() != state || ((Integer) field(Stage2.class, stage(), "phase")).intValue() != 0; t += FRAME)
        {
            if (t > maxMs)
            {
                throw new AssertionError("state " + state() + ", not " + state + ", after " + maxMs + " ms");
            }
            midlet.update(FRAME);
        }
        // a screen shown on a frame reads its input from the next frame on
        midlet.update(FRAME);
    }

    /** A key pressed and released, then a frame. */
    static void press(int key)
    {
        // Input type 0 is the press and 1 the release; both are queued so the next frame sees a
        // whole key stroke.
        Canvas.queueInput(key, 0);
        Canvas.queueInput(key, 1);
        run(FRAME);
    }

    /** A soft-key command, then a frame. */
    static void command(int cmd)
    {
        Canvas.queueInput(cmd, 3);
        run(FRAME);
    }

    /** On a menu: key 8 until the item is highlighted, then fire. */
    static void choose(int item)
    {
        // The loop gives up after 21 presses of '8' without the item being highlighted.
        for (int i = 0; menu().selected != item; i++)
        {
            if (i > 20)
            {
                throw new AssertionError("item " + item + " never highlighted in state " + state());
            }
            press('8');
        }
        press('5');
    }

    /** From the start through splashes, trial screen, language list and sound question to the main menu. */
    static void toMainMenu()
    {
        for (int t = 0; state() != 0; t += FRAME)
        {
            if (t > 60000)
            {
                throw new AssertionError("no main menu; state " + state());
            }
            int state = state();
            // State 25 is left through soft command 1; states 20, 21, 8 and 7 are confirmed with
            // '5'.
            if (state == 25)
            {
                command(1);
            }
            else if (state == 20 || state == 21 || state == 8 || state == 7)
            {
                press('5');
            }
            run(FRAME);
        }
        // This lets the main menu settle before the test goes on.
        run(1000);
    }

    /** The flow state, -1 while loading. */
    static int state()
    {
        Object stage = stage();
        return stage == null ? -1 : ((Integer) field(Stage2.class, stage, "state")).intValue();
    }

    private static Object stage()
    {
        return field(DCCoil.class, midlet, "activeStage");
    }

    /** The current menu of the flow, null on a screen Difficulty draws. */
    static ItemList menu()
    {
        return (ItemList) field(Stage2.class, stage(), "list");
    }

    static Difficulty host()
    {
        return (Difficulty) field(Stage2.class, stage(), "hooks");
    }

    static GameScreen game()
    {
        return (GameScreen) field(Difficulty.class, host(), "levelController");
    }

    /** A private field of the program, read as the program holds it. */
    static Object field(Class<?> type, Object owner, String name)
    {
        try
        {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // Primitive fields come back boxed, so callers cast to Integer.
            return field.get(owner);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** The screen as the phone would show it now, as ARGB pixels. */
    static int[] screen()
    {
        // A fresh image each call keeps earlier paints out of the result.
        return screen(Image.createImage(Canvas.getWidth(), Canvas.getHeight()));
    }

    /** The screen painted over image, as the phone paints each frame over the last, as ARGB pixels. */
    static int[] screen(Image image)
    {
        Graphics g = image.getGraphics();
        Screen.display.paint(g);
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        // Rows are read one after another with a scan length of the width, so pixel (x,y) is at y
        // * width + x.
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }
}
