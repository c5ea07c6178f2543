import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet Z as the host does and works it through the device's key codes. All game
 * state is static, so a JVM holds one running game: surefire forks one for each test class.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7, POUND = Canvas.KEY_POUND, STAR = Canvas.KEY_STAR;

    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Z"});
        waitState("STATE_SHOW_SPLASH");
        waitState("STATE_MENU");
    }

    /** Moves the main menu's selection down to the item, then chooses it with Fire. */
    static void choose(int item) {
        sleep(2 * Z.TICK);
        for (int i = 0; i < 8 && (Integer) get(GameMenu.class, "currMenuItem") != item; i++)
            press(DOWN);
        press(FIRE);
    }

    /** From the main menu: Play, the level menu's row, the briefing, then the running field. */
    static void newGame(int difficulty) {
        choose(1);
        waitState("STATE_LEVEL_MENU");
        while (GameMenu.currAltItemNum > difficulty)
            press(UP);
        while (GameMenu.currAltItemNum < difficulty)
            press(DOWN);
        press(FIRE);
        waitState("STATE_BRIEFING");
        press(FIRE);
        waitGame("GAME_STATE_PLAY");
    }

    static void press(int... keys) {
        for (int key : keys) {
            Z.libCanvas.keyPressed(key);
            sleep(2 * Z.TICK);
            Z.libCanvas.keyReleased(key);
            sleep(Z.TICK);
        }
    }

    static void tap(int x, int y) {
        Z.libCanvas.pointerPressed(x, y);
        sleep(2 * Z.TICK);
        Z.libCanvas.pointerReleased(x, y);
        sleep(Z.TICK);
    }

    /** The value of a static field, private ones too, of Tetris, GameMenu or SoundManager. */
    static Object get(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int tetris(String name) {
        return (Integer) get(Tetris.class, name);
    }

    static void waitState(String state) {
        waitFor(() -> Tetris.currState == tetris(state));
    }

    static void waitGame(String gameState) {
        waitFor(() -> Tetris.currGameState == tetris(gameState));
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out in state " + Tetris.currState + ", game state " + Tetris.currGameState);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
