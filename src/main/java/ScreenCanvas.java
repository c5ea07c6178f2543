/*
 * Full-screen canvas that hosts the game: it paints the current game or Z, turns hardware keys,
 * the two soft-key commands and touch regions into Z.setKey calls, and forwards show, hide and
 * resize events. init must run before painting, because it fixes the logical width and height, the
 * centring offset and the clipping that paint applies. The static g is replaced on each paint so
 * drawing code can reach the current Graphics.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class ScreenCanvas extends Canvas implements CommandListener {
    ScreenCanvas() {
        // A missing "_noFullScr" property defaults to 1, so full screen is the default.
        if (Z.getProperty("_noFullScr", 1) == 1)
            setFullScreenMode(true);

    }

    private boolean isInvCom = false;
    private boolean isInPaused = true;
    private boolean isSizeChangeOn = true;

    private Command Soft1Command;
    private Command Soft2Command;

    private int x, y;
    private boolean isClip = false;

    static int width, height;
    static Graphics g;

    void init() {
        isInPaused = Z.getProperty("_SN", isInPaused);
        isSizeChangeOn = Z.getProperty("_SC", isSizeChangeOn);
        isClip = Z.getProperty("_CLIP", isClip);

        // Commands with blank labels stand in for the soft keys on devices that do not send them
        // as key codes; "_CLLG" swaps which command means left.
        if (Z.getProperty("_CL", false)) {
            isInvCom = Z.getProperty("_CLLG", isInvCom);
            Soft1Command = new Command(" ", Command.OK, 1);
            Soft2Command = new Command(" ", Command.SCREEN, 2);
            addCommand(Soft1Command);
            addCommand(Soft2Command);
            setCommandListener(this);
            Z.sleep(Z.TICK);
        }

        width = getWidth();
        height = getHeight();
        int elseW = Z.getProperty("_EW", width), elseH = Z.getProperty("_EH", height);
        // A size override turns clipping on; the view is centred only when both sides differ. With
        // a 240x320 screen and 176x208 set, x = 32 and y = 56.
        if ((elseW != width) || (elseH != height)) {
            isClip = true;
            if ((elseW != width) && (elseH != height)) {
                x = (width - elseW) >> 1;
                y = (height - elseH) >> 1;
            }
            height = elseH;
            width = elseW;
        }
    }

    void redraw() {
        repaint();
        // serviceRepaints blocks until paint has finished, so this call draws a frame before it
        // returns.
        serviceRepaints();
    }


    static boolean platformRequest(String URL) {
        try {
            // Any exception from the platform call is reported as false.
            return Z.self.platformRequest(URL);
        } catch (Exception e) {
            return false;
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if ((command == Soft1Command) && (!isInvCom) || (command == Soft2Command) && (isInvCom))
            Z.setKey(Z.KEY_LEFTSOFT, true);
        else if ((command == Soft1Command) && (isInvCom) || (command == Soft2Command) && (!isInvCom))
            Z.setKey(Z.KEY_RIGHTSOFT, true);
    }

    public void paint(Graphics g) {
        try {
            ScreenCanvas.g = g;
            if (isClip) {
                if (x != 0 || y != 0)
                    g.translate(x - g.getTranslateX(), y - g.getTranslateY());
                g.setClip(0, 0, width, height);
            }
            if (Z.currentGame != null)
                Z.currentGame.draw();
            else
                Z.draw();
            if (Z.isCheatingOn)
                if ((System.currentTimeMillis() / (Z.SPLASH >> 1) % 2) == 0) {
                    g.setColor(0xFF0000);
                    g.drawRect(0, 0, width - 1, height - 1);
                }
        } catch (Exception e) {
        }
    }

    /**
     * Indexes into pointRect and pointKeys; both arrays must keep this order.
     */
    static final int
            POINT_LSK = 0,
            POINT_RSK = 1,
            POINT_LK = 2,
            POINT_RK = 3,
            POINT_UK = 4,
            POINT_DK = 5,
            POINT_FK = 6;


    /**
     * The screen regions that work as keys, as x, y, width and height; null where none is set.
     */
    private static int[][] pointRect = new int[POINT_FK + 1][];
    private static final int[] pointKeys = {Z.KEY_LEFTSOFT, Z.KEY_RIGHTSOFT, Canvas.KEY_NUM4,
            Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM5};

    /**
     * Reallocates the array, removing every region at once.
     */
    static void clearPointRect() {
        pointRect = new int[POINT_FK + 1][];
    }

    static void clearPointRect(int keyRect) {
        pointRect[keyRect] = null;
    }

    static void setPointRect(int keyRect, int px, int py, int pw, int ph) {
        pointRect[keyRect] = new int[] {px, py, pw, ph};
    }

    protected void keyPressed(int k) {
        Z.setKey(k, true);
    }

    protected void keyReleased(int k) {
        Z.setKey(k, false);
    }

    protected void pointerPressed(int x, int y) {
        pointKeyDown(x, y);
    }

    protected void pointerReleased(int x, int y) {
        // Any release clears all keys, not only the one the press set.
        Z.clearKeys();
    }

    protected void pointerDragged(int x, int y) {
    }

    static void drawEnterName(Graphics g, int altX, int tmpY, int altW, int altH) {
    }

    /**
     * Presses the key of the first region that holds the point, so a soft key's label wins over
     * the areas around the falling shape.
     */
    static void pointKeyDown(int px, int py) {
        for (int i = 0; i < pointRect.length; i++) {
            int[] r = pointRect[i];
            // The left and top edges count as inside, the right and bottom edges do not: with r =
            // {0, 300, 60, 20}, (59, 319) hits and (60, 300) misses.
            if (r != null && px >= r[0] && px < r[0] + r[2] && py >= r[1] && py < r[1] + r[3]) {
                Z.setKey(pointKeys[i], true);
                return;
            }
        }
    }


    protected void showNotify() {
        Z.isActive = true;
        Z.isPaused = false;
        if (Z.currentGame != null)
            Tetris.resume(false);
    }

    protected void hideNotify() {
        // Whether hiding pauses Z comes from the "_SN" property read in init, which defaults to
        // true.
        Z.isPaused = isInPaused;
        if (Z.currentGame != null)
            Tetris.pause(true);
    }

    protected void sizeChanged(int w, int h) {
        // Takes the reported size directly, so any "_EW"/"_EH" override and centring from init no
        // longer apply.
        if ((Z.currentGame != null) && (isSizeChangeOn)) {
            width = w; height = h;
            Tetris.callResizeGraph();
        }
    }
}
