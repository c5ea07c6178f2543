/*
 * Checks the main menu of one started game: its texts and music, moving over items, the sound
 * switch, the help and about screens, and the address item. The fixed name order matters, as each
 * test leaves the menu where the next expects it and choose moves down from the current item.
 * Values are read with Phone.get from GameMenu's and SoundManager's static fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    private static int selected() {
        // The main menu's chosen index, which processMenu moves.
        return (Integer) Phone.get(GameMenu.class, "currMenuItem");
    }

    private static Player music() {
        // Player 0 is the one expected to play while the menu shows.
        return ((Player[]) Phone.get(SoundManager.class, "players"))[0];
    }

    @Test
    public void test1StartShowsTheMenuWithItsTextsAndMusic() {
        String[] items = (String[]) Phone.get(GameMenu.class, "menuItems");
        assertEquals("Play", items[1]);
        assertEquals("Exit", items[7]);
        for (String item : items)
            assertFalse(item, item.startsWith("-="));
        assertEquals(Player.STARTED, music().getState());
    }

    @Test
    public void test2MenuMovesOverTheItemsAndHidesContinueWithoutAGame() {
        // Play and back leaves the selection on item 1.
        Phone.choose(1);
        Phone.waitState("STATE_LEVEL_MENU");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState("STATE_MENU");
        Phone.press(Phone.DOWN);
        assertEquals(2, selected());
        // From 2, Up reaches 1, then 0, which is Continue and hidden with no game, so processMenu
        // wraps on to 7; Down from 7 wraps past 0 back to 1.
        Phone.press(Phone.UP, Phone.UP);
        assertEquals(7, selected());
        Phone.press(Phone.DOWN);
        assertEquals(1, selected());
        Phone.press(Phone.UP, Phone.DOWN, Phone.FIRE);
        Phone.waitState("STATE_LEVEL_MENU");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState("STATE_MENU");
    }

    @Test
    public void test3SoundItemSwitchesTheSoundAndItsTextAndIsSaved() {
        Phone.choose(2);
        Phone.waitFor(() -> !SoundManager.SoundIsOn());
        // Turning sound off stops the music.
        assertNotEquals(Player.STARTED, music().getState());
        // Param 0 makes itemText show the first part of the sound item's text.
        assertEquals(0, ((int[]) Phone.get(GameMenu.class, "menuParams"))[2]);
        // The save and load round trip must bring sound back off though it is switched on in
        // memory between them.
        Tetris.saveOptions();
        SoundManager.setSound(true);
        Tetris.loadOptions();
        assertFalse(SoundManager.SoundIsOn());

        // The selection still rests on the sound item, so Fire switches sound on and the music
        // starts again.
        Phone.press(Phone.FIRE);
        Phone.waitFor(SoundManager::SoundIsOn);
        assertEquals(Player.STARTED, music().getState());
        assertEquals(1, ((int[]) Phone.get(GameMenu.class, "menuParams"))[2]);
    }

    @Test
    public void test4HelpScrollsAndAboutShowsThenBothGoBack() {
        Phone.choose(4);
        Phone.waitState("STATE_DRAW_INFO");
        assertEquals("Help", Phone.get(GameMenu.class, "altTitle"));
        Phone.press(Phone.DOWN);
        // Help's text is longer than its visible lines, so Down scrolls it by one.
        assertEquals(1, Phone.get(GameMenu.class, "altFirstLine"));
        Phone.press(Phone.UP, Phone.LEFT_SOFT);
        Phone.waitState("STATE_MENU");

        Phone.choose(5);
        Phone.waitState("STATE_DRAW_INFO");
        assertEquals("About", Phone.get(GameMenu.class, "altTitle"));
        // Fire returns from About as left soft does from Help.
        Phone.press(Phone.FIRE);
        Phone.waitState("STATE_MENU");
    }

    @Test
    public void test5WapItemHandsTheAddressToThePhone() {
        Vector<String> shown = new Vector<String>();
        // The emulator's message listener collects shown texts, where the item's address is
        // expected to appear.
        Message.addListener((level, title, text, e) -> shown.add(text));
        Phone.choose(6);
        Phone.waitFor(() -> shown.toString().contains("http://localhost:18080/"));
        // Handing off the address leaves the game active and still on the menu.
        assertTrue(Z.isActive);
        assertEquals(Tetris.currState, Phone.tetris("STATE_MENU"));
    }
}
