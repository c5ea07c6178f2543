/*
 * Drives one running game through Phone, forcing each shape or bonus by writing Tetris's static
 * fields and then dropping it with Down. The fixed name order runs the tests as numbered in the
 * game started once, so each waits for the play state the one before left. next lays the field and
 * records its filled cells in before, drop checks the fill rate, and each test compares the count
 * with before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Liquid shapes and the five bonuses, each dropped on rows 11 to 15 with a closed pocket. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BonusTest {
    /**
     * A two-cell upright column, the falling piece for the narrow bonuses.
     */
    private static final boolean[][] ONE = {{true}, {true}};
    private static int before;

    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.newGame(0);
    }

    private static boolean[][] field() {
        // The game's own field array, rows first, so writing to it changes the live game.
        return (boolean[][]) Phone.get(Tetris.class, "fld");
    }

    private static int cells() {
        int n = 0;
        for (boolean[] row : field())
            for (boolean cell : row)
                n += cell ? 1 : 0;
        return n;
    }

    /** Lays the field, with a tower in columns 0 to 3 above it, and makes the shape fall next. */
    private static void next(boolean[][] shape, int type, int bonus, boolean tower) {
        Phone.waitGame("GAME_STATE_PLAY");
        // Pausing and waiting three ticks keeps the game loop from moving a shape while the field
        // is rewritten.
        Z.isPaused = true;
        Phone.sleep(3 * Z.TICK);
        boolean[][] fld = field();
        for (int j = 0; j < fld.length; j++)
            for (int i = 0; i < fld[0].length; i++)
                fld[j][i] = j >= 11 && !((j == 12 || j == 13) && i >= 5 && i <= 11) || tower && j >= 7 && i <= 3;
        before = cells();
        Phone.set(Tetris.class, "nextShape", shape);
        Phone.set(Tetris.class, "nextShapeType", type);
        Phone.set(Tetris.class, "bonusType", bonus);
        // With currShape cleared, the game takes nextShape as the next falling piece once
        // unpaused; the wait checks that this very array is falling.
        Phone.set(Tetris.class, "currShape", null);
        Z.isPaused = false;
        Phone.waitFor(() -> Phone.get(Tetris.class, "currShape") == shape);
    }

    private static void drop() {
        Phone.press(Phone.DOWN);
        Phone.waitGame("GAME_STATE_PLAY");
        // The game's rate must equal the cells counted here times 100 over 272, in integer
        // division.
        assertEquals(cells() * 100 / 272, Phone.tetris("currFieldRate"));
    }

    private static void assertPocketFilled(int from, int to) {
        for (int j = 12; j <= 13; j++)
            for (int i = from; i <= to; i++)
                assertTrue(j + "," + i, field()[j][i]);
    }

    @Test
    public void test1LiquidFlowsAndEveryDropStays() {
        next(new boolean[][] {{false, true, false}, {true, true, true}, {false, true, false}}, 1, 0, false);
        drop();
        assertEquals(before + 5, cells());
    }

    @Test
    public void test2RollerFillsItsTwoRows() {
        next(ONE, 2, 0, false);
        drop();
        assertEquals(before + 2 * 17, cells());
    }

    @Test
    public void test3LasticClearsItsTwoRowsAndTheRowsAboveFlowDown() {
        next(ONE, 2, 1, true);
        drop();
        assertEquals(before - 8, cells());
    }

    @Test
    public void test4BucketFillsTheColumnsBelowIt() {
        next(new boolean[][] {{true, true}, {true, true}}, 2, 2, false);
        drop();
        assertEquals(before + 4, cells());
        // The 4 added cells are exactly the pocket's cells in columns 7 and 8, so the bucket's own
        // cells are not kept.
        assertPocketFilled(7, 8);
    }

    @Test
    public void test5SprayFillsTheClosedPocket() {
        next(ONE, 2, 3, false);
        drop();
        assertEquals(before + 14, cells());
        // 14 cells is the whole pocket, filled though row 11 closes it over.
        assertPocketFilled(5, 11);
    }

    @Test
    public void test6RightSoftCancelsAFallingBonus() {
        next(ONE, 2, 0, false);
        Phone.press(Phone.RIGHT_SOFT);
        // Right soft replaces the falling bonus without touching the field.
        assertNotSame(ONE, Phone.get(Tetris.class, "currShape"));
        assertEquals(before, cells());
    }

    @Test
    public void test7JinFillsTheWholeField() {
        next(ONE, 2, 4, false);
        Phone.press(Phone.DOWN);
        // The drop ends the level, so the result state follows instead of play.
        Phone.waitGame("GAME_STATE_RESULT");
        assertEquals(100, Phone.tetris("currFieldRate"));
    }
}
