package unnamed;

public class KeyPulseTask implements Runnable {
    /**
     * The dispatcher argument is not stored.
     */
    public KeyPulseTask(CommandDispatcher dispatcher) {
    }

    /**
     * Action 1 pulses key -7 and action 2 pulses -6, each held for 200 ms. An interrupt only
     * shortens the hold; the release still follows. Other values do nothing.
     */
    public final void run() {
        if (CommandDispatcher.pendingAction == 1) {
            CommandBar.currentCanvas.pressSoftKey(-7);
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            CommandBar.currentCanvas.releaseSoftKey(-7);
            return;
        }
        if (CommandDispatcher.pendingAction == 2) {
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
