package tallevik;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/** Runs the MIDlet on a keypad phone against the stand-ins, on the main view anew for each test. */
public abstract class KeypadPhone {
    ScoresCanvas engine;

    @BeforeClass
    public static void stubs() throws Exception {
        Emulator.device = "org/microemu/device/default/keypad.xml";
        Emulator.stubs("defaultTeam", "Arsenal", "secondsPerMinute", "3600");
    }

    @Before
    public void start() {
        engine = Emulator.startOnMainView();
    }

    @After
    public void end() {
        Emulator.end();
    }
}
