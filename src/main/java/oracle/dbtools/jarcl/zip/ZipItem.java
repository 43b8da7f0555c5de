package oracle.dbtools.jarcl.zip;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

/**
 * One entry of a zip held in memory, as listed by its central directory record.
 */
public class ZipItem {

	private static final int LOCSIG = 0x04034b50;

	private final String name;

	private final int csize;

	private final int size;

	private final int offset;

	private Bytes zip;

	private int method;

	private int dataOffset;

	ZipItem(String name, int dostime, int csize, int size, int offset) {
		this.name = name;
		this.csize = csize;
		this.size = size;
		this.offset = offset;
	}

	/**
	 * Reads the local header at the offset to find where the data starts and how it is stored.
	 */
	void locateData(Bytes zip) throws IOException {
		Bytes bytes = Bytes.order(ByteOrder.LITTLE_ENDIAN, zip);
		if (bytes.getInt(offset) != LOCSIG) {
			throw new ZipException("Wrong local header signature: " + name);
		}
		method = bytes.getShort(offset + 8);
		int nameLen = bytes.getShort(offset + 26) & 0xffff;
		int extraLen = bytes.getShort(offset + 28) & 0xffff;
		dataOffset = offset + 30 + nameLen + extraLen;
		this.zip = bytes;
	}

	public String name() {
		return name;
	}

	/**
	 * @return the data of the entry, inflated unless it is stored
	 */
	public byte[] content() throws IOException {
		byte[] data = new byte[csize];
		zip.position(dataOffset);
		zip.get(data);
		if (method == ZipEntry.STORED) {
			return data;
		}
		Inflater inflater = new Inflater(true);
		try {
			// One spare zero byte: the inflater may ask for a byte past the end of raw deflate data.
			inflater.setInput(Arrays.copyOf(data, csize + 1));
			// With all input given, one call fills the whole output.
			byte[] content = new byte[size];
			if (inflater.inflate(content) != size) {
				throw new ZipException("Truncated entry: " + name);
			}
			return content;
		} catch (DataFormatException e) {
			throw new ZipException(name + ": " + e.getMessage());
		} finally {
			inflater.end();
		}
	}
}
