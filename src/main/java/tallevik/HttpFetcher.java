/*
 * Performs one HTTP GET or POST on its own background thread, started by the constructor, and
 * reports the outcome to a DataSink. run calls openConnection, writeRequestBody and readResponse
 * in that order, checking the aborted flag before each step. It then closes all streams and hands
 * the listener raw bytes, decoded text or an error message. The charset chosen while encoding a
 * POST body is reused to decode the reply.
 */
package tallevik;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import tallevik.interfaces.DataSink;

	public class HttpFetcher implements Runnable {
		private Thread worker = null;
		private String url;
		private String body;
		private String userAgent;
		private boolean post;
		private boolean done = false;
		private boolean failed = false;
		private byte[] response = null;
		private byte[] bodyBytes = null;
		private int charsetIndex = 0;
		private String text;
		private HttpConnection connection = null;
		private OutputStream output = null;
		private DataInputStream input = null;
		private DataSink listener;
		private boolean binary = false;
		private boolean aborted = false;
		private boolean showErrors = false;
		private int opcode = 0;
		TallevikApp app;
		/**
		 * Tried in order when encoding a POST body; charsetIndex ends at the first one that worked
		 * and stays 0 for GET requests.
		 */
		private String charsets[] = { "UTF-8", "utf-8", "ISO-8859-1", "iso-8859-1", "" };

		public HttpFetcher(
			boolean post, 
			String url, 
			String body, 
			String userAgent, 
			DataSink listener,
			boolean binary,
			boolean showErrors,
			TallevikApp app,
			int opcode)
		{
			try
			{
				this.app = app;
				this.listener = listener;
				this.post = post;
				this.binary = binary;
				this.url = url;
				this.body = body;
				this.userAgent = userAgent;
				this.showErrors = showErrors;
				this.opcode = opcode;
				// The thread starts here, so every field must be assigned above this point; run
				// may begin before the constructor returns.
				worker = new Thread(this);
				worker.start();
			}
			catch(Exception e)
			{
			}
		}

		public void run() {
			int responseCode = 0;
			try {
				if (!aborted) 
						openConnection();
				if (!aborted) 
							writeRequestBody();
				if (!aborted)
							readResponse();
				if (!aborted)
							responseCode = connection.getResponseCode();
			} catch (Exception ex) {
				ex.printStackTrace();
				failed = true;
			} finally {
				closeStreams();
				done = true;
			}
			// A cancelled fetch returns silently, even if the request already completed.
			if (!aborted) {
				if (binary) {
					// Binary mode always calls showBytes; any failure leaves responseCode at 0, so
					// a failed request also arrives there as null.
					if (responseCode != 200)
						response = null;
					listener.showBytes(response, true, opcode);
				} else {
					if (!failed && response != null && responseCode == 200) {
						try {
							// Decodes with the charset used for the request; if that name is
							// rejected, falls back to the platform default.
							text = new String(response, charsets[charsetIndex]);
						} catch (Exception e) {
							text = new String(response);
						}
						listener.showText(text, showErrors);	
					} else {
						System.out.println(url);
						listener.showError("Oops, there appears to be a connection error. Check your coverage and restart the application. If the problem persists, contact: support@help.example.", showErrors);
					}
				}
			}
		}
 
		/**
		 * After a cancel the listener is not called.
		 */
		public void cancel() {
			// Only sets the flag; a connection step already running is not interrupted, but the
			// remaining steps are skipped.
			aborted = true;
		}

		/**
		 * Reads exactly length bytes in chunks of at most 1024, so 2500 bytes need at least three
		 * reads (1024, 1024, 452); a length of 0 returns an empty array, and an early end of
		 * stream throws EOFException.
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

		private void closeStreams() {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
				if (connection != null)
					connection.close();
			} catch (Exception e) {}
		}

		private void openConnection() throws Exception {
			connection = (HttpConnection) Connector.open(url,
					Connector.READ_WRITE, true);
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("X-User-Agent", userAgent);
			connection.setRequestProperty("x-partner-id", "threeuk");
			if (app.getAppProperty("H3GGAMEURL") != null)
				connection.setRequestProperty(
					"x-three-h3ggameurl", 
					app.getAppProperty("H3GGAMEURL"));
			if (post) {
				if (body != null) {
					bodyBytes = null;
					try {
						// Each failed encoding advances charsetIndex, so Content-Type below names
						// the entry that produced bodyBytes; if all four names fail, the platform
						// default encoding is used and the last entry is named.
						bodyBytes = body.getBytes(charsets[charsetIndex]);
					} catch (Exception e) {
						charsetIndex++;

						try {
							bodyBytes = body.getBytes(charsets[charsetIndex]);
						} catch (Exception e2) {
							charsetIndex++;

							try {
								bodyBytes = body.getBytes(charsets[charsetIndex]);
							} catch (Exception e3) {
								charsetIndex++;

								try {
									bodyBytes = body.getBytes(charsets[charsetIndex]);
								} catch (Exception e4) {
									charsetIndex++;
									bodyBytes = body.getBytes();
								}
							}
						}
					}
				}
				connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset="
						+ charsets[charsetIndex]);
				connection.setRequestMethod(HttpConnection.POST);
			} else
				connection.setRequestMethod(HttpConnection.GET);
		}

		private void writeRequestBody() throws Exception {
			if (post) {				
				output = connection.openOutputStream();
				output.write(bodyBytes);
			}
		}

		private void readResponse() throws Exception {
			input = connection.openDataInputStream();
			// The CID header is handled before the body, so the application stores a new CID even
			// if the body read then fails.
			String cid = connection.getHeaderField("x-cid-response");
			if (cid != null)
				app.updateCid(cid);
			int length = (int) connection.getLength();
			// A missing Content-Length counts as a failure rather than reading to the end of the
			// stream.
			if (length != -1) {
				response = readBody(input, length);
			} else
				throw new Exception("No content length!");
		}
				
	}
