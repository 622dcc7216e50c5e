/*
 * Reads every shipped map as Tile objects built on one shared Stage and GroupTable, and checks the
 * grids. Tables.pieceSets holds three screen ids for each of the 16 levels, with -1 for a missing
 * screen, and the challenge screens start at index 48. Tables.modeSets holds the four arcade maps.
 * The helpers find a tile's map layer among its tags and check that the start position and the two
 * cells behind it lie on floor. The second test checks that map bytes resolve to Cell objects that
 * are shared with the GroupTable's columns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The shipped levels, challenge screens and arcade maps, read as GameScreen's load steps read them. */
public class LevelDataTest
{
    /**
     * Indexed by startDir, each entry is the step from the head to the cell behind it. For
     * example, startDir 0 gives (0, 1), so the body lies one and two rows below the head.
     */
    private static final int[][] BEHIND = {{0, 1}, {0, -1}, {-1, 0}, {1, 0}};

    /**
     * Returns the value of the first tag whose tag number is 2, or null if the tile has none.
     */
    private static MapLayer layer(Tile tile)
    {
        for (int i = 0; i < tile.tags.length; i++)
        {
            if (tile.tags[i] != null && tile.tags[i].tag == 2)
            {
                return (MapLayer) tile.tags[i].value;
            }
        }
        return null;
    }

    private static int valueAt(MapLayer layer, int x, int y)
    {
        // The grid is stored row by row, and an empty position counts as 0, the floor value.
        Cell cell = layer.cells[x + y * layer.width];
        return cell == null ? 0 : cell.id;
    }

    /** Head and the two body cells behind it: inside the grid and on floor. */
    private static void assertStartFree(String what, Tile tile, MapLayer size)
    {
        MapLayer map = layer(tile);
        assertEquals(what, size.width, map.width);
        assertEquals(what, size.height, map.height);
        for (int k = 0; k < 3; k++)
        {
            // k = 0 is the head and k = 1 and 2 are the body. A head at (5, 5) with startDir 0
            // checks (5, 5), (5, 6) and (5, 7).
            int x = tile.start[0] + BEHIND[tile.startDir][0] * k;
            int y = tile.start[1] + BEHIND[tile.startDir][1] * k;
            assertTrue(what, x >= 0 && x < map.width && y >= 0 && y < map.height);
            assertEquals(what, 0, valueAt(map, x, y));
        }
    }

    @Test
    public void everyLevelChallengeAndArcadeMapLoadsWithAFreeStart() throws Exception
    {
        Stage stage = new Stage();
        GroupTable arena = new GroupTable(1114147, stage);
        // Effects is constructed on the shared stage before any tile is read, and its reference is
        // not kept.
        new Effects(1048597, stage);
        Set<Integer> values = new HashSet<Integer>();
        int threeScreens = 0;
        int challenges = 0;
        for (int level = 1; level <= 16; level++)
        {
            // Level L's first screen is at index (L - 1) * 3, so level 2 starts at index 3.
            Tile first = new Tile(Tables.pieceSets[(level - 1) * 3], stage, arena);
            MapLayer size = layer(first);
            assertStartFree("level " + level, first, size);
            int food = 0;
            int screens = 0;
            boolean bonus = false;
            for (int i = 0; i < 3; i++)
            {
                int id = Tables.pieceSets[(level - 1) * 3 + i];
                // An id of -1 marks a missing screen, which is skipped and does not count toward
                // screens.
                if (id == -1)
                {
                    continue;
                }
                Tile tile = new Tile(id, stage, arena);
                MapLayer map = layer(tile);
                assertEquals(size.width, map.width);
                assertEquals(size.height, map.height);
                screens++;
                for (int j = 0; j < map.cells.length; j++)
                {
                    int value = map.cells[j] == null ? 0 : map.cells[j].id;
                    values.add(value);
                    // the fish may eat the food of a bonus screen: the target must not need it
                    food += value == 5 && !tile.isBonus ? 1 : 0;
                }
                if (tile.isBonus)
                {
                    bonus = true;
                    // pieceTotal / 3 > 0 requires at least 3 pieces, so a bonus screen's total
                    // lies between 3 and 126.
                    assertTrue(tile.pieceTotal / 3 > 0 && tile.pieceTotal <= 126);
                    // Tag slot 1 holds an EffectC whose first block is the fish start, and that
                    // position must be floor.
                    CellSpec fish = ((EffectC) tile.tags[1].value).blocks[0];
                    assertTrue(fish.fishStart);
                    assertEquals(0, valueAt(map, fish.x, fish.y));
                }
            }
            // A bonus screen must appear exactly in levels 4, 8, 12 and 16.
            assertEquals("bonus screen in level " + level, level % 4 == 0, bonus);
            // With 4 food cells on the level's non-bonus screens, the target may be at most 3 + 4
            // = 7.
            assertTrue("target of level " + level, first.target > 0 && 3 + food >= first.target);
            threeScreens += screens == 3 ? 1 : 0;
            if (first.hasLink)
            {
                challenges++;
                // The challenge screen is at 48 + level - 1, so level 1 uses index 48, and it must
                // match the level's grid size.
                assertStartFree("challenge " + level,
                        new Tile(Tables.pieceSets[48 + first.level - 1], stage, arena), size);
            }
        }
        for (int d = 0; d < 4; d++)
        {
            Tile arcade = new Tile(Tables.modeSets[d], stage, arena);
            assertStartFree("arcade " + d, arcade, layer(arcade));
        }
        assertTrue(threeScreens > 0);
        assertTrue(challenges > 0);
        // Every listed cell value must appear on some level screen; 3 and 13 are not required.
        int[] reacted = {1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 16};
        for (int i = 0; i < reacted.length; i++)
        {
            assertTrue("value " + reacted[i], values.contains(reacted[i]));
        }
    }

    @Test
    public void mapBytesIndexThePaletteColumnsInTurn() throws Exception
    {
        Stage stage = new Stage();
        GroupTable arena = new GroupTable(1114147, stage);
        MapLayer map = layer(new Tile(Tables.pieceSets[0], stage, arena));
        // level 1: byte 4 (wall) is cell 4 of column 0, byte 12 (the exit at 11,9) is cell 2 of
        // column 1, byte -1 (floor) is no cell; every position shares the column's Cell
        assertSame(arena.entries[0].cells[4], map.cells[0]);
        // The grid is 12 wide, so position (11, 9) is index 11 + 9 * 12 = 119.
        assertSame(arena.entries[1].cells[2], map.cells[11 + 9 * 12]);
        assertEquals(12, map.cells[11 + 9 * 12].id);
        // Position (1, 1), index 13, is floor and holds no Cell.
        assertNull(map.cells[1 + 1 * 12]);
    }
}
