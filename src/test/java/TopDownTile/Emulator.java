package TopDownTile;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import unnamed.GameView;

/** Starts the MIDlet on MicroEmulator's default device with no window, as the phone would. */
public class Emulator {
    private static Emulator last;
    public final main midlet;
    public final EmulatorContext context;

    public Emulator() throws Exception {
        this(null);
    }

    /** With a descriptor file, the MIDlet's properties are its, as the emulator's --propertiesjad gives them. */
    public Emulator(final String descriptor) throws Exception {
        context = new EmulatorContext() {
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, getClass().getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        new Common(context) {
            {
                if (descriptor != null) {
                    jad.read(new FileInputStream(descriptor));
                }
            }
        }.setRecordStoreManager(new MemoryRecordStoreManager());
        midlet = new main();
        MIDletBridge.setCurrentMIDlet(midlet);
        midlet.startApp();
        last = this;
    }

    /**
     * Shows a blank screen in the last emulator started, whose canvases then stop their threads:
     * the command bar they set is the host's and the game's one, shared by all emulators here.
     */
    public static void stopLast() throws InterruptedException {
        if (last == null) {
            return;
        }
        main stopped = last.midlet;
        last = null;
        Display.getDisplay(stopped).setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        for (int i = 0; i < 100 && (stopped.menuScreen.animationThread != null || stopped.gameScreen.gameThread != null); i++) {
            Thread.sleep(50);
        }
    }

    /** The screen shown once the emulator's event thread has shown one of this type, or after 5 s. */
    public Displayable waitFor(Class<?> type) throws InterruptedException {
        for (int i = 0; i < 100 && !type.isInstance(Display.getDisplay(midlet).getCurrent()); i++) {
            Thread.sleep(50);
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * True once the start has finished and shows its menu canvas. Emulators share one MIDlet
     * context on the test thread, so a start still loading when the next test begins would show
     * its menu there.
     */
    public boolean menuShown() throws InterruptedException {
        for (int i = 0; i < 100 && waitFor(GameView.class) != midlet.menuScreen; i++) {
            Thread.sleep(50);
        }
        return waitFor(GameView.class) == midlet.menuScreen;
    }

    public void press(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
    }
}
