/*
 * Runs the application: startApp shows a logo splash, loads the stored CID and starts a thread
 * that executes run. That thread waits two seconds and asks an operator endpoint whether an
 * identity check is due. It then performs the check to obtain or refresh the CID and starts the
 * ScoresCanvas engine. Afterwards it polls once a second and exits ten minutes after the last
 * resetTimer call. The CID lives in record 1 of a record store, and the static instance lets other
 * classes reach the CID, the properties and exit.
 */
package tallevik;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import tallevik.db.Tokenizer;
import tallevik.ui.InstanceHolder;

public class TallevikApp extends MIDlet  implements Runnable  { 
	
	public static TallevikApp instance;
	private Display display;
	ScoresCanvas engine;
	private boolean running = false;
	
	Thread thread;
	Canvas canvas;	
	RecordStore store;
	/**
	 * Placeholder sent until the server assigns a CID; run forces an identity check while it is
	 * still set.
	 */
	String cid = "cid-request";
	final String storeName = "pscid";
	/**
	 * Start of the ten-minute window after which run exits; resetTimer restarts it.
	 */
	private long startTime = System.currentTimeMillis();
	boolean softButtonsSuppressed = false;
	
	public void resetTimer() {
		startTime = System.currentTimeMillis();
	}
	
	protected void startApp() throws MIDletStateChangeException {
		if (!running) {
			try {
				// Opening with create set to false throws when the store does not exist yet, as
				// does a missing record 1 in loadCid; either way store is null and the placeholder
				// CID stays.
				store = RecordStore.openRecordStore(storeName, false);   
				loadCid();
			} catch (Exception e1) {
				System.out.println("Failed to pen record store.." + e1.getMessage());
				store = null;
			}  
			display = Display.getDisplay(this);	
			canvas = new Canvas() {	
				Image logo;
				
				{
					try {
						setFullScreenMode(true);
						logo = Image.createImage("/loggo.png");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				protected void paint(Graphics g) {
					g.setColor(0xffffff);
					g.fillRect(0, 0, getWidth(), getHeight());
					g.drawImage(logo, getWidth()/2, getHeight()/2,  Graphics.VCENTER | Graphics.HCENTER);
				}
			};
			display.setCurrent(canvas);
			canvas.repaint();
			// Forces the splash to paint before the worker thread starts.
			canvas.serviceRepaints();
			thread = new Thread(this);
			thread.start();
		}
	}

	public void run() {
		running  = true;
		try {
			Thread.sleep(2000);
		} catch (Exception e) {}
		if (!canvas.hasPointerEvents())
			canvas.setFullScreenMode(false);	
		
		boolean doCheck = true;
		
		try {
			HttpConnection con = (HttpConnection) Connector.open("http://operator.example/userinfo/index.jsp", Connector.READ_WRITE, true);
			con.setRequestProperty("Connection", "close");
			con.setRequestProperty("X-User-Agent", getUserAgent());
			con.setRequestMethod(HttpConnection.GET);
			DataInputStream in = con.openDataInputStream();				
			int length = (int) con.getLength();
			if (length != -1) {
				byte a[] = readBody(in, length);
				in.close();
				con.close();
				String response = new String(a);
				System.out.println(response);
				// The identity check runs only when the operator response contains that marker;
				// any error or unknown length skips it.
				doCheck = response.indexOf("3GUK") != -1;
			} else
				doCheck = false;
		} catch (Exception e) {
			doCheck = false;
		}
		
		String checkUrl = getAppProperty("ID-URL");
		checkUrl = "http://identity.example/947/tallevik/ps-client";
		// Without a stored CID the check always runs, whatever the operator response said.
		if ("cid-request".equals(getCid()))
			doCheck = true;
		
		if (checkUrl != null && doCheck) {
			System.out.println("do identification check");	
			try {
				checkUrl = checkUrl + "?CID=" + getCid();		
				HttpConnection con = (HttpConnection) Connector.open(checkUrl + "&MTYPE=142", Connector.READ_WRITE, true);
				con.setRequestProperty("Connection", "close");
				con.setRequestProperty("X-User-Agent", getUserAgent());
				con.setRequestProperty("x-partner-id", "threeuk");
				con.setRequestMethod(HttpConnection.GET);
				DataInputStream in = con.openDataInputStream();
				String cidResponse = con.getHeaderField("x-cid-response");
				if (cidResponse != null)
					updateCid(cidResponse);				
				int length = (int) con.getLength();	
				if (length != -1) {
					byte a[] = readBody(in, length);
					in.close();
					con.close();					
					String body = new String(a);
					Tokenizer tkz = new Tokenizer(body);
					int number = tkz.readInt();
					String code = tkz.readString();
					String message = tkz.readString();
					System.out.println(number + ", " + code + ", " + message);					
					// The body is read as an int, a code and a message; code "-3" shows the
					// message and exits once the alert is dismissed, without starting the engine.
					if ("-3".equals(code)) {
						Alert alert = new Alert("Error", message, null, AlertType.ERROR);
						alert.setTimeout(Alert.FOREVER);
						display.setCurrent(alert, new ExitCanvas());
						return;
					} else {
						if (cidResponse == null) {
							// check body
							int pos = body.indexOf("x-cid-response=");
							if (pos != -1) {								
								// Takes the 32 characters after the marker; a shorter remainder
								// throws and ends in the error alert below.
								cidResponse = body.substring(pos+"x-cid-response=".length(), pos+"x-cid-response=".length()+32);
								System.out.println("Got CID " + cidResponse + " from body");
								updateCid(cidResponse);
							}
						}						
					}					
				} else {
					in.close();
					con.close();
					throw new Exception("No content length!");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure of the check is fatal: the alert leads to ExitCanvas and the engine
				// is never started.
				Alert alert = new Alert("SDF error", e.toString(), null, AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				display.setCurrent(alert, new ExitCanvas());
				return;
			}
		}
		startEngine();
		
		// Exits 600000 ms after the last resetTimer call, or after construction if it was never
		// called; the loop ends early once destroyApp has cleared engine. For example, a reset at
		// minute 8 moves the exit to minute 18.
		while (
				(System.currentTimeMillis()-startTime) < (10*1000*60)
				&& engine != null)
		{
			try {				
				Thread.sleep(1000);			
			} catch (InterruptedException e) {
			}  
		}
		if (engine != null) 
			exit();
	}
	
	/**
	 * Same exact-length reader as in HttpFetcher: it loops until length bytes arrive and throws
	 * EOFException if the stream ends first.
	 */
	private static byte[] readBody(DataInputStream in, int length) throws IOException {
		if (length < 0)
			throw new IOException("Invalid content length");
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n == -1)
				throw new EOFException();
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}

	private void startEngine() {
		new InstanceHolder();
		engine = new ScoresCanvas(this, false);
		engine.startTimer();
	}

	public TallevikApp() {
		instance = this;
	}

	private void loadCid() throws Exception {
		Logger.log("Num: " + store.getNumRecords());
		Logger.log("Next: " + store.getNextRecordID());
		// Only record 1 is read; a missing record throws, which startApp treats like a missing
		// store.
		byte data[] = store.getRecord(1);
		if (data != null)
			cid = new String(data);
		else
			cid = "cid-request";
		Logger.log("CID from recordStore: " + cid);
	}
	
	/**
	 * Overwrites record 1 when the store is open, otherwise opens the store, creating it if needed,
	 * and overwrites record 1 or adds it to an empty store.
	 * The store is closed afterwards, so store is null after every save.
	 */
	private void saveCid() throws Exception {
		if (store != null) {
			Logger.log("Recordstore exists, set data!");
			store.setRecord(1, cid.getBytes(), 0, cid.getBytes().length);
		} else {
			Logger.log("Recordstore is null, create record!");
			store = RecordStore.openRecordStore(storeName, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, cid.getBytes(), 0, cid.getBytes().length);
			} else {
				// On a newly created store the first record ID is 1, the ID loadCid reads.
				int id = store.addRecord(cid.getBytes(), 0, cid.getBytes().length);
				Logger.log("Recordstore added id is " + id);
			}
		}
		store.closeRecordStore();
		store = null;
		
	}
  
	protected void pauseApp() {  
	}

	protected void destroyApp(boolean arg0) throws MIDletStateChangeException {
		try {
			thread = null;
			// If the engine was never started this throws and is only logged, so display is not
			// cleared.
			engine.stopTimer();
			engine = null;
			display = null;
		} catch (Exception e) {
			Logger.log("Exception while trying to destory UIEngine etc... " + e.getMessage());
		}
	}
	
	public String getCid() {
		return cid;
	}
	
	public String getUserAgent() {
		return "PSP " + getAppProperty("MIDlet-Version");
	}
	
	public String getAdUrl(int adType) {
		String url = "http://server.example/tallevik/advert?";
		// Types 1 and 2 select other endpoints, any other value gives the default, and the CID is
		// appended as the only parameter.
		if (adType == 1)
			url = "http://server.example/tallevik/sponsor?";
		if (adType == 2)
			url = "http://server.example/tallevik/teaser?";
		url += "CID=" + getCid();
		return url;
	}
	
	public void updateCid(String cid) {
		// The CID is set in memory first, so it is used even if saving to the record store fails.
		this.cid = cid;
		try {
			saveCid();
		} catch (Exception e) {
			Logger.log("Failed to store CID in recordstore " + e.toString());
		}
	}
	
	public void suppressSoftButtons() {
		softButtonsSuppressed = true;
	}
	
	public boolean hasSoftButtons() {
		// True when soft buttons were suppressed or the SOFT_BUTTONS property is present.
		if (softButtonsSuppressed) return true;
		return getAppProperty("SOFT_BUTTONS") != null;
	}

	public void exit() {
		// notifyDestroyed is called whether or not destroyApp succeeds.
		try {
			destroyApp(true);
			notifyDestroyed();
		} catch (Exception _ex) 
		{
			notifyDestroyed();
		}
	}
}
