import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Best scores: the adventure table (five best level scores) and the arcade table (one best a speed), each over its own background, Back on the right. */
public class MenuBestScoresTest
{
    /** Column k of the adventure table (0 scores, 1 levels) or, for -1, the arcade table, as shown. */
    private static String[] column(int k)
    {
        // The arcade table lives in optionsMenu, and the adventure columns are in menus.
        ItemList list = k < 0 ? (ItemList) Game.field(Difficulty.class, Game.host(), "optionsMenu")
                : ((ItemList[]) Game.field(Difficulty.class, Game.host(), "menus"))[k];
        String[] texts = (String[]) Game.field(ItemList.class, list, "texts");
        // There are four arcade rows, one per speed, and five adventure rows.
        return k < 0 ? new String[] {texts[0], texts[1], texts[2], texts[3]}
                : new String[] {texts[0], texts[1], texts[2], texts[3], texts[4]};
    }

    private static String[] speeds(int slow, int normal, int fast, int crazy)
    {
        return new String[] {Canvas.getText(19) + ": " + slow, Canvas.getText(20) + ": " + normal,
                Canvas.getText(21) + ": " + fast, Canvas.getText(22) + ": " + crazy};
    }

    /** From the main menu to the best-scores menu. */
    private static void toBestScores()
    {
        Game.until(0, 10000);
        Game.choose(6);
        Game.until(5, 5000);
    }

    private static void toTable(int item, int state)
    {
        toBestScores();
        Game.choose(item);
        Game.until(state, 5000);
    }

    /** An arcade run at the speed that ends with the points, as a death there ends it, confirmed on the results. */
    private static void arcade(int speed, int points)
    {
        Game.until(0, 10000);
        Game.choose(4);
        Game.until(2, 5000);
        Game.choose(speed);
        Game.until(28, 10000);
        MenuContinueTest.win(points);
        Game.until(2, 10000);
        Game.command(5);
    }

    @Test
    public void adventureAndArcadeTablesShowTheBestScores()
    {
        Game.start();
        Game.toMainMenu();
        MenuContinueTest.adventureFromMainMenu();
        // This shows as 240 in the table, because the recorded level score is twice the points
        // added.
        MenuContinueTest.win(120);
        Game.until(37, 10000);
        Game.command(5);
        toBestScores();
        // the phone paints each frame over the last: the tables cover the menu's title bar (tan, left of its text)
        Image phone = Image.createImage(Canvas.getWidth(), Canvas.getHeight());
        int titleBar = 80 * Canvas.getWidth() + 50;
        assertEquals(0xC09040, Game.screen(phone)[titleBar] & 0xFFFFFF);
        Game.choose(0);
        Game.until(22, 5000);
        Game.run(500);
        assertEquals(0xFFFFFF, Game.screen(phone)[titleBar] & 0xFFFFFF);
        assertEquals(5, Canvas.getSoftKey(1));
        assertArrayEquals(new String[] {"240", "0", "0", "0", "0"}, column(0));
        assertArrayEquals(new String[] {"1-1", "-", "-", "-", "-"}, column(1));
        Game.command(5);
        Game.until(5, 5000);
        // This repaints the menu into the image, so the arcade table's check starts over the tan
        // title bar again.
        Game.screen(phone);
        Game.choose(1);
        Game.until(38, 5000);
        Game.run(500);
        assertEquals(0xFFFFFF, Game.screen(phone)[titleBar] & 0xFFFFFF);
        assertEquals(5, Canvas.getSoftKey(1));
        assertArrayEquals(speeds(0, 0, 0, 0), column(-1));
    }

    @Test
    public void fiveBestLevelScoresSortedAndOneArcadeBestPerSpeed()
    {
        Game.start();
        Game.toMainMenu();
        arcade(2, 30);
        arcade(2, 10);
        arcade(0, 5);
        // Scores are indexed as (world - 1) * 4 + level - 1, so index 12 is 4-1 and index 3 is
        // 1-4. Of equal scores the lower index comes first, and 20 and 10 fall out of the top
        // five.
        int[] best = Game.game().bestScores;
        best[0] = 50;
        best[3] = 70;
        best[5] = 70;
        best[7] = 60;
        best[9] = 20;
        best[12] = 90;
        best[15] = 10;
        toTable(0, 22);
        assertArrayEquals(new String[] {"90", "70", "70", "60", "50"}, column(0));
        assertArrayEquals(new String[] {"4-1", "1-4", "2-2", "2-4", "1-1"}, column(1));
        Game.command(5);
        Game.until(5, 5000);
        Game.choose(1);
        Game.until(38, 5000);
        // Speed 2 triples the points: 30 gives 90, and the later 10 doesn't replace it. Speed 0
        // keeps 5 as it is.
        assertArrayEquals(speeds(5, 0, 90, 0), column(-1));
    }
}
