/*
 * With no identification server listening, the start shows an alert titled SDF error, and
 * dismissing it ends the MIDlet, which waitFor polls for.
 */
package tallevik;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** J1's failure branch: no identification server listening. */
public class StartTest {

    @Test
    public void unreachableIdentificationServerShowsSdfErrorThenExits() {
        Emulator.start();
        Emulator.waitFor("the SDF error alert", () -> Emulator.current() instanceof Alert);
        assertEquals("SDF error", ((Alert) Emulator.current()).getTitle());

        Emulator.command(Alert.DISMISS_COMMAND);
        Emulator.waitFor("the MIDlet to end", Emulator::ended);
    }
}
