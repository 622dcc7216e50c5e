import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base: owns the full-screen canvas and the loop thread. Each tick it calls
 * update(delta) and repaints; the canvas paints paint() then paintLoading() and the soft-key bar,
 * and queues key presses, releases and soft-key commands in Canvas for the flow engine.
 */
public abstract class Screen extends MIDlet implements Runnable
{
    /** Soft-key codes of the phone: left and right. */
    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;
    private static final int FRAME_MS = 33;

    public static Screen midlet;
    public static Surface display;
    /** A repaint request; the loop repaints every tick anyway. */
    public static boolean dirty;
    public boolean quitPending;
    private Thread loop;
    private boolean running;
    private boolean paused;
    private long lastTick;

    /** The full-screen lcdui canvas behind the game. */
    public static final class Surface extends javax.microedition.lcdui.Canvas
    {
        Surface()
        {
            setFullScreenMode(true);
        }

        /** Repaints now. */
        public void refresh()
        {
            repaint();
            serviceRepaints();
        }

        protected void paint(Graphics g)
        {
            Canvas.getPainter().setGraphics(g);
            midlet.paint(g);
            midlet.paintLoading(g);
            paintSoftKeys(g);
        }

        private void paintSoftKeys(Graphics g)
        {
            BitmapFont font = Canvas.getFont();
            // && binds tighter than ||: the bar is skipped with no font, or when neither soft key
            // holds a command.
            if (font == null || Canvas.getSoftKey(0) == -1 && Canvas.getSoftKey(1) == -1)
            {
                return;
            }
            int height = Canvas.getSoftkeyHeight();
            int y = getHeight() - height;
            // Clipped to the bar so nothing above it is painted over.
            g.setClip(0, y, getWidth(), height);
            g.setColor(0);
            g.fillRect(0, y, getWidth(), height);
            if (Canvas.getSoftKey(0) != -1)
            {
                font.drawString(g, Canvas.getCommandLabel(Canvas.getSoftKey(0)), 2, y + 2, Graphics.TOP | Graphics.LEFT);
            }
            if (Canvas.getSoftKey(1) != -1)
            {
                font.drawString(g, Canvas.getCommandLabel(Canvas.getSoftKey(1)), getWidth() - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
            }
        }

        protected void keyPressed(int keyCode)
        {
            // Key -6 becomes slot 0 and -7 slot 1; any other key is a plain press.
            int soft = keyCode == LEFT_SOFT_KEY ? 0 : keyCode == RIGHT_SOFT_KEY ? 1 : -1;
            if (soft != -1)
            {
                if (Canvas.getSoftKey(soft) != -1)
                {
                    // A soft key queues its command id as input kind 3; with no command bound, the
                    // press is dropped.
                    Canvas.queueInput(Canvas.getSoftKey(soft), 3);
                }
                return;
            }
            Canvas.queueInput(keyCode, 0);
        }

        protected void keyReleased(int keyCode)
        {
            // Soft-key releases are not queued, since their presses became commands.
            if (keyCode != LEFT_SOFT_KEY && keyCode != RIGHT_SOFT_KEY)
            {
                Canvas.queueInput(keyCode, 1);
            }
        }

        protected void pointerPressed(int x, int y)
        {
            midlet.handlePointer(x, y);
        }

        protected void hideNotify()
        {
            midlet.handleEvent(1);
        }

        protected void showNotify()
        {
            midlet.handleEvent(5);
        }

        protected void sizeChanged(int w, int h)
        {
            if (midlet != null)
            {
                midlet.handleEvent(4);
            }
        }
    }

    protected void startApp()
    {
        // Only the first start builds the surface; a start after a pause reuses it and the same
        // loop thread.
        if (midlet == null)
        {
            midlet = this;
            display = new Surface();
        }
        Display.getDisplay(this).setCurrent(display);
        show(Canvas.getLanguageIndex());
        paused = false;
        // Counting from now keeps the paused time out of the first delta.
        lastTick = System.currentTimeMillis();
        if (loop == null)
        {
            running = true;
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void pauseApp()
    {
        paused = true;
        handleEvent(1);
        Canvas.stopMusic();
    }

    /** Stops the loop and the music and ends the MIDlet. */
    public void destroyApp(boolean unconditional)
    {
        // The loop sees this at its next check; when called from the loop itself, run returns
        // right after.
        running = false;
        Canvas.stopMusic();
        notifyDestroyed();
    }

    public void run()
    {
        while (running)
        {
            long now = System.currentTimeMillis();
            // While paused, update is skipped but the frame is still painted. lastTick still
            // follows, so the first delta after resuming is one frame, not the whole pause.
            if (!paused)
            {
                update((int) (now - lastTick));
            }
            lastTick = now;
            // Cleared every tick, since the loop repaints anyway.
            dirty = false;
            display.refresh();
            // Checked after the refresh, so the last frame is drawn before the MIDlet ends.
            if (quitPending)
            {
                destroyApp(true);
                return;
            }
            long spent = System.currentTimeMillis() - now;
            try
            {
                // Aims at about 30 frames a second: a tick that took 20 ms sleeps 13. A tick over
                // 33 ms still sleeps 1 ms so other threads run.
                Thread.sleep(Math.max(1, FRAME_MS - spent));
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the loop.
                return;
            }
        }
    }

    /** The loader has finished: the stage runs from now on, its first delta counted from here. */
    public void start()
    {
        lastTick = System.currentTimeMillis();
    }

    /** Leaves the paused state; the next delta starts from now. */
    public void resumeGame()
    {
        paused = false;
        lastTick = System.currentTimeMillis();
    }

    /** Opens the link in the phone's browser; false when there is none or it cannot. */
    public static boolean openUrl(String url)
    {
        if (url == null)
        {
            return false;
        }
        try
        {
            midlet.platformRequest(url);
            return true;
        }
        catch (ConnectionNotFoundException e)
        {
            return false;
        }
    }

    public abstract void update(int delta);

    public abstract void paint(Graphics g);

    public abstract void paintLoading(Graphics g);

    public abstract void handlePointer(int x, int y);

    /** Engine events: 1 pause, 5 resume, 4 size change. */
    public abstract void handleEvent(int code);

    /** Shows the MIDlet in the language of the slot. */
    public abstract void show(int mode);
}
