import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** FrameSet reading shipped sheets: bounds, part links and the timeline. */
public class FrameSetTest
{
    @Test
    public void borderSheetLinksEqualPartsAndLaysOutTheTimeline() throws Exception
    {
        Phone.init();
        ImageBank.loadPalettes();
        // 131268, the dialog border: 8 parts of one slot, corners 2, 4 and 6 reuse part 0
        FrameSet border = new FrameSet(131268, true);
        assertEquals(-4, border.getOffsetX());
        assertEquals(8, border.getWidth());
        assertEquals(8, border.getPartCount());
        assertEquals(8, border.getTotalLength());
        // With every part one slot long, a part's offset equals its index.
        assertEquals(5, border.getPartOffset(5));
        // Linked parts are one shared object, not equal copies.
        assertSame(border.getPart(0), border.getPart(4));
        assertEquals(false, border.getPart(0) == border.getPart(1));
        // a still image has one unbounded part
        assertEquals(Integer.MAX_VALUE, new FrameSet(0x150004, true).getTotalLength());
    }
}
