/*
 * Reads a stream made of a fixed header followed by chunks, each holding a length, a flag byte,
 * data and a MAC. Every read first lets readChunk check the header once and load the next chunk
 * into the buffer when the current one is used up, then serves bytes from readPos up to bufferEnd.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// a logical stream with an encrypted, MAC-checked block structure.

public final class ChunkedInputStream extends InputStream
{
	private final DataInputStream input;
	private final byte[] header;
	private final CtrStreamCipher filter;
	private final HmacCalculator mac;
	private final int macLength;
	private final int streamId;
	/**
	 * Holds one chunk: its data followed by its MAC, so the data length plus the MAC length may
	 * not exceed 2048.
	 */
	private final byte[] buffer = new byte[2048];
	private int readPos;
	private int bufferEnd;
	
	private boolean initBlock;
	private boolean lastBlock;
	/**
	 * Counts verified chunks from 0 and goes into each MAC, so a chunk's MAC depends on its
	 * position.
	 */
	private int chunkNumber;
	
	public ChunkedInputStream(final InputStream in, final byte[] chunkPrefix, final CtrStreamCipher filter, final HmacCalculator hmac, final int streamId) {
		this.input = new DataInputStream(in);
		this.filter = filter;
		this.mac = hmac;
		this.macLength = hmac.digestLength;
		this.streamId = streamId;
		
		this.header = new byte[2+chunkPrefix.length];
		header[0] = 0x01;
		header[1] = 0x01;
		System.arraycopy(chunkPrefix, 0, header, 2, chunkPrefix.length);
	}
	
	public final int read() throws IOException {
		readChunk();
		if (readPos < bufferEnd) {
			return buffer[readPos++]&0xff;
		}
		return -1;
	}
	
	public final int read(final byte[] b, int off, int len) throws IOException {
		// The off+len<0 test catches int overflow when both values are large.
		if (off<0 || off>b.length || len<0 || off+len>b.length || off+len<0) {
			throw new IndexOutOfBoundsException();
		}
		readChunk();
		if (readPos >= bufferEnd) {
			return -1;
		} else {
			// One call returns at most what is left of the current chunk and never spans two
			// chunks.
			if (readPos+len > bufferEnd) {
				len = bufferEnd-readPos;
			}
			if (len <= 0) {
				return 0;
			} else {
				System.arraycopy(buffer, readPos, b, off, len);
				readPos += len;
				return len;
			}
		}
	}
	
	public final int available() {
		// Counts only the bytes still buffered from the current chunk; the underlying stream is
		// not asked.
		return bufferEnd-readPos;
	}
	
	public final void close() throws IOException {
		input.close();
		return;
	}
	
	private void readChunk() throws IOException {
		if (!initBlock) {
			initBlock = true;
			// make sure this is the correct header
			final int headerLength = header.length;
			for (int i=0; i<headerLength; i++) {
				if (header[i] != input.readByte()) {
					throw new TaskException("Bad block start");
				}
			}
		}
		// Once the chunk flagged as last is used up, nothing more is read and callers get -1.
		if (readPos >= bufferEnd) {
			if (lastBlock) {
				return;
			}
			final int dataLength = input.readInt();
			final byte chunkFlags = input.readByte();
			final int chunkLength = dataLength+macLength;
			if (dataLength<0 || chunkLength>buffer.length) {
				throw new TaskException("Invalid chunk size "+dataLength);
			}
			input.readFully(buffer, 0, chunkLength);
			readPos = 0;
			bufferEnd = dataLength;
			// Flag bit 0 marks an encrypted chunk. Decryption also covers the MAC bytes, which sit
			// right after the data in the same range.
			if ((chunkFlags&0x1) != 0) {
				filter.process(buffer, 0, chunkLength);
			}
			// The MAC input is 0x02, the low three bytes of streamId, the header, the big-endian
			// chunk number, the flag byte, and then the decrypted data.
			mac.update((byte)0x2);
			mac.update((byte)(streamId>>16));
			mac.update((byte)(streamId>>8));
			mac.update((byte)(streamId));
			mac.updateRange(header, 0, header.length);
			mac.update((byte)(chunkNumber>>24));
			mac.update((byte)(chunkNumber>>16));
			mac.update((byte)(chunkNumber>>8));
			mac.update((byte)(chunkNumber));
			mac.update((byte)(chunkFlags));
			mac.updateRange(buffer, 0, dataLength);
			final byte[] hash = new byte[macLength];
			mac.doFinal(hash, 0);
			for (int i=0, j=dataLength; i<macLength; i++, j++) {
				// wrong MAC is a failure
				if (hash[i] != buffer[j]) {
					throw new TaskException("Bad MAC");
				}
			}
			chunkNumber++;
			// Flag bit 1 marks the final chunk.
			if ((chunkFlags&0x2) != 0) {
				lastBlock = true;
			}
		}
	}
	
}
