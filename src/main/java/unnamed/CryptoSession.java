/*
 * Holds the keys and message counter of an encrypted session with the server, and builds and
 * checks that session's packets. A session comes from one of two places: activate, which checks
 * the server's activation reply and derives four 16-byte keys from both nonces, or load, which
 * reads the bytes written by toBytes and counterToBytes. encryptMessage advances the counter.
 * wrapInputStream uses whatever counter is current, so calling it after encryptMessage pairs the
 * reply reader with that request's counter. buildResyncRequest and readResyncResponse replace all
 * four keys in place and reset the counter to zero.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * CryptoSession manages the encrypted connection with the
 * server, including activation and resynchronization
 * and generation of signed and encrypted requests.
 */
public final class CryptoSession {

	/**
	 * All-zero initial cipher block, used only by buildEncryptedRequest.
	 */
	private static final byte [] ZERO_BLOCK = new byte[16];
	/**
	 * Initial cipher block for decrypting the activation response; only byte 11 is non-zero.
	 */
	private static final byte [] ACTIVE_BLOCK = new byte[]{
		0, 0, 0, 0,
		0, 0, 0, 0,
		0, 0, 0, 1,
		0, 0, 0, 0
	};
	private final String url;
	private final String purchaseUrl;

	/**
	 * An 8-byte id that travels in clear in every session packet and is also mixed into each MAC
	 * and each cipher block.
	 */
	private final byte [] sessionId;
	/**
	 * The key fields are final references, but applyResync overwrites the contents of these arrays
	 * in place.
	 */
	private final byte [] sendKey;
	private final byte [] recvKey;
	private final byte [] macKey;
	private final byte [] resyncKey;
	/**
	 * 0x00FFFFFF (16777215) marks that no counter is held; see hasCounter. Only the low 24 bits of
	 * this value ever reach a MAC or a cipher block.
	 */
	private int counter;

	public CryptoSession(String url, String purchaseUrl, byte[] sessionId, byte[] sendKey, byte[] recvKey, byte[] macKey, byte[] resyncKey, boolean active) {
		// The sizes are fixed because the packet layouts and createCipher hard-code them: 1
		// direction byte, 8 id bytes and 3 counter bytes fit inside one 16-byte block.
		if(sessionId.length != 8 || sendKey.length != 16 || recvKey.length != 16 || macKey.length != 16 || resyncKey.length != 16) {
			throw new IllegalArgumentException();
		}
		this.url = url;
		this.purchaseUrl = purchaseUrl;
		this.sessionId = sessionId;
		this.sendKey = sendKey;
		this.recvKey = recvKey;
		this.macKey = macKey;
		this.resyncKey = resyncKey;
		// A fresh activation counts from zero, while a restored session starts at the sentinel
		// until load reads a saved count.
		this.counter = active ? 0 : 16777215;
	}

	/**
	 * Reverses toBytes: checks the header, unmasks the keys, builds a session without a counter,
	 * then restores the count from counterData. A null counterData leaves the sentinel in place.
	 * The data array is unmasked in place.
	 */
	public static final CryptoSession load(String url, String purchaseUrl, byte [] data, byte [] counterData) throws IOException {
		// Parse the file content
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int hdr = in.readInt();
		// The header can be checked before unmasking because the first 12 bytes are never masked.
		if(hdr != 0x61637400) {
			throw new IOException("Active header = " + hdr);
		}
		// XOR with the store key
		maskWithStoreKey(data);
		// Extract the contents
		byte [] sessionId  = new byte[  8];
		byte [] sendKey    = new byte[ 16];
		byte [] recvKey    = new byte[ 16];
		byte [] macKey     = new byte[ 16];
		byte [] resyncKey  = new byte[ 16];
		// The ByteArrayInputStream reads from data itself, not from a copy, so these reads see the
		// bytes unmasked above. Offsets 4 to 11 hold the session id and offsets 12 to 75 hold the
		// four keys.
		in.readFully(sessionId);
		in.readFully(sendKey);
		in.readFully(recvKey);
		in.readFully(macKey);
		in.readFully(resyncKey);
		// Create a session instance
		CryptoSession session = new CryptoSession(url, purchaseUrl, sessionId, sendKey, recvKey, macKey, resyncKey, false);
		// Parse the counts
		if(counterData != null) {
			in = new DataInputStream(new ByteArrayInputStream(counterData));
			try {
				hdr = in.readInt();
				if(hdr != 0x636E7400) {
					throw new IOException("Count header = " + hdr);
				}
				// The stored value is taken as it is, so a saved sentinel restores a session
				// without a counter.
				session.counter = in.readInt();
			}
			catch(Exception e) {
				e.printStackTrace();
				// Any failure here, including an EOFException from a truncated record, falls back
				// to the sentinel rather than failing the whole load.
				session.resetCounter();
			}
		}
		return session;
	}

	/**
	 * The mask is derived from bytes 0 to 11 (header and session id), which stay plain, and is
	 * XORed over bytes 12 to 75. XORing twice restores the original, so the same routine masks in
	 * toBytes and unmasks in load. An array shorter than 76 bytes throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void maskWithStoreKey(byte [] data) {
		MaskGenerator mg = new MaskGenerator("store");
		mg.updateRange(data, 0, 12);
		byte [] mask = mg.generateMask(64);
		for(int i=0,j=12; i<mask.length; i++,j++) {
			data[j] ^= mask[i];
		}
	}

	/**
	 * Produces 4 + 8 + 64 = 76 bytes. The counter is not included; counterToBytes saves it
	 * separately, and load needs both records.
	 */
	public final byte [] toBytes() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		out.writeInt(0x61637400);
		out.write(sessionId);
		out.write(sendKey);
		out.write(recvKey);
		out.write(macKey);
		out.write(resyncKey);
		byte [] data = baos.toByteArray();
		maskWithStoreKey(data);
		return data;
	}

	/**
	 * Produces 8 bytes: the header, then the counter as a big-endian int, with the sentinel stored
	 * as is.
	 */
	public final byte [] counterToBytes() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		out.writeInt(0x636E7400);
		out.writeInt(counter);
		return baos.toByteArray();
	}

	public final String getUrl(boolean purchase) {
		return purchase ? purchaseUrl : url;
	}

	/**
	 * True after activation or a resync, or after load has read a saved count that is not the
	 * sentinel.
	 */
	public final boolean hasCounter() {
		return counter != 0x00FFFFFF;
	}

	public final void resetCounter() {
		this.counter = 0x00FFFFFF;
	}

	/**
	 * Layout: bytes 0 and 1 hold type 1,3; bytes 2 to 21 hold the SHA-1 of the nonce; the identity
	 * follows. For example, a 16-byte identity gives a 38-byte packet. The nonce itself is not
	 * sent.
	 */
	public static final byte [] buildRequestPacket(byte [] identity, byte [] nonce) {
		Sha1 sha1 = new Sha1();
		// Construct the packet
		byte [] packet = new byte[2 + 20 + identity.length];
		packet[0] = 1;
		packet[1] = 3;
		sha1.write(nonce, 0, nonce.length);
		sha1.read(packet, 2);
		System.arraycopy(identity, 0, packet, 22, identity.length);
		return packet;
	}

	/**
	 * Layout: type 1,4, then the SHA-1 of the identity, then the nonce encrypted by a CTR cipher
	 * keyed with the identity and starting from the zero block.
	 */
	public static final byte [] buildEncryptedRequest(byte [] identity, byte [] nonce) {
		// Construct the packet
		byte [] packet = new byte[2 + 20 + nonce.length];
		packet[0] = 1;
		packet[1] = 4;
		Sha1 sha1 = new Sha1();
		sha1.write(identity, 0, identity.length);
		sha1.read(packet, 2);
		System.arraycopy(nonce, 0, packet, 22, nonce.length);
		// Encrypt the contents
		CtrStreamCipher cipher = new CtrStreamCipher(identity, ZERO_BLOCK);
		cipher.process(packet, 22, nonce.length);
		return packet;
	}

	/**
	 * The response is 62 bytes: type 1,5 at offsets 0 and 1, the plain session id at 2 to 9, then
	 * 52 encrypted bytes holding the server nonce (10 to 41) and the MAC (42 to 61). Decryption
	 * happens inside the response array itself.
	 */
	public static final CryptoSession activate(String url, String purchaseUrl, byte [] identity, byte [] nonce, byte [] response) throws TaskException {
		// Make sure we have a valid response
		if(response.length != 62 || response[0] != 1 || response[1] != 5) {
			throw new TaskException("Invalid activation response");
		}
		// Decrypt the response
		byte [] sessionId  = new byte[8];
		byte [] serverNonce = new byte[32];
		byte [] mac = new byte[20];
		byte [] sendKey = new byte[16];
		byte [] recvKey = new byte[16];
		byte [] macKey = new byte[16];
		byte [] resyncKey = new byte[16];
		System.arraycopy(response, 2, sessionId, 0, sessionId.length);
		CtrStreamCipher cipher = new CtrStreamCipher(identity, ACTIVE_BLOCK);
		// Decrypts 32 + 20 = 52 bytes from offset 10, so the MAC compared below is the decrypted
		// one.
		cipher.process(response, 2 + sessionId.length, 32 + 20);
		System.arraycopy(response, 2 + sessionId.length, serverNonce, 0, serverNonce.length);
		// Generate the keys
		MaskGenerator mg = new MaskGenerator("activation");
		mg.update(nonce);
		mg.update(serverNonce);
		byte[] mask = mg.generateMask(64);
		System.arraycopy(mask,  0, sendKey, 0, 16);
		System.arraycopy(mask, 16, recvKey, 0, 16);
		System.arraycopy(mask, 32, macKey, 0, 16);
		System.arraycopy(mask, 48, resyncKey, 0, 16);
		// Verify the MAC
		HmacCalculator mac20 = new HmacCalculator(new Sha1());
		mac20.initKey(new ByteBlock(sendKey));
		mac20.update((byte) 0x02);
		mac20.update((byte) 0x00);
		mac20.update((byte) 0x00);
		mac20.update((byte) 0x00);
		mac20.update((byte) 0x01);
		mac20.update((byte) 0x05);
		mac20.updateRange(sessionId, 0, sessionId.length);
		mac20.updateRange(serverNonce, 0, serverNonce.length);
		mac20.doFinal(mac, 0);
		// j starts at 62 - 20 = 42, the first MAC byte of the response.
		for(int i=0,j=response.length-20; i<mac.length; i++, j++) {
			if(mac[i] != response[j]) {
				throw new TaskException("Bad activation response MAC");
			}
		}
		// Create an active session
		return new CryptoSession(url, purchaseUrl, sessionId, sendKey, recvKey, macKey, resyncKey, true);
	}

	/**
	 * Layout: type 1,1, session id, the 4-byte big-endian message length, a byte 3, the message,
	 * then a 20-byte MAC. For example, a 100-byte message gives 2+8+5+100+20 = 135 bytes, of which
	 * bytes 15 to 134 are encrypted.
	 */
	public final byte [] encryptMessage(byte [] message) {
		// Prepare the empty packet
		byte [] packet = new byte[2 + 8 + 5 + message.length + 20];
		packet[0] = 1;
		packet[1] = 1;
		System.arraycopy(sessionId, 0, packet, 2, sessionId.length);
		int pos = 2 + sessionId.length;
		packet[pos++] = (byte) (message.length >> 24);
		packet[pos++] = (byte) (message.length >> 16);
		packet[pos++] = (byte) (message.length >>  8);
		packet[pos++] = (byte) (message.length >>  0);
		packet[pos++] = 3;
		System.arraycopy(message, 0, packet, pos, message.length);
		// Calculate the MAC
		counter++;
		HmacCalculator mac20 = new HmacCalculator(new Sha1());
		mac20.initKey(new ByteBlock(sendKey));
		// The MAC input is built from fixed bytes, the 24-bit counter, the session id and the
		// message, rather than taken from the packet bytes.
		mac20.update((byte) 1);
		mac20.update((byte) (counter >> 16));
		mac20.update((byte) (counter >>  8));
		mac20.update((byte) (counter >>  0));
		mac20.update((byte) 1);
		mac20.update((byte) 1);
		mac20.updateRange(sessionId, 0, sessionId.length);
		mac20.update((byte) 0x00);
		mac20.update((byte) 0x00);
		mac20.update((byte) 0x00);
		mac20.update((byte) 0x00);
		mac20.update((byte) 0x03);
		mac20.updateRange(message, 0, message.length);
		// The MAC goes into the last 20 bytes before encryption, so the cipher covers it as well
		// as the message.
		mac20.doFinal(packet, packet.length - 20);
		// Encrypt the message + mac
		CtrStreamCipher cipher = createCipher(recvKey, (byte) 1, sessionId, counter);
		cipher.process(packet, 2 + sessionId.length + 5, message.length + 20);
		return packet;
	}

	/**
	 * Builds the reader for a reply: a direction-2 cipher on the current counter and a MAC keyed
	 * with sendKey, handed with the session id and counter to ChunkedInputStream.
	 */
	public final InputStream wrapInputStream(InputStream underlying) {
		CtrStreamCipher cipher = createCipher(recvKey, (byte) 2, sessionId, counter);
		HmacCalculator mac20 = new HmacCalculator(new Sha1());
		mac20.initKey(new ByteBlock(sendKey));
		return new ChunkedInputStream(underlying, sessionId, cipher, mac20, counter);
	}

	/**
	 * Initial block layout: byte 0 is the direction, bytes 1 to 8 the session id, bytes 9 to 11
	 * the counter's low 24 bits in big-endian order, and bytes 12 to 15 stay zero. For example,
	 * counter 258 gives bytes 9 to 11 = 0, 1, 2.
	 */
	private static CtrStreamCipher createCipher(byte[] key, byte dir, byte [] sessionId, int counter) {
		// Build the initial block from direction, session id and counter
		int itr = 0;
		byte [] nonce = new byte[16];
		nonce[itr++] = dir;
		System.arraycopy(sessionId, 0, nonce, itr, sessionId.length);
		itr += sessionId.length;
		nonce[itr++] = (byte) (counter >> 16);
		nonce[itr++] = (byte) (counter >>  8);
		nonce[itr++] = (byte) (counter >>  0);
		return new CtrStreamCipher(key, nonce);
	}

	/**
	 * Produces 46 bytes: type 1,6, the session id, the current resyncKey, and a MAC keyed with
	 * macKey over a byte 1 followed by the first 26 packet bytes.
	 */
	public final byte [] buildResyncRequest() {
		// Prepare the packet
		byte [] packet = new byte[2 + sessionId.length + resyncKey.length + 20];
		packet[0] = 1;
		packet[1] = 6;
		System.arraycopy(sessionId, 0, packet, 2, sessionId.length);
		System.arraycopy(resyncKey, 0, packet, 2 + sessionId.length, resyncKey.length);
		// Calculate the MAC
		HmacCalculator mac20 = new HmacCalculator(new Sha1());
		mac20.initKey(new ByteBlock(macKey));
		mac20.update((byte) 1);
		mac20.updateRange(packet, 0, packet.length - 20);
		mac20.doFinal(packet, packet.length - 20);
		return packet;
	}

	public final void readResyncResponse(InputStream in) throws IOException, TaskException, ServiceTimeoutException {
		byte [] buffer = new byte[62];
		DataInputStream dataIn = new DataInputStream(in);
		// The first three bytes are read alone so that a 1,2,3 prefix can be reported as a timeout
		// without waiting for 59 more bytes.
		dataIn.readFully(buffer, 0, 3);
		if(buffer[0] == 0x01 && buffer[1] == 0x02 && buffer[2] == 0x03) {
			throw new ServiceTimeoutException();
		}
		// Fills the buffer to 62 bytes; readFully throws EOFException if the stream ends early.
		dataIn.readFully(buffer, 3, 59);
		applyResync(buffer);
	}

	/**
	 * The MAC is checked with the old macKey before anything changes, so a rejected response
	 * leaves the keys and counter untouched.
	 */
	private void applyResync(byte[] response) throws TaskException {
		if(response.length != 62 || response[0] != 1 || response[1] != 7) {
			throw new TaskException("Invalid resynch response");
		}
		// Verify the MAC
		HmacCalculator mac20 = new HmacCalculator(new Sha1());
		mac20.initKey(new ByteBlock(macKey));
		// The prefix byte is 2 here and 1 in buildResyncRequest, so a request's MAC cannot pass as
		// a response's MAC.
		mac20.update((byte) 0x02);
		mac20.updateRange(response, 0, 42);
		byte [] mac = new byte[20];
		mac20.doFinal(mac, 0);
		for(int i=0; i<mac.length; i++) {
			if(mac[i] != response[response.length - 20 + i]) {
				throw new TaskException("Bad resynch MAC");
			}
		}
		// Derive the new keys
		byte [] nonce = new byte[32];
		System.arraycopy(response, 2 + sessionId.length, nonce, 0, nonce.length);
		// The new keys depend on the old macKey and resyncKey, so the mask must be generated
		// before the copies below overwrite them.
		MaskGenerator mg = new MaskGenerator("resynch");
		mg.update(macKey);
		mg.update(resyncKey);
		mg.update(nonce);
		byte [] mask = mg.generateMask(64);
		// The new keys are copied into the existing arrays, so any other holder of these arrays
		// also sees them.
		System.arraycopy(mask,  0, sendKey, 0, 16);
		System.arraycopy(mask, 16, recvKey, 0, 16);
		System.arraycopy(mask, 32, macKey, 0, 16);
		System.arraycopy(mask, 48, resyncKey, 0, 16);
		// A zero counter makes hasCounter true, and the next encryptMessage uses 1.
		counter = 0;
	}
}
