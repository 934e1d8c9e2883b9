/*
 * Simulates a short soft-key press on the current canvas. Action 1, the left command, presses -7,
 * and action 2, the right command, presses -6. Each key is held for 200 ms and then released.
 */
package unnamed;

public class KeyPulseTask implements Runnable {
    /**
     * Read once at construction, so the task must be created right after pendingAction is set.
     */
    private final int action = CommandDispatcher.pendingAction;

    /**
     * The dispatcher argument is not stored; the action queued when the task is made is.
     */
    public KeyPulseTask(CommandDispatcher dispatcher) {
    }

    public final void run() {
        if (action == 1) {
            CommandBar.currentCanvas.pressSoftKey(-7);
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // currentCanvas is read again here, so a canvas switch during the hold sends the
            // release to the new canvas.
            CommandBar.currentCanvas.releaseSoftKey(-7);
            return;
        }
        if (action == 2) {
            CommandBar.currentCanvas.pressSoftKey(-6);
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            CommandBar.currentCanvas.releaseSoftKey(-6);
        }
    }
}
