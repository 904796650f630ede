package tallevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J1: the identification check gives a CID, kept in the record store and sent again on the next start; a refusal exits. */
public class IdentificationTest {

    @Test
    public void cidIsStoredAndSentAgainAfterARestartAndARefusalExits() throws Exception {
        Emulator.stubs("defaultTeam", "Arsenal");
        Emulator.startOnMainView();
        String cid = TallevikApp.instance.getCid();
        assertEquals(32, cid.length());
        assertNotEquals("cid-request", cid.substring(0, 11));
        RecordStore store = RecordStore.openRecordStore("pscid", false);
        assertEquals(cid, new String(store.getRecord(1)));
        store.closeRecordStore();

        TallevikApp.instance.exit();
        Emulator.waitFor("the MIDlet to end", Emulator::ended);
        Emulator.startOnMainView();
        assertEquals(cid, TallevikApp.instance.getCid());
        // The score server saw no other phone: the handshake sent the stored CID.
        assertEquals(1, Emulator.scores.clients.size());

        // A CID that the server changes after this start's save (as the handshake does) is the one kept.
        cid = "0123456789abcdef0123456789abcdef";
        TallevikApp.instance.updateCid(cid);
        TallevikApp.instance.exit();
        Emulator.waitFor("the MIDlet to end", Emulator::ended);
        Emulator.startOnMainView();
        assertEquals(cid, TallevikApp.instance.getCid());

        // A refusal (-3) shows its message, then the app exits.
        Emulator.scores.rows("barred").add(new String[] {"barred", cid});
        TallevikApp.instance.exit();
        Emulator.waitFor("the MIDlet to end", Emulator::ended);
        Emulator.start();
        Emulator.waitFor("the refusal", () -> Emulator.current() instanceof Alert);
        assertEquals("This phone may not use Tallevik.", ((Alert) Emulator.current()).getString());
        Emulator.command(Alert.DISMISS_COMMAND);
        Emulator.waitFor("the MIDlet to end", Emulator::ended);
    }
}
