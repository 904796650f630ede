package tallevik;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import stubs.HttpStandIns;
import stubs.ScoreServer;

/**
 * Runs the MIDlet in MicroEmulator headless, in this JVM, and drives it with the device's key
 * codes, pointer calls and commands. platformRequest calls are recorded, not carried out.
 */
public class Emulator {
    public static final List<String> platformRequests = new Vector<String>();
    static Common common;
    /** The device descriptor; org/microemu/device/default/keypad.xml is the default device without pointer events. */
    public static String device = "org/microemu/device/default/device.xml";
    public static ScoreServer scores;

    /** Starts the stand-ins of stubs/ on their ports, with settings (name, value, ...) over the data file's. */
    public static ScoreServer stubs(String... settings) throws java.io.IOException {
        scores = new ScoreServer("stubs/scores.txt");
        for (int i = 0; i < settings.length; i += 2)
            scores.settings.put(settings[i], settings[i + 1]);
        new HttpStandIns(scores.rows("barred"), scores.rows("image"), scores.settings).start(HttpStandIns.PORT);
        return scores.start(ScoreServer.PORT);
    }

    /** The layout row of stubs/scores.txt, as the data file gives it. */
    public static String[] scoresLayout() {
        try {
            return new ScoreServer("stubs/scores.txt").rows("layout").get(0).clone();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the MIDlet and waits for the main view to show the 1001 answer. */
    public static ScoresCanvas startOnMainView() {
        start();
        waitFor("the main view's rows", () -> TallevikApp.instance.engine != null && TallevikApp.instance.engine.dataStore.mainRecords != null);
        ScoresCanvas engine = TallevikApp.instance.engine;
        waitFor("the banner", () -> engine.layout.advertId == 0 || engine.bannerImage != null);
        settle();
        return engine;
    }

    /** Waits for the score server to answer one more request than it had. */
    public static void waitForAnswer() {
        int before = scores.answered;
        waitFor("an answer of the score server", () -> scores.answered > before);
        settle();
    }

    /** Starts the MIDlet (again, keeping the record store of an earlier start) and returns it. */
    public static TallevikApp start() {
        TallevikApp.instance = null;
        if (common == null) {
            common = new Common(new EmulatorContext() {
                DisplayComponent display = new NoUiDisplayComponent();
                InputMethod input = new J2SEInputMethod();
                DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                public java.io.InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { platformRequests.add(url); return false; }
            });
            List<String> params = new Vector<String>(Arrays.asList("--rms", "memory",
                    "--propertiesjad", "src/main/jad/MANIFEST.MF",
                    "--appclassloader", "system", TallevikApp.class.getName()));
            common.initParams(params, new DeviceEntry("Device", null, device, true, false), J2SEDevice.class);
        }
        common.initMIDlet(true);
        waitFor("the MIDlet", () -> TallevikApp.instance != null);
        return TallevikApp.instance;
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(TallevikApp.instance).getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses the key that the current canvas maps to a game action (Canvas.UP, FIRE, ...). */
    public static void key(int gameAction) {
        int code = ((Canvas) current()).getKeyCode(gameAction);
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    public static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        settle();
    }

    public static void command(Command c) {
        display().commandAction(c, current());
        settle();
    }

    /** True once the MIDlet has ended (notifyDestroyed). */
    public static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != TallevikApp.instance;
    }

    static ScoresCanvas engine() {
        return TallevikApp.instance.engine;
    }

    /** Moves the focus down to the nth row (from 0) of this type. */
    public static void focus(tallevik.ui.ScrollableList list, int type, int nth) {
        for (int seen = 0, i = 0; i <= list.getItemCount(); i++) {
            if (list.getFocusedItem().getType() == type && seen++ == nth)
                return;
            key(Canvas.DOWN);
        }
        throw new AssertionError("no row " + nth + " of type " + type);
    }

    /** Opens the popup menu and chooses the command with this action id. */
    public static void menu(int action) throws Exception {
        settle();
        command(engine().menuCommand);
        for (int i = 0; ((tallevik.db.TeamEntry) field(engine().menuList.getFocusedItem(), "data")).score != action; i++) {
            if (i == engine().menuList.getItemCount())
                throw new AssertionError("no command " + action + " in the menu");
            key(Canvas.DOWN);
        }
        command(engine().chooseCommand);
        waitForView();
    }

    /** Goes to the menu view and fires entry 0 or 1 of its row. */
    public static void menuView(int row, int entry) {
        for (int i = 0; !engine().currentState.isOverlayShown(); i++) {
            if (i > engine().currentList.getItemCount())
                throw new AssertionError("no tab bar above the list");
            key(Canvas.UP);
        }
        key(Canvas.RIGHT);
        key(Canvas.DOWN);
        for (int i = 0; i < row; i++)
            key(Canvas.DOWN);
        if (entry == 1)
            key(Canvas.RIGHT);
        fire();
    }

    /** Presses Fire and waits for the request it may send to be answered. */
    public static void fire() {
        key(Canvas.FIRE);
        waitForView();
    }

    static void waitForView() {
        waitFor("the answer", () -> engine().activeScreen != engine().cancelScreen);
        settle();
    }

    /** Ends the MIDlet if it still runs, so that the next start begins anew. */
    public static void end() {
        if (!ended()) {
            TallevikApp.instance.exit();
            waitFor("the MIDlet to end", Emulator::ended);
        }
    }

    /** A private field of the app's own objects, read as the test needs it. */
    public static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void settle() {
        try { Thread.sleep(150); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
}
