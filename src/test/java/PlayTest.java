/*
 * These tests drive one game through Phone, each test continuing from the state the one before it
 * leaves behind. A fixed random seed and a single Phone.start in start() give every test the same
 * game and the same run of shapes. shape() and shapeX() read the current shape fields from Tetris
 * for the assertions. waitShape() polls until a shape of type 0 is above the field, so that left
 * and right moves cannot be blocked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests run in name order, because test1 starts the game that every later test expects to be in
 * STATE_PLAY.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() {
        // A fixed seed makes the sequence of shapes the same on every run.
        Tetris.rnd = new Random(7);
        Phone.start();
    }

    private static Object shape() {
        return Phone.get(Tetris.class, "currShape");
    }

    private static int shapeX() {
        return Phone.tetris("currShapeX");
    }

    /** Waits for a common shape falling above the field, where nothing stops it sideways. */
    private static void waitShape() {
        Phone.waitFor(() -> shape() != null && Phone.tetris("currShapeType") == 0 && Phone.tetris("currShapeY") < -3);
    }

    @Test
    public void test1NewGameGoesThroughLevelMenuAndBriefingToTheField() {
        Phone.choose(1);
        Phone.waitState("STATE_LEVEL_MENU");
        // DOWN then FIRE picks an entry in the level menu, and the briefing checked next must name
        // task 1-1.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitState("STATE_BRIEFING");
        assertTrue(String.join(" ", (String[]) Phone.get(GameMenu.class, "altLines")).contains("1-1. Cover more than 65%"));
        Phone.press(Phone.FIRE);
        Phone.waitGame("GAME_STATE_PLAY");
        assertEquals("Loading", Phone.get(GameMenu.class, "altTitle"));
        assertEquals(0, Phone.tetris("iCurrProgress"));
        assertEquals(1, Phone.tetris("currDifficulty"));
        boolean[][] fld = (boolean[][]) Phone.get(Tetris.class, "fld");
        // The field's first dimension is 16 and its second is 17.
        assertEquals(16, fld.length);
        assertEquals(17, fld[0].length);
    }

    @Test
    public void test2ShapesMoveTurnDropAndRevealThePicture() {
        waitShape();
        int x = shapeX(), y = Phone.tetris("currShapeY");
        // This waits until the shape has moved down at least one step before any key is pressed.
        Phone.waitFor(() -> Phone.tetris("currShapeY") > y);
        Phone.press(Phone.LEFT);
        assertEquals(x - 1, shapeX());
        Phone.press(Phone.RIGHT);
        assertEquals(x, shapeX());
        Object before = shape();
        Phone.press(Phone.UP);
        // UP turns the shape, and assertNotSame requires currShape to be a different object
        // afterwards, not the same one changed in place.
        assertNotSame(before, shape());
        Phone.press(Phone.DOWN);
        Phone.waitFor(() -> Phone.tetris("currScore") > 0);
        assertTrue(Phone.tetris("currFieldRate") > 0);
        boolean[][] fld = (boolean[][]) Phone.get(Tetris.class, "fld");
        int cells = 0;
        for (boolean[] row : fld)
            for (boolean cell : row)
                cells += cell ? 1 : 0;
        // Each set cell is expected to count two points, so a score of 8 must go with exactly 4
        // set cells.
        assertEquals(Phone.tetris("currScore") / 2, cells);
        assertNotNull(Phone.get(Tetris.class, "nextShape"));
    }

    @Test
    public void test3MenuDuringAGameContinuesOrAsksBeforeANewOne() {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState("STATE_MENU");
        int score = Phone.tetris("currScore");
        // Entry 0 continues the game with its score kept.
        Phone.choose(0);
        Phone.waitState("STATE_PLAY");
        assertEquals(score, Phone.tetris("currScore"));

        Phone.press(Phone.LEFT_SOFT);
        // Entry 1 asks first: LEFT_SOFT on the question goes back to the menu, and RIGHT_SOFT
        // accepts and opens the level menu.
        Phone.choose(1);
        Phone.waitState("STATE_QUESTION_ABORT_GAME");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState("STATE_MENU");
        Phone.choose(1);
        Phone.waitState("STATE_QUESTION_ABORT_GAME");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState("STATE_LEVEL_MENU");
        // Two FIREs pass the level menu and the briefing into a fresh game, whose score is 0.
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitGame("GAME_STATE_PLAY");
        assertEquals(0, Phone.tetris("currScore"));
    }

    @Test
    public void test4HidingTheGameDropsItToTheMenu() {
        Z.libCanvas.hideNotify();
        // The state is checked without waiting, so hiding must switch to the menu at once. Showing
        // again does not resume play by itself.
        assertEquals(Phone.tetris("STATE_MENU"), Tetris.currState);
        Z.libCanvas.showNotify();
        Phone.choose(0);
        Phone.waitState("STATE_PLAY");
    }

    @Test
    public void test5TapsWorkAsKeys() {
        waitShape();
        int x = shapeX();
        // The tapped points act as keys: (2, 100) moves the shape one column left, (6, 214) opens
        // the menu, and (20, 214) in the menu returns to play.
        Phone.tap(2, 100);
        assertEquals(x - 1, shapeX());
        Phone.tap(6, 214);
        Phone.waitState("STATE_MENU");
        Phone.tap(20, 214);
        Phone.waitState("STATE_PLAY");
    }

    @Test
    public void test6SizeChangeShowsTheNoticeUntilTheSizeIsBack() {
        // A height of 200 instead of 220 brings up the notice. Once 176x220 is restored, FIRE
        // dismisses it.
        Z.libCanvas.sizeChanged(176, 200);
        Phone.waitState("STATE_DRAW_INFO");
        assertEquals("Screen size", Phone.get(GameMenu.class, "altTitle"));
        Z.libCanvas.sizeChanged(176, 220);
        Phone.press(Phone.FIRE);
        Phone.waitState("STATE_PLAY");
        // Waiting five ticks checks that the notice does not come back once the size is restored.
        Phone.sleep(5 * Z.TICK);
        assertEquals(Phone.tetris("STATE_PLAY"), Tetris.currState);
    }
}
