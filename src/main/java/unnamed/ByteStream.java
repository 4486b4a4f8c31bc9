/*
 * Declares a byte channel: available count, single and ranged writes, offset reads and flushing.
 */
package unnamed;

public interface ByteStream {

	public int available();

	public void write(byte value);

	public void write(byte[] bytes, int offset, int length);

	public int read(byte[] bytes, int offset);

	public void flush();

}
