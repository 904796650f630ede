/*
 * Starts the stand-ins of stubs/ on this machine: the score server replacement (ScoreServer) and
 * the HTTP stand-ins (HttpStandIns), then, given its arguments, MicroEmulator's window in the same
 * JVM, so that closing the window stops them too.
 * Usage: Stubs <data file> [MicroEmulator arguments...]
 */
package stubs;

import java.util.Arrays;

public class Stubs {

    public static void main(String[] args) throws Exception {
        ScoreServer scores = new ScoreServer(args[0]).start(ScoreServer.PORT);
        new HttpStandIns(scores.rows("barred"), scores.rows("image"), scores.settings).start(HttpStandIns.PORT);
        System.out.println("Stubs running: score server on " + ScoreServer.PORT + ", HTTP stand-ins on " + HttpStandIns.PORT);
        if (args.length > 1)
            org.microemu.app.Main.main(Arrays.copyOfRange(args, 1, args.length));
    }
}
