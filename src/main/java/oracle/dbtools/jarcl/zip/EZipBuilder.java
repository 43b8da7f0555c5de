/*
 * Builds a zip archive in memory: addEntry writes each entry to a ZipOutputStream backed by a byte
 * array, and build or bytes finishes the archive and hands back its bytes. The defaults are
 * DEFLATED at level 9. The static drain and close helpers, also used by other classes, copy
 * streams through NIO channels and flush before closing.
 */
package oracle.dbtools.jarcl.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class EZipBuilder {

  public enum StorageMethod {
    STORED, DEFLATED
  };

  public static final int MAX_COMPRESSION = 9;

  /**
   * The zip and bytes fields are initialized before this body runs, even though they are declared
   * at the end of the class.
   */
  private EZipBuilder() {
    storageMethod(StorageMethod.DEFLATED);
    compressionLevel(MAX_COMPRESSION);
  }

  public static EZipBuilder builder() {
    return new EZipBuilder();
  }

  public EZipBuilder storageMethod(StorageMethod storageMethod) {
    if (storageMethod == StorageMethod.STORED) {
      zip.setMethod(ZipEntry.STORED);
    } else {
      zip.setMethod(ZipEntry.DEFLATED);
    }
    return this;
  }

  public EZipBuilder compressionLevel(int level) {
    zip.setLevel(level);

    // Level 0 means no compression, so the method is switched to STORED as well.
    if (level == 0)
      storageMethod(StorageMethod.STORED);

    return this;
  }

  public EZipBuilder addEntry(String name, InputStream stream) throws IOException {
    zip.putNextEntry(new ZipEntry(name));
    
    // A null stream yields an empty entry.
    if (stream != null)
      drain(stream, zip);
    
    zip.closeEntry();
    return this;
  }

  public Bytes bytes() throws IOException {
    // Closing writes the central directory and finishes the archive; any later addEntry fails
    // because the stream is closed.
    close(zip);
    return Bytes.wrap(bytes.toByteArray());
  }

  public InputStream build() throws IOException {
    close(zip);
    return new ByteArrayInputStream(bytes.toByteArray());
  }

  ZipInputStream buildZipInputStream() throws IOException {
    return new ZipInputStream(build());
  }

  public static void close(Closeable... closeables) throws IOException {
    if (closeables != null) {
      for (Closeable closeable : closeables) {
        if (closeable != null) {
          if (closeable instanceof Flushable) {
            ((Flushable) closeable).flush();
          }

          closeable.close();
        }
      }
    }
  }

  public static long drain(InputStream is, OutputStream os) throws IOException {
    if (is != null && os != null) {
      ReadableByteChannel source = Channels.newChannel(is);
      WritableByteChannel destination = Channels.newChannel(os);
      return drain(source, destination);
    } else {
      return -1;
    }
  }

  private static long drain(ReadableByteChannel source, WritableByteChannel destination) throws IOException {
    long length = 0;
    // The buffer holds 8 KB. Each read appends after any bytes a partial write left behind, which
    // compact() keeps. The loop after end of input writes whatever is still buffered.
    ByteBuffer buffer = ByteBuffer.allocate(EZipBuilder.BUFFER_SIZE);
    while (source.read(buffer) != -1) {
      buffer.flip();
      length += buffer.limit();
      destination.write(buffer);
      buffer.compact();
    }
    buffer.flip();
    while (buffer.hasRemaining()) {
      destination.write(buffer);
    }

    return length;
  }

  private static final int BUFFER_SIZE = 8 * 1024;

  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private final ZipOutputStream zip = new ZipOutputStream(bytes);
}
