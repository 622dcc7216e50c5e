/*
 * Pauses a running game, either with soft-key command 9 or with phone events, and drives the items
 * of the pause menu. pauseAndChoose waits for state 10 before choosing. closeMessage confirms the
 * dialog that opens when play resumes. The first test keeps one GameScreen across resume and
 * restart so that it can compare score and cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause: the soft key opens the pause menu; resume, restart and quit do what they say. */
public class MenuPauseTest
{
    private static void pauseAndChoose(int item)
    {
        Game.command(9);
        Game.until(10, 5000);
        Game.choose(item);
    }

    private static void closeMessage()
    {
        // The 1500 ms waits let the message appear before fire is pressed, and let it close before
        // the next step.
        Game.run(1500);
        Game.press('5');
        Game.run(1500);
    }

    @Test
    public void resumeKeepsTheRunRestartBeginsItAgainQuitLeavesToTheLevels()
    {
        Game.start();
        Game.toMainMenu();
        MenuContinueTest.adventureFromMainMenu();
        closeMessage();
        GameScreen game = Game.game();
        game.addScore(50);
        int x = game.board.getCursor().x;
        // The head must have left start column 3, so that the restart check below can tell a reset
        // cursor from an unmoved one.
        assertTrue(x > 3);

        pauseAndChoose(0);
        Game.until(28, 5000);
        Game.run(1500);
        assertEquals(Canvas.getText(58), ((String[]) Game.field(ItemList.class, game.dialog, "texts"))[0]);
        assertEquals(50, game.score);
        assertEquals(x, game.board.getCursor().x);
        closeMessage();

        pauseAndChoose(5);
        Game.until(28, 5000);
        assertEquals(0, game.score);
        // Restart puts the head back at (3, 6) and zeroes the 50 points added above.
        assertEquals(3, game.board.getCursor().x);
        assertEquals(6, game.board.getCursor().y);
        closeMessage();

        pauseAndChoose(6);
        Game.until(37, 5000);
    }

    @Test
    public void anInterruptionPausesAndQuitInArcadeLeavesToTheSpeeds()
    {
        Game.start();
        Game.toMainMenu();
        Game.choose(4);
        Game.until(2, 5000);
        Game.choose(1);
        Game.until(28, 10000);
        closeMessage();
        // Sends event 1, waits, then sends event 5; the pause menu (state 10) must open without
        // any key.
        Game.midlet.handleEvent(1);
        Game.run(500);
        Game.midlet.handleEvent(5);
        Game.until(10, 5000);
        Game.choose(6);
        Game.until(2, 5000);
    }
}
