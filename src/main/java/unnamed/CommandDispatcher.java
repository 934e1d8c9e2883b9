package unnamed;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class CommandDispatcher extends FullCn implements CommandListener {
    public static int pendingAction;

    /**
     * The left command queues action 1 and the right command action 2. Other commands are ignored,
     * and any exception is printed and dropped.
     */
    public final synchronized void commandAction(Command command, Displayable component) {
        try {
            if (command == CommandBar.leftCommand) {
                triggerAction(1);
            } else if (command == CommandBar.rightCommand) {
                triggerAction(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The pulse runs on its own thread so the 200 ms hold does not block commandAction. The task
     * reads pendingAction when it is created, so a second command cannot change the first one's.
     */
    public final void triggerAction(int action) {
        pendingAction = action;
        new Thread(new KeyPulseTask(this)).start();
    }

    public final void paint(Graphics g) {
    }
}
