/*
 * Changes the language in the options submenu, visits the link pages and the level select, then
 * relaunches the game. It checks that the German main-menu title and the link-page visit were
 * kept, while hasSave stayed false and no gamedata record exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Saved data in the shipped trial build: the settings survive a restart, game progress is not saved. */
public class MenuSavedDataTest
{
    @Test
    public void settingsSurviveARestartAndTheTrialBuildKeepsNoProgress()
    {
        Game.start();
        Game.toMainMenu();
        Game.choose(9);
        Game.until(4, 3000);
        Game.choose(4);
        Game.until(9, 3000);
        Game.choose(1);
        Game.until(4, 3000);
        Game.command(5);
        Game.until(0, 3000);
        Game.choose(1);
        Game.until(24, 3000);
        Game.command(5);
        Game.until(0, 3000);
        Game.choose(3);
        Game.until(37, 5000);
        assertFalse((Boolean) Game.field(Difficulty.class, Game.host(), "hasSave"));

        Game.relaunch();
        // Drives the new launch up to state 7: fire on states 20 and 21, command 1 on state 25.
        // Reaching state 8 or running past 20 s fails the test.
        for (int t = 0; Game.state() != 7; t += Game.FRAME)
        {
            assertTrue(Game.state() != 8 && t < 20000);
            Game.run(Game.FRAME);
            if (Game.state() == 20 || Game.state() == 21)
            {
                Game.press('5');
            }
            else if (Game.state() == 25)
            {
                Game.command(1);
            }
        }
        Game.toMainMenu();
        assertEquals("Hauptmenü", Canvas.getText(1));
        boolean[] shown = (boolean[]) Game.field(ItemList.class, Game.menu(), "used");
        // Item 7 is shown while items 1 and 2 are hidden: the visit to the link pages was kept,
        // and there is nothing to continue.
        assertTrue(shown[7] && !shown[1] && !shown[2]);
        assertNull(Canvas.readRecord("gamedata"));
    }
}
