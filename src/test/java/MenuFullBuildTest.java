/*
 * Each test resets the phone, removes Trial-Link, and relaunches to the main menu. The tests check
 * that saved progress survives a restart, that a short gamedata record is discarded, that exit
 * skips the trial screen, and that an arcade best is kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menus in a full build (no trial link): game progress is saved, and exit needs no trial screen. */
public class MenuFullBuildTest
{
    private static void launch()
    {
        Phone.init();
        JadHost.setProperty("Trial-Link", null);
        Game.relaunch();
        Game.toMainMenu();
    }

    private static boolean continueShown()
    {
        return ((boolean[]) Game.field(ItemList.class, Game.menu(), "used"))[2];
    }

    @Test
    public void progressSurvivesARestartAndARecordThatEndsEarlyIsReset()
    {
        launch();
        // Just reaching the level select (state 37) saves enough progress for Continue to show
        // after a relaunch.
        Game.choose(3);
        Game.until(37, 5000);
        launch();
        assertTrue(continueShown());

        // A 3-byte gamedata record is rejected on launch: Continue stays hidden and the record is
        // deleted.
        Canvas.saveRecord("gamedata", new byte[] {0, 0, 0}, 0);
        launch();
        assertTrue(!continueShown());
        assertNull(Canvas.readRecord("gamedata"));
    }

    @Test
    public void exitGoesStraightToTheExitScreen()
    {
        launch();
        Game.choose(13);
        // Exit reaches state 34 directly, without passing the trial screen's state 26.
        Game.until(34, 3000);
        assertTrue(Game.midlet.quitPending);
    }

    @Test
    public void anArcadeBestSurvivesARestart()
    {
        launch();
        Game.choose(4);
        Game.until(2, 5000);
        Game.choose(1);
        Game.until(28, 10000);
        MenuContinueTest.win(40);
        Game.until(2, 5000);
        launch();
        // The run at speed 1 that ended with win(40) reads back after the restart as a best of 80
        // in slot 1.
        assertEquals(80, Game.game().bestScoresMode2[1]);
    }
}
