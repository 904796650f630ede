/*
 * Sends one request over a socket shared by all instances and passes the reply to a DataSink. Each
 * instance runs on its own thread, and the static lock makes those threads use the socket one at a
 * time. The first thread to find no socket opens it and performs the CID handshake. A failed
 * request closes the socket and is retried once before an error is reported.
 */
package tallevik;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import tallevik.interfaces.DataSink;

public class SocketClient implements Runnable {	
	private static Object lock = new Object();
	private static SocketConnection socket = null;
	private static DataInputStream in = null;
	private static DataOutputStream out = null;
	private int requestId;
	private String cidPayload;
	private DataSink listener;
	private boolean closed;
	private boolean retry;
	private boolean showErrors;
	
	public SocketClient(String request, DataSink listener, boolean showErrors) {
		try {			
			// The request ID is the text from index 6 up to "&CID="; the payload is what follows
			// that 5-character marker and a CID of 32 characters, or of 11 when the request holds
			// the "cid-request" placeholder.
			requestId = Integer.valueOf(request.substring(6, request.indexOf("&CID=")));
			int offset = 32;
			if ((request.indexOf("cid-request")) >= 0)
				offset = 11;
			cidPayload = request.substring(request.indexOf("&CID=")+5+offset);
			this.listener = listener;
			this.showErrors = showErrors;
			closed = false;
			retry = true;
			new Thread(this).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void connect() throws IOException {
		socket = (SocketConnection) Connector.open("socket://server.example:1973", Connector.READ_WRITE, true);
	    socket.setSocketOption(SocketConnection.DELAY, 0);
	    socket.setSocketOption(SocketConnection.KEEPALIVE, 0);
	    in  = socket.openDataInputStream();
		out = socket.openDataOutputStream();
		
		String cid = TallevikApp.instance.getCid();
		// The handshake sends and reads back exactly 32 bytes, so a shorter CID, such as the
		// 11-character placeholder, is padded with '0' characters.
		while (cid.length() < 32)
			cid += "0";
		
		out.write(cid.getBytes());
		out.writeUTF("threeuk&prod&" + TallevikApp.instance.getAppProperty("MIDlet-Version"));
		out.flush();
		
		byte[] cidResponseBuffer = new byte[32];
		in.readFully(cidResponseBuffer);
		String cidResponse = new String(cidResponseBuffer);
		if (!cid.equals(cidResponse))
			TallevikApp.instance.updateCid(cidResponse);
	}

	public void closeSocket() {
		try {in.close();}  catch (Exception e) {}
		try {out.close();}  catch (Exception e) {}
		try {socket.close();}  catch (Exception e) {}
		// Clearing the shared socket makes the next run reconnect and repeat the handshake.
		socket = null;
	}

	public void cancel() {
		closed = true;
		// The socket is static, so this also closes it for every other client; closed only stops
		// this instance's listener calls.
		closeSocket();
	}

	public void run() {
		synchronized (lock) {
			try {
				if (socket == null)
					connect();
				out.writeShort(requestId);
				out.writeUTF(cidPayload);
				out.flush();
				short code = in.readShort();
				String statusCode = in.readUTF();
				String message = in.readUTF();
				// Joins the ID, code, status and message with '}' for the listener, e.g.
				// 7}0}OK}text.
				String retval = requestId + "}" + code + "}" + statusCode + "}" + message;
				if (!closed)
					listener.showText(retval, showErrors);
			} catch (Exception e) {
				e.printStackTrace();
				closeSocket();
				if (!closed && retry) {
					System.out.println("We got an error rety once...");
					retry = false;
					// The retry thread waits on the lock until this run returns, then reconnects
					// because the socket was cleared; with retry now false, a second failure
					// reports the error.
					new Thread(this).start();
				} else if (!closed)
					listener.showError("Oops, there appears to be a connection error. Check your coverage and restart the application. If the problem persists, contact: support@help.example.", showErrors);
			}
		}
	}
}
