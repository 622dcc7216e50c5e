import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The trial (shipped JAD: 5 uses): the buy item leads to the link screen; every start counts
 * a use; the start past the limit opens on the expiry screen, whose commands leave or open the link.
 */
public class MenuTrialTest
{
    /** A new launch up to its trial screen, taking keys. */
    private static void launchToTrialScreen()
    {
        Game.relaunch();
        Game.until(25, 15000);
        // Two more frames so the trial screen takes keys.
        Game.run(Game.FRAME * 2);
    }

    @Test
    public void startsCountUsesAndTheExpiryScreenLeavesOrOpensTheLink()
    {
        Game.relaunch();
        Game.toMainMenu();
        Game.choose(0);
        Game.until(27, 3000);
        Game.run(Game.FRAME);
        // The buy item's screen offers command 24, the link.
        assertEquals(24, Canvas.getSoftKey(0));
        Game.command(5);
        Game.until(0, 3000);
        for (int start = 2; start <= 6; start++)
        {
            launchToTrialScreen();
            // Each relaunch counts one use, so the count runs 2 to 6 after the first run.
            assertEquals(start, Canvas.getTrial().useCount);
        }
        // the sixth start, past the 5 uses: Buy and Exit only
        assertEquals(24, Canvas.getSoftKey(0));
        assertEquals(6, Canvas.getSoftKey(1));
        Game.command(6);
        assertTrue(Phone.ended);
        // Exit ends the MIDlet and opens no link, and the state stays 25.
        assertTrue(Phone.opened.isEmpty());
        assertEquals(25, Game.state());
        launchToTrialScreen();
        // Cleared so the check below sees only the end caused by the buy command.
        Phone.ended = false;
        Game.command(24);
        assertEquals("http://localhost:8080/buy", Phone.opened.get(0));
        assertTrue(Phone.ended);
    }
}
