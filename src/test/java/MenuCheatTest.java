/*
 * Tests the main-menu key sequence. typeSequence resets the phone, loads the JAD without
 * Trial-Link (and, when asked, without Cheats), starts the game and types SEQUENCE one digit at a
 * time. The tests then check the pop-up and its timeout, the level unlock and its soft keys, that
 * no gamedata record is written, that nothing happens without the Cheats property, and that the
 * pop-up's own painting matches the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The cheat: with property 16 (set in the shipped JAD), 7 8 6 3 2 2 4 3 2 8 on the main menu shows text 23; 0 in the level select unlocks every level; nothing is saved. */
public class MenuCheatTest
{
    private static final String SEQUENCE = "7863224328";

    /**
     * Reads the host's popup field reflectively; it is null whenever no pop-up is showing.
     */
    private static Object popup()
    {
        return Game.field(Difficulty.class, Game.host(), "popup");
    }

    /** A full build (no trial link, so the game saves) with property 16 as shipped or removed, at the main menu, the sequence typed. */
    private static void typeSequence(boolean cheats)
    {
        Phone.init();
        Phone.loadJad();
        JadHost.setProperty("Trial-Link", null);
        if (!cheats)
        {
            JadHost.setProperty("Cheats", null);
        }
        Game.start();
        Game.toMainMenu();
        for (int i = 0; i < SEQUENCE.length(); i++)
        {
            Game.press(SEQUENCE.charAt(i));
        }
    }

    @Test
    public void theSequenceShowsText23ThenZeroUnlocksAllLevelsAndNothingIsSaved()
    {
        typeSequence(true);
        assertNotNull(popup());
        // After 2100 ms of running, the pop-up has closed by itself.
        Game.run(2100);
        assertNull(popup());
        Game.choose(3);
        Game.until(37, 5000);
        // Presses fire up to ten times, 1.5 seconds apart, for as long as tutorialMode stays true,
        // so that the tips are closed before the level select is used.
        for (int i = 0; i < 10 && (Boolean) Game.field(Difficulty.class, Game.host(), "tutorialMode"); i++)
        {
            Game.press('5');
            Game.run(1500);
        }
        Game.press('6');
        Game.run(600);
        assertEquals(-1, Canvas.getSoftKey(0));
        assertEquals(5, Canvas.getSoftKey(1));
        // '0' raises the maximum level to 16 and puts command 0 on the left soft key.
        Game.press('0');
        Game.run(600);
        assertEquals(16, Game.host().getMaxLevel());
        assertEquals(0, Canvas.getSoftKey(0));
        Game.command(5);
        Game.until(0, 5000);
        // Even though this build saves, leaving with cheats on must leave no gamedata record
        // behind.
        assertNull(Canvas.readRecord("gamedata"));
    }

    @Test
    public void withoutProperty16TheSequenceDoesNothing()
    {
        typeSequence(false);
        assertNull(popup());
        // Without Cheats, the sequence opens no pop-up and does not set cheatEntered.
        assertFalse(((Boolean) Game.field(Difficulty.class, Game.host(), "cheatEntered")).booleanValue());
    }

    @Test
    public void thePopupCoversTheMenuUnderIt()
    {
        typeSequence(true);
        ItemList popup = (ItemList) popup();
        int width = Canvas.getWidth();
        // The screen is captured first, then the pop-up is painted alone into a blank image. Every
        // pixel inside its rectangle must match, so nothing of the menu underneath shows through.
        int[] shown = Game.screen();
        Image alone = Image.createImage(width, Canvas.getHeight());
        popup.paint(alone.getGraphics());
        int[] drawn = new int[shown.length];
        alone.getRGB(drawn, 0, width, 0, 0, width, Canvas.getHeight());
        for (int y = popup.y; y < popup.y + popup.height; y++)
        {
            for (int x = popup.x; x < popup.x + popup.width; x++)
            {
                assertEquals("pixel " + x + "," + y, drawn[y * width + x], shown[y * width + x]);
            }
        }
    }
}
