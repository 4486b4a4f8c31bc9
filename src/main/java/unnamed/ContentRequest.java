package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * A task that encrypts the commands collected in its
 * {@link ContentRequest#body body} with a {@link CryptoSession}, posts them
 * and parses the reply into a chain of {@link ResponseNode}s.
 * 
 * <p>The session is stored under <code>sc_master</code> and its counter
 * under <code>sc_counter</code>.</p>
 */
public final class ContentRequest extends CallbackTask {

	/**
	 * Request body; each command is followed by its
	 * <code>name=value</code> arguments, one per line.
	 */
	public final StringBuffer body = new StringBuffer();

	private final CryptoSession cryptoSession;
	
	/**
	 * Set by {@link ContentRequest#addOmaBuy(int songId, int productIndex) <code>addOmaBuy</code>};
	 * the request is then posted to the purchase URL.
	 */
	private boolean purchase;
	
	/**
	 * Product suffix appended to the purchase URL when it differs
	 * from the default URL.
	 */
	private String purchaseSuffix;
	
	public ContentRequest(MidletContext context, CryptoSession cryptoSession, TaskListener listener) {
		super(context, listener);
		
		// Rejected here so the failure appears at construction rather than inside compute.
		if (cryptoSession == null) {
			throw new NullPointerException();
		}

		this.cryptoSession = cryptoSession;
	}

	public final String toString() {
		return "task " + body;
	}
	
	/**
	 * If the session has no counter yet, it is resynced and stored before the request is built.
	 */
	public final Object compute() throws IOException, CatalogException {

		if (!cryptoSession.hasCounter()) {
			resync();
			context.writeBytes("sc_master", cryptoSession.toBytes());
		}

		byte[] buffer = body.toString().getBytes("ISO-8859-1");

		// drop the stored counter before sending
		context.deleteFile("sc_counter");

		String uploadUrl = cryptoSession.getUrl(purchase);
		
		// The product suffix is added only when the purchase URL differs from the default URL.
		if (purchase && !uploadUrl.equals(cryptoSession.getUrl(false))) {
			uploadUrl += purchaseSuffix;
		}
		
		InputStream in = openStream(uploadUrl, buffer);
		
		try {
			// store the counter as soon as the first response line arrived
			String firstLine = readLine(in);
			// Reached only after a reply line was read. If the post or the first read fails,
			// sc_counter stays deleted and only sc_master remains stored.
			context.writeBytes("sc_counter", cryptoSession.counterToBytes());
			return parseResponse(this, firstLine, in);
		} catch (TaskException e) {
			// A task failure resets the in-memory counter before rethrowing. The stream is closed
			// either way.
			cryptoSession.resetCounter();
			throw e;
		} finally {
			in.close();
		}
	}

	private void resync() throws IOException {
		byte[] buffer = cryptoSession.buildResyncRequest();
		InputStream in = context.httpPost(cryptoSession.getUrl(false), buffer);
		
		try {
			cryptoSession.readResyncResponse(in);
		} finally {
			in.close();
		}
	}

	// encrypt and post the message, wrapping the response stream
	private InputStream openStream(String url, byte[] buffer) throws IOException {
		byte[] encrypted = cryptoSession.encryptMessage(buffer);
		return cryptoSession.wrapInputStream(context.httpPost(url, encrypted));
	}
	
	/**
	 * Each response is a code line followed by name=value lines. The first line without '='
	 * becomes the code of the next response, so the chain is built recursively, one level per
	 * response. Returns null at end of stream. Names are trimmed and lower-cased, while values are
	 * kept as sent.
	 */
	public static final ResponseNode parseResponse(CallbackTask task, String firstLine, InputStream in) throws IOException, CatalogException {
		if (firstLine == null) {
			return null;
		}

		String code = firstLine.trim().toLowerCase();
		
		Hashtable args = new Hashtable();
		Object result = null;
		
		String line;
		byte[] buffer = null;
		
		while (true) {
			if (task.cancelled) {
				throw new IOException("task cancelled");
			}
			
			line = readLine(in);

			if (line == null) {
				break;
			} else if (line.length() == 0) {
				continue;
			}
			
			// arguments are like name=argument
			
			int eq = line.indexOf('=');
			
			if (eq == -1) {
				break;
			}
			
			String name = line.substring(0, eq).trim().toLowerCase();
			Object value = line.substring(eq + 1);

			Object old;
			
			// A repeated name turns its value into a Vector that holds all values in arrival
			// order.
			if ((old = args.get(name)) != null) {
				Vector v;
				
				if (!(old instanceof Vector)) {
					v = new Vector();
					v.addElement(old);
				} else {
					v = (Vector)old;
				}
				
				v.addElement(value);
				value = v;
			}
		
			args.put(name, value);
			
			// a size argument is followed by that many bytes of payload
			
			if ("size".equals(name)) {
				// Reads exactly size bytes straight after this line, in chunks of at most 4096.
				// Cancellation is checked and progress reported for each chunk. Size 0 gives an
				// empty payload. Only the result for the last size argument is kept.
				int size = Integer.parseInt(line.substring(eq + 1));
				int i = 0;
				
				if (size < 0) {
					throw new IOException("invalid size " + size);
				}
				
				// the payload grows as bytes arrive
				byte[] chunk = new byte[Math.min(size, 4096)];
				ByteArrayOutputStream payload = new ByteArrayOutputStream(chunk.length);
				
				while (i < size) {
					if (task.cancelled) {
						throw new IOException("task cancelled");
					}

					int l = in.read(chunk, 0, Math.min(chunk.length, size - i));
					
					if (l == -1) {
						throw new EOFException(i + "");
					}

					payload.write(chunk, 0, l);
					i += l;
					task.listener.onProgress(task, i, size);
				}
				
				buffer = payload.toByteArray();
				
				result = buildResult(task.context, code, args, buffer);
			}
		}

		// a line without arguments starts the next response
		ResponseNode next = parseResponse(task, line, in);
		return new ResponseNode(code, args, result, next);
	}
	
	public static final String readLine(InputStream in) throws IOException {
		StringBuffer line = new StringBuffer();
		
		while (true) {
			int c = in.read();
			switch (c) {
			// Falls through: at end of stream a partial line is returned, and the next call
			// returns null.
			case -1:
				// end of stream
				if (line.length() == 0) {
					return null;
				}
			case '\n':
				return line.toString();
			case '\r':
				continue;
			default:
				// Each byte becomes one char, matching the ISO-8859-1 encoding of the request
				// body.
				line.append((char)c);
			}
		}
	}
	
	private static Object buildResult(MidletContext midlet, String code, Hashtable args, byte[] buffer) throws IOException, CatalogException {
		String length = (String)args.get("length");
		
		// When a length argument is present, it must equal the payload size.
		if (length != null && buffer.length != Integer.parseInt(length)) {
			throw new IllegalStateException("length != size " + args.toString()); 
		}

		if ("cat".equals(code) || "search".equals(code)) {
			// cat and search replies need a numeric catid. Integer.parseInt throws
			// NumberFormatException when it is missing.
			int catid = Integer.parseInt((String)args.get("catid"));
			MenuCatalog catalog = new MenuCatalog(buffer);
			
			// keep a copy of catalog 1
			if (catid == 1) {
				midlet.writeBytes("catalog" + catid, buffer);
			}
			
			return catalog;
		} else if ("clip".equals(code)) {
			return buffer;
		} else {
			return null;
		}
	}

	/**
	 * Restores the stored session together with its counter, if any.
	 * If the session can't be restored, the stored data is cleared.
	 * 
	 * @param midlet
	 * @param url
	 * @param purchaseUrl
	 * @return the restored session, or <code>null</code> if
	 *         none could be built. 
	 * @throws IOException
	 * @see #saveSession(MidletContext, CryptoSession)
	 */
	public static final CryptoSession loadSession(MidletContext midlet, String url, String purchaseUrl) throws IOException {
		// A missing counter is tolerated. Any other failure clears both stored entries.
		try {
			byte[] buffer = midlet.readBytes("sc_master");
			byte[] counter = null;

			try {
				counter = midlet.readBytes("sc_counter");
			} catch (Exception e) {
			}
			
			return CryptoSession.load(url, purchaseUrl, buffer, counter);
		} catch (Exception e) {
			clearSession(midlet);
			return null;
		}
	}

	/**
	 * Stores the session and its counter.
	 * 
	 * @param midlet
	 * @param session
	 * @throws IOException
	 * @see #loadSession(MidletContext, String, String)
	 */
	public static final void saveSession(MidletContext midlet, CryptoSession session) throws IOException {
		midlet.writeBytes("sc_master", session.toBytes());
		midlet.writeBytes("sc_counter", session.counterToBytes());
	}
	
	/**
	 * Removes the stored session and its counter.
	 * 
	 * @param midlet
	 * @see #saveSession(MidletContext, CryptoSession)
	 */
	public static final void clearSession(MidletContext midlet) {
		try {
			midlet.deleteFile("sc_master");
			midlet.deleteFile("sc_counter");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * <b>qcat</b><br>
	 * Body line: <code>catid=<i>categoryId</i></code>
	 * 
	 * @param categoryId the queried category
	 */
	public final ContentRequest queryCategory(int categoryId) {
		// Every command and argument line ends with CRLF, so the server reads one item per line.
		body.append("qcat").append("\r\n");
		body.append("catid=").append(categoryId).append("\r\n");
		return this;
	}

	/**
	 * <b>catinfo</b><br>
	 * 
	 * @param serialNumber serial number sent to the server
	 * @return this request
	 */
	public final ContentRequest requestCatalogInfo(int serialNumber) {
		body.append("catinfo").append("\r\n");
		body.append("serialnumber").append("=").append(serialNumber).append("\r\n");
		return this;
	}

	/**
	 * <b>midpinfo</b><br>
	 * All the arguments but <code>version</code> are optional:
	 * null arguments and an empty agent are omitted.
	 * Memory size and time zone are always added.
	 * 
	 * @param version
	 * @param platform may be null
	 * @param locale may be null
	 * @param agent may be null or empty
	 * @return this request
	 */
	public final ContentRequest addMidpInfo(String version, String platform, String locale, String agent) {
		body.append("midpinfo").append("\r\n");
		
		body.append("version").append("=").append(version).append("\r\n");
		
		if (platform != null) {
			body.append("platform").append("=").append(platform).append("\r\n");
		}
		
		if (locale != null) {
			body.append("locale").append("=").append(locale).append("\r\n");
		}
		
		if (agent != null && !"".equals(agent)) {
			body.append("agent").append("=").append(agent).append("\r\n");
		}
		
		body.append("memsize").append("=").append(Runtime.getRuntime().totalMemory()).append("\r\n");
		body.append("timezone").append("=").append(TimeZone.getDefault().getID()).append("\r\n");
		
		return this;
	}

	/**
	 * <b>qclip</b><br>
	 * 
	 * @param songId the looked up song ID
	 */
	public final ContentRequest addClipQuery(int songId) {
		body.append("qclip").append("\r\n");
		body.append("songid").append("=").append(songId).append("\r\n");
		body.append("mediatype").append("=").append("audio/3gpp");
		body.append("\r\n");
		return this;
	}
	
	/**
	 * <b>qomabuy</b><br>
	 * 
	 * @param songId the selected song ID
	 * @param productIndex product number; 100 adds no URL suffix
	 */
	public final ContentRequest addOmaBuy(int songId, int productIndex) {
		body.append("qomabuy").append("\r\n");
		body.append("songid").append("=").append(songId).append("\r\n");
		body.append("mediatype").append("=").append("audio/3gpp");
		body.append("\r\n");
		
		purchase = true;
		
		if (productIndex == 100) {
			purchaseSuffix = "";
		} else {
			// zero-padded to four digits
			String pid = "0000" + productIndex;
			pid = pid.substring(pid.length() - 4);
			purchaseSuffix = pid;
		}
		
		return this;
	}

	/**
	 * <b>qomarights</b> 
	 */
	public final ContentRequest addOmaRights() {
		body.append("qomarights").append("\r\n");
		return this;
	}

	/**
	 * <b>qregstr</b> 
	 */
	public final ContentRequest addRegistration() {
		body.append("qregstr").append("\r\n");
		return this;
	}

	/**
	 * <b>qact</b><br>
	 * 
	 * @param code activation code
	 */
	public final ContentRequest addActivation(String code) {
		body.append("qact").append("\r\n");
		body.append("code").append("=").append(code).append("\r\n");
		return this;
	}
}
