/*
 * Plays games until they are lost and follows the name entry, the SMS question and the score
 * table, then fills the table directly through addScore. The fixed name order chains the tests:
 * test2 starts on the level menu test1 leaves, and test3 and test4 read the rows the two lost
 * games stored. A seeded Random set before start makes the shapes the same on each run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LostGameTest {
    @BeforeClass
    public static void start() {
        // Set before Phone.start so the game's first shape already comes from this seeded
        // generator.
        Tetris.rnd = new Random(11);
        Phone.start();
    }

    private static Object alt(String name) {
        return Phone.get(GameMenu.class, name);
    }

    private static String table() {
        return String.join("|", (String[]) alt("altLines"));
    }

    /** Drops shapes in the middle until the stack reaches the top, then the result screen's Fire. */
    private static int loseGame() {
        // Each Down drops the shape straight down the middle until the stack reaches the top; 200
        // is only a bound, and the loop stops once the result state shows.
        for (int i = 0; i < 200 && Tetris.currGameState != Phone.tetris("GAME_STATE_RESULT"); i++)
            Phone.press(Phone.DOWN);
        Phone.waitGame("GAME_STATE_RESULT");
        Phone.press(Phone.FIRE);
        Phone.waitState("STATE_ENTER_NAME");
        return Phone.tetris("currScore");
    }

    @Test
    public void test1LostGameTakesANameAndSendsTheScoreBySms() {
        Phone.newGame(0);
        int score = loseGame();
        assertTrue(score > 0);
        assertEquals(0, Phone.tetris("currLevel"));
        // Entry starts from PLAYER padded to ten; Up turns P into the next character Q, Right
        // moves to the second place, Down turns L into K, and Fire trims the padding, giving
        // QKAYER.
        Phone.press(Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.FIRE);
        Phone.waitState("STATE_QUEST_SMS");
        assertEquals("QKAYER", GameMenu.strLastName);
        // Right soft answers yes, and the emulator's SMS connection records the message behind the
        // configured number.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState("STATE_SMS_UPLOAD_RESULT");
        assertEquals("Your score was sent.", alt("altText"));
        assertTrue(org.microemu.cldc.sms.Connection.sent.contains("5550100;QKAYER;" + score));
        Phone.press(Phone.FIRE);
        Phone.waitState("STATE_DRAW_SCORE");
        // A single row, as this is the first score stored in this run.
        assertEquals("1. QKAYER " + score, table());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState("STATE_LEVEL_MENU");
    }

    @Test
    public void test2EmptyNameKeepsTheLastAndNoGoesToTheTable() {
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitGame("GAME_STATE_PLAY");
        // Set after play starts so the name entry begins from A and nine spaces.
        GameMenu.strLastName = "A";
        int score = loseGame();
        // Down at the first place turns A, index 0, into index 36, the space at the end of
        // NAME_CHARS; a name of spaces alone keeps A.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitState("STATE_QUEST_SMS");
        assertEquals("A", GameMenu.strLastName);
        // Left soft declines, so the sent list still holds only test1's message.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState("STATE_DRAW_SCORE");
        assertTrue(table(), table().contains(". A " + score));
        assertEquals(1, org.microemu.cldc.sms.Connection.sent.size());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState("STATE_LEVEL_MENU");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState("STATE_MENU");
    }

    @Test
    public void test3ScoreInTheMenuShowsTheKeptRows() {
        Phone.choose(3);
        Phone.waitState("STATE_DRAW_SCORE");
        // One row from each lost game above.
        assertEquals(2, ((String[]) alt("altLines")).length);
        assertTrue(table().contains("QKAYER"));
        Phone.press(Phone.FIRE);
        Phone.waitState("STATE_MENU");
    }

    @Test
    public void test4TableKeepsTheBestTenInOrder() {
        for (int i = 1; i <= 10; i++)
            GameMenu.addScore("P" + i, 10000 + i);
        GameMenu.addScore("LOW", 1);
        // Neither enters: a full table takes only a score above its tenth, and TIE only equals the
        // 10001 there.
        GameMenu.addScore("TIE", 10001);
        String[] rows = (String[]) alt("altLines");
        assertEquals(10, rows.length);
        assertEquals("1. P10 10010", rows[0]);
        assertEquals("10. P1 10001", rows[9]);
        assertFalse(table().contains("LOW"));
        assertFalse(table().contains("TIE"));
        GameMenu.addScore("TOP", 20000);
        // Reading back from the store shows TOP first and P1 gone, so the insert was saved too.
        GameMenu.initScore(false);
        assertEquals("1. TOP 20000", ((String[]) alt("altLines"))[0]);
        assertEquals("10. P2 10002", ((String[]) alt("altLines"))[9]);
    }
}
