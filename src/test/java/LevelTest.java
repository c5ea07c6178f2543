/*
 * Walks one game from the help screen through passed levels to exit, each test starting in the
 * state the previous one left, as the fixed name order guarantees. Progress is read from Tetris's
 * static fields and from the briefing text GameMenu wraps into altLines. The last test exits the
 * MIDlet, then loads the saved options into reset statics to check what the record store kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    private static String briefing() {
        // Joining the wrapped lines lets a phrase split over two lines still match.
        return String.join(" ", (String[]) Phone.get(GameMenu.class, "altLines"));
    }

    @Test
    public void test1CheatIsEnteredOnTheHelpScreen() {
        Phone.choose(4);
        Phone.waitState("STATE_DRAW_INFO");
        // Pound then five digits typed on the help screen set fGirlCanOpen while the cheat flag
        // stays off.
        Phone.press(Phone.POUND, Canvas.KEY_NUM7, Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM6);
        assertTrue((Boolean) Phone.get(Tetris.class, "fGirlCanOpen"));
        assertFalse(Z.isCheatingOn);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState("STATE_MENU");
    }

    @Test
    public void test2LevelPassedShowsResultPictureAndNextBriefing() {
        Phone.newGame(0);
        // Pound ends the level with a full field, as the 100% rate shows.
        Phone.press(Phone.POUND);
        Phone.waitGame("GAME_STATE_RESULT");
        assertEquals(100, Phone.tetris("currFieldRate"));
        Phone.press(Phone.FIRE);
        // The result's Fire leads to the picture, with currLevel already moved from 0 to 1.
        Phone.waitGame("GAME_STATE_DRAWGIRL");
        assertEquals(1, Phone.tetris("currLevel"));
        Phone.press(Phone.FIRE);
        Phone.waitState("STATE_BRIEFING");
        assertTrue(briefing(), briefing().contains("1-2. Cover more than 70%"));
    }

    @Test
    public void test3StarFillsTheFieldAndSkipsFourLevels() {
        Phone.press(Phone.FIRE);
        Phone.waitGame("GAME_STATE_PLAY");
        // Star at level 1 fills the field; after the result's two Fires the briefing is for level
        // 6, skipping levels 2 to 5.
        Phone.press(Phone.STAR);
        Phone.waitGame("GAME_STATE_RESULT");
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitState("STATE_BRIEFING");
        assertEquals(6, Phone.tetris("currLevel"));
        assertTrue(briefing(), briefing().contains("2-3. Cover more than 70%"));
    }

    @Test
    public void test4ExitSavesTheOptionsAndTheNextStartOffersContinue() throws InterruptedException {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState("STATE_MENU");
        Phone.choose(2);
        Phone.waitFor(() -> !SoundManager.SoundIsOn());
        // Taken before Exit so the test can wait for the game thread to end.
        Thread game = (Thread) Phone.get(Z.class, "libThread");
        Phone.choose(7);
        game.join(5000);
        assertFalse(game.isAlive());

        // These are set away from the saved values, so each assertion below proves loadOptions
        // restored it from the store.
        SoundManager.setSound(true);
        Tetris.fContinue = false;
        GameMenu.strLastName = "";
        assertTrue(Tetris.loadOptions());
        assertFalse(SoundManager.SoundIsOn());
        assertTrue(Tetris.fContinue);
        assertEquals("PLAYER", GameMenu.strLastName);
        assertEquals(6, Phone.tetris("currLevel"));
        assertEquals(0, Phone.tetris("currDifficulty"));
    }
}
