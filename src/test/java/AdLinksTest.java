/*
 * Checks how AdLinks.loadMenuData builds its links from JAD properties, with Carrier and the
 * language set up before each test.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The "more games" links as AdLinks reads them from the JAD. */
public class AdLinksTest
{
    @Before
    public void launch() throws Exception
    {
        JadHost.launch();
        JadHost.setProperty("Carrier", "acme");
        Canvas.setLanguage("en");
    }

    @After
    public void close() throws Exception
    {
        JadHost.close();
    }

    @Test
    public void linksGetTheMissingParametersAndNoneDropsAnEntry()
    {
        // Entries split on "!.!": the missing aid, clk, car and lng get appended and an existing
        // lng stays. The "none" entry is dropped, and "nolink" is kept unchanged.
        JadHost.setProperty("More-Games-Links", "http://g/1?x=1!.!none!.!http://g/3?aid=7&lng=de!.!nolink");
        AdLinks.loadMenuData();
        assertEquals(3, AdLinks.total);
        assertEquals("http://g/1?x=1&aid=4&clk=0&car=acme&lng=en", AdLinks.links[0]);
        assertEquals("http://g/3?aid=7&lng=de&clk=0&car=acme", AdLinks.links[1]);
        assertEquals("nolink", AdLinks.links[2]);
        assertEquals(3, AdLinks.pages.length);
    }

    @Test
    public void withoutTheLinkPropertyTheOnlyEntryIsNone()
    {
        // With no link property, a single "none" entry remains.
        JadHost.setProperty("More-Games-Links", null);
        AdLinks.loadMenuData();
        assertEquals(1, AdLinks.total);
        assertEquals("none", AdLinks.links[0]);
    }

    @Test
    public void anIndexPropertyReplacesOrRemovesItsEntry()
    {
        JadHost.setProperty("More-Games-Links", "http://g/1!.!http://g/2!.!http://g/3");
        // An index property replaces its entry trimmed, with no parameters appended. "none"
        // removes an entry, and so does a value equal to More-Games-Removed, which leaves one
        // link.
        JadHost.setProperty("DCHOC-GMG-0", " http://other/0 ");
        JadHost.setProperty("DCHOC-GMG-1", "none");
        JadHost.setProperty("More-Games-Removed", "gone");
        JadHost.setProperty("DCHOC-GMG-2", "gone");
        AdLinks.loadMenuData();
        assertEquals(1, AdLinks.total);
        assertEquals("http://other/0", AdLinks.links[0]);
    }
}
