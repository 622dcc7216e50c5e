import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Playing the game in tests: starts the real MIDlet with Game, goes through the main menu into an
 * adventure level (level select) or an arcade speed, and waits until the snake takes keys.
 * Frames run by Game.run; keys go through Game.press as the phone's keys do.
 */
final class Play
{
    /** Main menu to adventure level n (1..16) through the level select; levels above the saved one are unlocked first. */
    static void adventure(int n)
    {
        Game.start();
        Game.toMainMenu();
        // Writing maxLevel by reflection unlocks level n without playing. A higher saved value is
        // kept.
        if (n > (Integer) Game.field(Difficulty.class, Game.host(), "maxLevel"))
        {
            set(Difficulty.class, Game.host(), "maxLevel", n);
        }
        choose(3);
        Game.until(37, 5000);
        // Fires every 500 ms until the tutorial closes, failing after 20 s.
        for (int t = 0; (Boolean) Game.field(Difficulty.class, Game.host(), "tutorialMode"); t += 500)
        {
            if (t > 20000)
            {
                throw new AssertionError("tutorial still open");
            }
            Game.press('5');
            Game.run(500);
        }
        for (int t = 0; level() != n; t++)
        {
            if (t > 20)
            {
                throw new AssertionError("level select stays at " + level());
            }
            // One page per press toward n, 600 ms apart. After 21 presses the level is taken as
            // unreachable, for example locked or outside 1..16.
            Game.press(level() < n ? '6' : '4');
            Game.run(600);
        }
        Game.press('5');
        Game.until(28, 10000);
        begin();
    }

    /** Main menu to arcade at speed 0..3 through the speed menu. */
    static void arcade(int speed)
    {
        Game.start();
        Game.toMainMenu();
        choose(4);
        Game.until(2, 5000);
        choose(speed);
        Game.until(28, 10000);
        begin();
    }

    /** Confirms the start message and help tips until the snake is out and takes keys. */
    static void begin()
    {
        for (int t = 0; !ready(); t += Game.FRAME)
        {
            if (t > 20000)
            {
                throw new AssertionError("snake never ready; state " + Game.state());
            }
            // Fires only when t is a multiple of 330 ms, so the dialog gets frames between
            // presses.
            if (dialog() && t % 330 == 0)
            {
                Game.press('5');
            }
            Game.run(Game.FRAME);
        }
    }

    /** True while the game runs with no dialog and the snake takes keys. */
    static boolean ready()
    {
        // All four must hold: state 28, no dialog, nextState -1 (nothing pending) and input
        // enabled.
        return Game.state() == 28 && !dialog() && game().nextState == -1 && (Boolean) Game.field(GameScreen.class, game(), "inputEnabled");
    }

    /** True while a dialog box (message, help tip, results, game over) is open on the game. */
    static boolean dialog()
    {
        return Game.field(GameScreen.class, game(), "dialog") != null;
    }

    /** Moves the current menu's selection to item id and fires it. */
    static void choose(int id)
    {
        // Each '8' moves one item down. After 21 moves without a hit the id is taken as absent
        // from this menu.
        for (int t = 0; Game.menu().selected != id; t++)
        {
            if (t > 20)
            {
                throw new AssertionError("no menu item " + id);
            }
            Game.press('8');
        }
        Game.press('5');
    }

    /** The level shown in the level select. */
    static int level()
    {
        return (Integer) Game.field(Difficulty.class, Game.host(), "currentLevel");
    }

    static GameScreen game()
    {
        return Game.game();
    }

    static Board board()
    {
        return game().board;
    }

    /** The play field (GameScreen's field). */
    static BoardView view()
    {
        return game().field;
    }

    /** The head cell {x, y} on the current screen. */
    static int[] head()
    {
        CursorPos c = board().getCursor();
        return new int[] {c.x, c.y};
    }

    /** The cell value at (x, y) of the screen the snake is on (BoardView.valueAt). */
    static int cell(int x, int y)
    {
        // The screen index is turn - 1.
        return view().valueAt(GameScreen.turn - 1, x, y);
    }

    /** The colour drawn 2 px in from the left edge of cell (x, y) of the current screen, mid-height. */
    static int pixel(int x, int y)
    {
        int w = Canvas.getWidth();
        // The field is centred, and the minus binds before the shift. For example, width 176,
        // field 160, tile 8 and x 2 give 8 + 16 + 2 = 26.
        int left = (w - view().getFieldWidth() >> 1) + x * view().getTileWidth() + 2;
        // The same centring vertically, 7 px down into the cell.
        int top = (Canvas.getHeight() - view().getFieldHeight() >> 1) + y * view().tileHeightValue() + 7;
        // Alpha is masked off, so colours compare as 0xRRGGBB.
        return Game.screen()[left + top * w] & 0xFFFFFF;
    }

    /** Runs frames until the head has moved n cells (fails after maxMs). */
    static void steps(int n, int maxMs)
    {
        for (int i = 0; i < n; i++)
        {
            int[] h = head();
            // A step counts once x or y differs from where this step began.
            for (int t = 0; head()[0] == h[0] && head()[1] == h[1]; t += Game.FRAME)
            {
                if (t > maxMs)
                {
                    throw new AssertionError("head stays at " + h[0] + "," + h[1]);
                }
                Game.run(Game.FRAME);
            }
        }
    }

    /** Presses each key in turn, running frames until the head is on its cell {x, y} (each within maxMs). */
    static void steer(String keys, int[][] cells, int maxMs)
    {
        for (int i = 0; i < keys.length(); i++)
        {
            Game.press(keys.charAt(i));
            // Each key's cell is reached before the next key is pressed.
            at(cells[i][0], cells[i][1], maxMs);
        }
    }

    /** Runs frames until the head is on cell (x, y) (fails after maxMs). */
    static void at(int x, int y, int maxMs)
    {
        for (int t = 0; head()[0] != x || head()[1] != y; t += Game.FRAME)
        {
            if (t > maxMs)
            {
                throw new AssertionError("head at " + head()[0] + "," + head()[1] + ", not " + x + "," + y);
            }
            Game.run(Game.FRAME);
        }
    }

    /** Writes the screen as drawn now to a PNG (to look at while writing a test). */
    static void png(String path)
    {
        int w = Canvas.getWidth();
        int h = Canvas.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Screen pixels are ARGB ints, row by row with stride w.
        image.setRGB(0, 0, w, h, Game.screen(), 0, w);
        try
        {
            ImageIO.write(image, "png", new File(path));
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> type, Object owner, String name, int value)
    {
        try
        {
            // getDeclaredField finds only fields declared on type itself, not inherited ones.
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(owner, value);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }
}
