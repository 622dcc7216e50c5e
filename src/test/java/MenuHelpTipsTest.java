import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help tips: a one-time tip shows the first time its situation comes, and not again. */
public class MenuHelpTipsTest
{
    /** The text of the dialog open in the game now. */
    private static String shown()
    {
        // Gives the dialog time to open before its text is read.
        Game.run(1500);
        return ((String[]) Game.field(ItemList.class, Game.game().dialog, "texts"))[0];
    }

    private static void startSelected()
    {
        Game.until(37, 10000);
        Game.run(700);
        Game.press('5');
        Game.until(28, 10000);
    }

    @Test
    public void levelStartTipsShowOnceThenTheStartMessage()
    {
        Game.start();
        Game.toMainMenu();
        Game.choose(3);
        Game.until(37, 5000);
        // Text 66, the level select's tip, shows on the first visit only.
        assertEquals(Canvas.getText(66), shown());
        Game.press('5');
        startSelected();
        assertEquals(Canvas.getText(67), shown());
        Game.press('5');
        Game.run(1000);
        Game.command(9);
        Game.until(10, 5000);
        Game.choose(6);
        startSelected();
        // Text 58, the start message, shows once no tip is left for this start.
        assertEquals(Canvas.getText(58), shown());
        // level 2 has its own start tip; level 3 has none left to show
        MenuContinueTest.win(10);
        startSelected();
        assertEquals(Canvas.getText(70), shown());
        MenuContinueTest.win(10);
        startSelected();
        assertEquals(Canvas.getText(58), shown());
    }
}
