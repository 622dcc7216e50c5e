/*
 * Each test launches the JAD host before and closes it after, then builds TrialController objects,
 * each counting as one start, to check the stored count, the switch to the expiry screen past five
 * starts, and the link command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The trial check under the shipped JAD: Trial-Link set, Trial-Max-Uses 5. Each new TrialController is one start. */
public class TrialControllerTest
{
    private JadHost host;

    @Before
    public void launch() throws Exception
    {
        host = JadHost.launch();
    }

    @After
    public void close() throws Exception
    {
        JadHost.close();
    }

    @Test
    public void theUseCountIsStoredAndGrowsByOneEachStart()
    {
        // The count kept in the first byte of record pc matches the new start's count, and each
        // further start raises both by one.
        int count = new TrialController().useCount;
        assertEquals(count, Canvas.readRecord("pc")[0]);
        assertEquals(count + 1, new TrialController().useCount);
        assertEquals(count + 1, Canvas.readRecord("pc")[0]);
    }

    @Test
    public void theStartPastTheLimitOpensOnTheExpiryScreen()
    {
        TrialController trial = new TrialController();
        while (trial.useCount < 5)
        {
            trial = new TrialController();
        }
        trial.update(0);
        assertEquals(1, trial.screen.commands[0]);
        // Five starts still show command 1; the sixth is past Trial-Max-Uses and opens with
        // commands 24 and 6.
        trial = new TrialController();
        trial.update(0);
        assertEquals(24, trial.screen.commands[0]);
        assertEquals(6, trial.screen.commands[1]);
    }

    @Test
    public void theLinkCommandOpensTheLinkAndEndsTheMidlet()
    {
        TrialController trial = new TrialController();
        assertTrue(trial.isEnabled(4));
        trial.update(0);
        trial.screen.handleKey(24, 3);
        assertEquals(0, trial.update(16));
        assertEquals("http://localhost:8080/buy", Phone.opened.get(Phone.opened.size() - 1));
        assertTrue(host.destroyed);
    }
}
