import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Sound: on and off from the options and the pause menu; the menu tune on menus, the game
 * tune in the game; on this phone, which has no sound line, the game goes on either way.
 */
public class MenuSoundTest
{
    private static int track()
    {
        return ((Integer) Game.field(Canvas.class, null, "track")).intValue();
    }

    @Test
    public void soundOnAndOffFromOptionsAndPauseWhileTheGameGoesOn()
    {
        Game.start();
        Game.toMainMenu();
        assertEquals(3, Canvas.getVolume());
        // 65542 is the menu tune and 65543 the game tune.
        assertEquals(65542, track());
        Game.choose(9);
        Game.until(4, 3000);
        Game.press('5');
        assertEquals(0, Canvas.getVolume());
        // Fire on the first options item takes volume 3 to 0 and its toggle to 0.
        assertEquals(0, Game.menu().toggles[0]);
        Game.command(5);
        Game.until(0, 3000);
        // With sound off there is no player.
        assertNull(Game.field(Canvas.class, null, "player"));
        Game.choose(9);
        Game.until(4, 3000);
        Game.press('5');
        Game.command(5);
        Game.until(0, 3000);
        assertEquals(65542, track());
        Game.choose(4);
        Game.until(2, 3000);
        Game.choose(0);
        Game.until(28, 10000);
        assertEquals(65543, track());
        // Presses fire every 330 ms until no dialog or pending state is left, with at most 30
        // tries.
        for (int i = 0; i < 30 && (Game.game().dialog != null || Game.game().nextState != -1); i++)
        {
            Game.press('5');
            Game.run(330);
        }
        Game.command(9);
        Game.until(10, 3000);
        // The pause menu's sound toggle reads on, and item 1 turns it off.
        assertEquals(1, Game.menu().toggles[1]);
        Game.choose(1);
        assertEquals(0, Canvas.getVolume());
        Game.choose(0);
        Game.until(28, 3000);
        Game.run(2000);
        assertEquals(28, Game.state());
        assertEquals(65543, track());
        // The track stays chosen while off. With no player the game still runs in state 28.
        assertNull(Game.field(Canvas.class, null, "player"));
    }
}
