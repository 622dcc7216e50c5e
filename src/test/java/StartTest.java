import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The start: the real MIDlet on the headless phone reaches the main menu through the trial screen. */
public class StartTest
{
    /** The flow state the running MIDlet's stage is in, -1 while loading. */
    private static int state() throws Exception
    {
        Field stage = DCCoil.class.getDeclaredField("activeStage");
        stage.setAccessible(true);
        Object active = Screen.midlet == null ? null : stage.get(Screen.midlet);
        if (active == null)
        {
            return -1;
        }
        Field state = Stage2.class.getDeclaredField("state");
        state.setAccessible(true);
        return state.getInt(active);
    }

    @Test
    public void startReachesMainMenuThroughTrialScreen() throws Exception
    {
        Phone.start();
        boolean trialShown = false;
        int state = -1;
        long end = System.currentTimeMillis() + 30000;
        while ((state = state()) != 0 && System.currentTimeMillis() < end)
        {
            if (state == 25)
            {
                // the overview's OK command (slot 0 of the trial screen)
                trialShown = true;
                Canvas.queueInput(1, 3);
            }
            else if (state == 20 || state == 21 || state == 8 || state == 7)
            {
                Canvas.queueInput('5', 0);
            }
            Thread.sleep(100);
        }
        assertTrue(trialShown);
        assertEquals(0, state);
    }
}
