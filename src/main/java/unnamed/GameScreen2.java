/*
 * Provides a full-screen canvas base class: subclasses draw each frame in drawFrame, and
 * repaintFrame pushes that drawing to the display. Raw key codes are turned into action indices,
 * and commands are routed back through keyPressed using the back and select codes. Static helpers
 * open URLs through the midlet only when platformRequestSupported is set.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameScreen2 extends GameCanvas implements GameTables {
    public static int frameCounter;
    public static int backKeyCode = 21;
    public static int selectKeyCode = 22;
    public static int leftSoftKeyCode = -20;
    public static int rightSoftKeyCode = -21;
    public static boolean platformRequestSupported = false;
    public Graphics graphics;

    public GameScreen2() {
        // Passing false keeps normal key events, so keyPressed still fires for subclasses.
        super(false);
        setFullScreenMode(true);
        graphics = getGraphics();
    }

    public final void repaintFrame() {
        graphics = getGraphics();
        drawFrame(graphics);
        // The drawing goes to the canvas's off-screen buffer and appears only after this flush.
        flushGraphics();
    }

    public abstract void drawFrame(Graphics g);

    // Maps a key code to an internal action index; 999999 means no action
    public final int mapKeyToAction(int keyCode) {
        // Soft, back and select keys are checked first, so they never reach the digit or
        // game-action tables.
        if (keyCode == backKeyCode || keyCode == leftSoftKeyCode) return 12;
        if (keyCode == selectKeyCode || keyCode == rightSoftKeyCode) return 13;

        int gameAction = 0;
        // getGameAction can throw for codes with no mapping; gameAction then stays 0, and only the
        // digit table can match.
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
        }

        int action = 999999;
        // Digit codes win over game actions; for example, key 50 gives 2, and the UP game action
        // (1) also gives 2, so both share one action.
        if (keyCode == 42) {
            action = 0;
        } else if (keyCode == 35) {
            action = 1;
        } else if (keyCode == 48) {
            action = 11;
        } else if (keyCode == 49) {
            action = 6;
        } else if (keyCode == 50) {
            action = 2;
        } else if (keyCode == 51) {
            action = 7;
        } else if (keyCode == 52) {
            action = 4;
        } else if (keyCode == 53) {
            action = 10;
        } else if (keyCode == 54) {
            action = 5;
        } else if (keyCode == 55) {
            action = 8;
        } else if (keyCode == 56) {
            action = 3;
        } else if (keyCode == 57) {
            action = 9;
        } else if (gameAction == 1) {
            action = 2;
        } else if (gameAction == 2) {
            action = 4;
        } else if (gameAction == 8) {
            action = 10;
        } else if (gameAction == 5) {
            action = 5;
        } else if (gameAction == 6) {
            action = 3;
        }
        return action;
    }

    public static final boolean openUrl(String url) {
        // The flag starts false, so the midlet is never asked unless something sets it.
        if (!platformRequestSupported) return false;
        try {
            return GameScreen.midlet.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    public static final boolean openHomePage() {
        return openUrl("http://wap.gamestudio.example/sss/index.wml");
    }

    public static final boolean openConfiguredUrl() {
        String url = Assets.getString((short) 266);
        return openUrl(url);
    }

    public void commandAction(Command cmd, Displayable displayable) {
        // Command types are turned into key presses, so commands reuse the key-handling path.
        if (cmd.getCommandType() == 4) {
            keyPressed(backKeyCode);
            return;
        }
        if (cmd.getCommandType() == 1) {
            keyPressed(selectKeyCode);
        }
    }

    public static boolean hasTouchSupport() {
        return false;
    }

    public static boolean isFeatureDisabled() {
        return false;
    }
}
