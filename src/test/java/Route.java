import static org.junit.Assert.assertTrue;

import java.util.Arrays;

/** Steering for play tests: shortest ways on the current screen, around walls and the snake's own body. */
final class Route
{
    /**
     * Indexed by facing, as KEYS is. Up decreases y.
     */
    private static final int[] DX = {0, 0, 1, -1};
    private static final int[] DY = {-1, 1, 0, 0};
    /** The key of each facing (Board: 0 up, 1 down, 2 right, 3 left). */
    static final char[] KEYS = {'2', '8', '6', '4'};

    /** The cells of the current screen holding one of the values. */
    static boolean[] cells(int... values)
    {
        BoardView view = Play.view();
        boolean[] goal = new boolean[view.getColumns() * view.getRows()];
        for (int i = 0; i < goal.length; i++)
        {
            for (int v : values)
            {
                // Cell index i is x + y × columns.
                goal[i] |= Play.cell(i % view.getColumns(), i / view.getColumns()) == v;
            }
        }
        return goal;
    }

    /** The facing of the first step of a shortest way from the head to a goal cell, or -1 when there is none. */
    static int firstStep(boolean[] goal)
    {
        int w = Play.view().getColumns();
        int[] from = new int[goal.length];
        // -2 marks unvisited and -3 body. Any other value is the facing of the first step toward
        // that cell.
        Arrays.fill(from, -2);
        // Every segment but the last blocks the way.
        for (int i = 0; i < Play.board().getSegmentCount() - 1; i++)
        {
            CursorPos s = Play.board().segmentAt(i);
            // Segments outside this screen are skipped.
            if (s.x >= 0 && s.y >= 0 && s.x < w && s.y < goal.length / w)
            {
                from[s.x + s.y * w] = -3;
            }
        }
        int[] queue = new int[goal.length];
        int n = 0;
        int[] head = Play.head();
        // Pass -1 expands the head itself, which is never tested as a goal.
        for (int q = -1; q < n; q++)
        {
            int x = q < 0 ? head[0] : queue[q] % w;
            int y = q < 0 ? head[1] : queue[q] / w;
            if (q >= 0)
            {
                int v = Play.cell(x, y);
                if (goal[queue[q]])
                {
                    return from[queue[q]];
                }
                // The goal test comes first, so a goal may be a blocked cell. Blocked cells (4, 2
                // without power, 10 and up except 16) are reached but not expanded.
                if (v == 4 || v == 2 && !Play.board().isPowerMode() || v >= 10 && v != 16)
                {
                    continue;
                }
            }
            for (int d = 0; d < 4; d++)
            {
                int nx = x + DX[d];
                int ny = y + DY[d];
                if (nx >= 0 && ny >= 0 && nx < w && ny < goal.length / w && from[nx + ny * w] == -2)
                {
                    // Each cell carries the first-step facing of the cell it was reached from.
                    from[nx + ny * w] = q < 0 ? d : from[queue[q]];
                    queue[n++] = nx + ny * w;
                }
            }
        }
        return -1;
    }

    /** Steps along shortest ways, past any dialog, until the head is on cell (x, y) (at most 40 cells). */
    static void to(int x, int y)
    {
        boolean[] goal = new boolean[Play.view().getColumns() * Play.view().getRows()];
        goal[x + y * Play.view().getColumns()] = true;
        for (int n = 0; Play.head()[0] != x || Play.head()[1] != y; n++)
        {
            assertTrue("head " + Play.head()[0] + "," + Play.head()[1], n < 40);
            Play.begin();
            step(goal);
        }
    }

    /** Steps along shortest ways to the goal cells, past any dialog, until the score changes (at most max cells). */
    static void eat(boolean[] goal, int max)
    {
        for (int score = Play.game().score, n = 0; Play.game().score == score; n++)
        {
            assertTrue(n < max);
            Play.begin();
            step(goal);
        }
    }

    /** Turns toward the goal when the way bends there, then runs until the head moves (at most 2 s). */
    static void step(boolean[] goal)
    {
        int d = firstStep(goal);
        int[] head = Play.head();
        // Presses only to turn. With no way (-1) or the same facing, the snake runs on.
        if (d != -1 && d != Play.board().getKind())
        {
            Game.press(KEYS[d]);
        }
        // Gives up after 2 s even if the head has not moved, so the callers' counters end the
        // loop.
        for (int t = 0; head[0] == Play.head()[0] && head[1] == Play.head()[1] && t < 2000; t += Game.FRAME)
        {
            Game.run(Game.FRAME);
        }
    }
}
