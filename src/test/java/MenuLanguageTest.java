import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The language: chosen on the first start (keys preview it), changed in the options, kept for the next start. */
public class MenuLanguageTest
{
    private static String title()
    {
        return (String) Game.field(ItemList.class, Game.menu(), "title");
    }

    /** From a start past the trial screen to the sound question (state 7), which takes keys. */
    private static void startToSoundQuestion()
    {
        Game.start();
        Game.until(25, 15000);
        Game.run(Game.FRAME * 2);
        Game.command(1);
        Game.until(7, 3000);
    }

    @Test
    public void theChoiceSwitchesTheTextsAndIsStoredForTheNextStart()
    {
        Phone.init();
        // An empty settings record makes the start ask for the language (state 8).
        Canvas.saveRecord("settings", new byte[0], 1);
        Game.start();
        Game.until(25, 15000);
        Game.run(Game.FRAME * 2);
        Game.command(1);
        Game.until(8, 3000);
        // Keys preview the language: '8' moves to the second one, whose title is German.
        Game.press('8');
        assertEquals("Sprache", title());
        Game.press('5');
        Game.until(7, 3000);
        assertEquals("Ton einschalten?", title());
        Game.press('5');
        Game.until(0, 3000);
        Game.choose(9);
        Game.until(4, 3000);
        assertEquals("Optionen", title());
        // Item 4 of the options opens the language list, and item 0 picks the first language.
        Game.choose(4);
        Game.until(9, 3000);
        Game.choose(0);
        Game.until(4, 3000);
        assertEquals("Options", title());
        startToSoundQuestion();
        assertEquals("Sound on?", title());
        // The first settings byte holds the chosen slot.
        assertEquals(0, Canvas.readRecord("settings")[0]);
    }

    @Test
    public void aStoredSlotOutsideTheListFallsBackToTheFirstLanguage()
    {
        Phone.init();
        // Slot 5 lies outside the list, so the first language is used even with the phone set to
        // "de".
        Canvas.saveRecord("settings", new byte[] {5, 0}, 1);
        Canvas.setLanguage("de");
        startToSoundQuestion();
        assertEquals("Sound on?", title());
    }
}
