package oracle.dbtools.jarcl.zip;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A byte array read at a position, in a given byte order.
 */
public final class Bytes {

	private final ByteBuffer buffer;

	private Bytes(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	/** Big endian, the default order of a ByteBuffer. */
	public static Bytes wrap(byte[] bytes) {
		return new Bytes(ByteBuffer.wrap(bytes));
	}

	public static Bytes wrap(ByteOrder order, byte[] bytes) {
		return new Bytes(ByteBuffer.wrap(bytes).order(order));
	}

	/**
	 * @return a new view of the same bytes, at the same position, in the given order
	 */
	public static Bytes order(ByteOrder order, Bytes bytes) {
		return new Bytes(bytes.buffer.duplicate().order(order));
	}

	public int size() {
		return buffer.limit();
	}

	public int position() {
		return buffer.position();
	}

	public void position(int position) {
		buffer.position(position);
	}

	public int getInt() {
		return buffer.getInt();
	}

	public short getShort() {
		return buffer.getShort();
	}

	public int getInt(int index) {
		return buffer.getInt(index);
	}

	public short getShort(int index) {
		return buffer.getShort(index);
	}

	public void get(byte[] dst) {
		buffer.get(dst);
	}

	public void get(byte[] dst, int offset, int length) {
		buffer.get(dst, offset, length);
	}
}
