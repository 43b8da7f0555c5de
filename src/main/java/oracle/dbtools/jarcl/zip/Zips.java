package oracle.dbtools.jarcl.zip;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

public abstract class Zips {
	private Zips() {
		// util class
	}

	// moves forward by amount, stopping at the end; returns how far it moved.
	private static int skip(Bytes bytes, int amount) {
		int amountSkipped = amount;
		int newPosition = bytes.position() + amount;
		if (newPosition >= bytes.size()) {
			amountSkipped = bytes.size() - bytes.position();
			bytes.position(bytes.size());
			return amountSkipped;
		}

		bytes.position(newPosition);
		return amount;
	}

	// expects little endian order.
	// assumes no encryption or other enhancements in zip.
	public static Iterable<ZipItem> parse(Bytes zip) throws IOException {
		Bytes bytes = Bytes.order(ByteOrder.LITTLE_ENDIAN, zip);
		List<ZipItem> entries = new ArrayList<ZipItem>();
		// The end record is at least 22 bytes (ENDHDR), so the search starts there and moves
		// toward the front to get past an archive comment. Input shorter than 22 bytes fails at
		// once.
		int pos = (bytes.size() - ENDHDR);

		byte[] ebs = new byte[CENHDR];
		Bytes ebsBuffer = Bytes.wrap(ByteOrder.LITTLE_ENDIAN, ebs);

		// search backwards for the end of central directory record.
		do {
			if (pos < 0) {
				throw new ZipException("central directory not found, probably not a zip file");
			}

			// Reading the signature leaves the position 4 bytes past it, at ENDNRD, and the skips
			// below depend on that.
			bytes.position(pos--);
		} while (bytes.getInt() != ENDSIG);

		// From offset 4, skip 6 bytes to reach the total entry count at offset 10. Reading the
		// count leaves the position at 12.
		if (skip(bytes, (ENDTOT - ENDNRD)) != (ENDTOT - ENDNRD))
			throw new EOFException();

		int count = bytes.getShort() & 0xffff;

		// Skip 4 more bytes, from 12 to the central directory offset at 16.
		if (skip(bytes, (ENDOFF - ENDSIZ)) != (ENDOFF - ENDSIZ))
			throw new EOFException();

		int centralOffset = bytes.getInt();

		bytes.position(centralOffset);
		byte[] buffer = new byte[16];

		// Each record is a 46-byte fixed header followed by name, extra data and comment. All
		// three are read, in that order, so the position lands on the next record.
		for (int i = 0; i < count; i++) {
			bytes.get(ebs);
			if (ebsBuffer.getInt(0) != CENSIG) {
				throw new ZipException("Wrong Central Directory signature");
			}

			int dostime = ebsBuffer.getInt(CENTIM);
			int csize = ebsBuffer.getInt(CENSIZ);
			int size = ebsBuffer.getInt(CENLEN);

			int nameLen = ebsBuffer.getShort(CENNAM);
			int extraLen = ebsBuffer.getShort(CENEXT);
			int commentLen = ebsBuffer.getShort(CENCOM);

			int offset = ebsBuffer.getInt(CENOFF);

			// One buffer serves both name and comment. It starts at 16 bytes and only grows.
			int needBuffer = Math.max(nameLen, commentLen);

			if (buffer.length < needBuffer) {
				buffer = new byte[needBuffer];
			}

			bytes.get(buffer, 0, nameLen);
			// Names are decoded as UTF-8 whatever the entry's flags say.
			String name = new String(buffer, 0, nameLen, "UTF-8");

			byte[] extra;
			// Extra data is read only to move past it.
			if (extraLen > 0) {
				extra = new byte[extraLen];
				bytes.get(extra);
			}

			if (commentLen > 0) {
				bytes.get(buffer, 0, commentLen);
			}

			ZipItem entry = new ZipItem(name, dostime, csize, size, offset);
			entries.add(entry);
		}

		for (ZipItem entry : entries) {
			entry.locateData(zip);
		}

		return entries;
	}

	// magic numbers
	private static long CENSIG = 0x02014b50;
	/**
	 * The int from getInt is widened to long for this comparison. Both signatures are below
	 * 0x80000000, so sign extension does not change them.
	 */
	private static long ENDSIG = 0x06054b50;

	private static final int CENHDR = 46; // central directory header size

	private static final int ENDHDR = 22; // end of central directory header size

	/** cen offsets in Central directory structure */
	private static final int CENTIM = 12; // modification time

	private static final int CENSIZ = 20; // size of compressed data
	private static final int CENLEN = 24; // size of uncompressed data
	private static final int CENNAM = 28; // name length
	private static final int CENEXT = 30; // extra info length
	private static final int CENCOM = 32; // comment length
	private static final int CENOFF = 42; // offset to local header

	/** offsets in end of central directory structure */
	private static final int ENDNRD = 4;
	private static final int ENDTOT = 10;
	private static final int ENDSIZ = 12;
	private static final int ENDOFF = 16;
}
