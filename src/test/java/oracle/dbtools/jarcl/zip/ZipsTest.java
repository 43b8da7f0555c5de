/*
 * Checks Zips.parse on bytes built in memory by EZipBuilder. A one-entry archive yields one
 * ZipItem with its name and inflated text, and ten zero bytes are refused with a ZipException.
 */
package oracle.dbtools.jarcl.zip;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

import org.junit.jupiter.api.Test;

class ZipsTest {

	@Test
	void parsedItemsGiveNameAndInflatedContent() throws Exception {
		Bytes b = EZipBuilder.builder().addEntry("a.txt", new ByteArrayInputStream("hello".getBytes(UTF_8))).bytes();
		List<ZipItem> items = new ArrayList<ZipItem>();
		Zips.parse(b).forEach(items::add);
		assertEquals(1, items.size());
		assertEquals("a.txt", items.get(0).name());
		assertEquals("hello", new String(items.get(0).content(), UTF_8));
	}

	@Test
	void notAZipIsRefused() {
		// Ten zero bytes hold no central directory, hence the message.
		ZipException e = assertThrows(ZipException.class, () -> Zips.parse(Bytes.wrap(new byte[10])));
		assertEquals("central directory not found, probably not a zip file", e.getMessage());
	}
}
