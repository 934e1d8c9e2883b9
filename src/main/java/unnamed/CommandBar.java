/*
 * Keeps one shared pair of left and right soft-key commands attached to whichever KeyMapCanvas is
 * current, relabelling them on demand. setCommands first asks isCommandSet, which moves the pair
 * to a new canvas through setCanvas when the canvas changed. Only when a label differs are the old
 * commands removed and a new pair with the configured types added. All state is static, and
 * command events from every canvas go to the single CommandDispatcher. drawRotated is a separate
 * helper that turns an angle code into a sprite transform.
 */
package unnamed;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class CommandBar {
    /**
     * setCommands always builds its commands from these two types, not from the types passed to
     * setCanvas.
     */
    public static int leftCommandType = Command.OK;
    public static int rightCommandType = Command.CANCEL;
    public static KeyMapCanvas currentCanvas;
    public static Command leftCommand;
    public static Command rightCommand;

    /**
     * The dispatcher matches incoming commands against leftCommand and rightCommand by reference,
     * so these fields must hold the instances actually added to the canvas.
     */
    public static CommandDispatcher commandListener = new CommandDispatcher();

    /**
     * On the first switch both currentCanvas and the commands are null, and these null checks keep
     * the null canvas from being dereferenced.
     */
    public static void removeCommands(FullCn canvas) {
        if (leftCommand != null) canvas.removeCommand(leftCommand);
        if (rightCommand != null) canvas.removeCommand(rightCommand);
    }

    /**
     * The new empty-labelled pair is not added to the canvas here; only setCommands adds commands,
     * after relabelling them.
     */
    public static void setCanvas(KeyMapCanvas canvas, int leftCmdType, int rightCmdType) {
        removeCommands(currentCanvas);
        currentCanvas = canvas;
        currentCanvas.setCommandListener(commandListener);
        leftCommand = new Command("", leftCmdType, 2);
        rightCommand = new Command("", rightCmdType, 2);
    }

    /**
     * Labels match when both are null or equal by content. Right after a canvas switch both labels
     * are empty strings, so any other label reports false and forces a rebuild.
     */
    public static boolean isCommandSet(KeyMapCanvas canvas, String leftLabel, String rightLabel) {
        if (currentCanvas == null || currentCanvas != canvas) {
            setCanvas(canvas, leftCommandType, rightCommandType);
        }

        try {
            if (leftCommand.getLabel() == null) {
                if (leftLabel != null) return false;
            } else if (!leftCommand.getLabel().equals(leftLabel)) {
                return false;
            }

            if (rightCommand.getLabel() == null) {
                if (rightLabel != null) return false;
            } else if (!rightCommand.getLabel().equals(rightLabel)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    public static void setCommands(KeyMapCanvas canvas, String leftLabel, String rightLabel) {
        if (!isCommandSet(canvas, leftLabel, rightLabel)) {
            if (currentCanvas == null || currentCanvas != canvas) {
                setCanvas(canvas, leftCommandType, rightCommandType);
            }

            // Removing the old pair before adding the new one keeps a single pair on the canvas;
            // both new commands get priority 2.
            if (leftCommand.getLabel() != leftLabel || rightCommand.getLabel() != rightLabel) {
                currentCanvas.removeCommand(leftCommand);
                currentCanvas.removeCommand(rightCommand);
                leftCommand = new Command(leftLabel, leftCommandType, 2);
                rightCommand = new Command(rightLabel, rightCommandType, 2);
                currentCanvas.addCommand(leftCommand);
                currentCanvas.addCommand(rightCommand);
            }
        }
    }

    /**
     * Angle 90, 180 or 270 rotates, and 8192 and 16384 select mirror and mirror plus 180 rotation.
     * Any other value, 0 included, leaves transform 0 and draws the image unchanged. The anchor
     * applies to the transformed region.
     */
    public static void drawRotated(Graphics g, Image img, int x, int y, int anchor, int angle) {
        int transform = 0;
        switch(angle) {
            case 90: transform = Sprite.TRANS_ROT90; break;
            case 180: transform = Sprite.TRANS_ROT180; break;
            case 270: transform = Sprite.TRANS_ROT270; break;
            case 8192: transform = Sprite.TRANS_MIRROR; break;
            case 16384: transform = Sprite.TRANS_MIRROR_ROT180; break;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

}
