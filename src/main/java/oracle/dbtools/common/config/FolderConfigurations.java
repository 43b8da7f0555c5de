/*
 * Loads every regular *.properties file of a folder once, at construction, into a name-sorted map
 * of configurations keyed by the file name without its extension. Lookups and iteration read only
 * that map, so files added or changed later are not seen.
 */
package oracle.dbtools.common.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The configurations of a folder: one properties file {@code <name>.properties} per configuration.
 */
public final class FolderConfigurations implements MutableConfigurations {
  public FolderConfigurations(final Path folder) throws IOException {
    try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.properties")) {
      for (final Path file : files) {
        // Skips a directory or other entry that is not a regular file but whose name still ends in
        // .properties.
        if (!Files.isRegularFile(file)) {
          continue;
        }
        final Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
          props.load(in);
        }
        final String name = file.getFileName().toString();
        // Strips the suffix, so app.properties becomes app; get and getPassword both read the same
        // loaded property.
        confs.put(name.substring(0, name.length() - ".properties".length()), new Configuration() {
          @Override
          public String get(final String key) {
            return props.getProperty(key);
          }

          @Override
          public String getPassword(final String key) {
            return props.getProperty(key);
          }
        });
      }
    }
  }

  @Override
  public Configuration get(final String name) {
    return confs.get(name);
  }

  @Override
  public Iterator<String> iterator() {
    return confs.keySet().iterator();
  }

  private final Map<String, Configuration> confs = new TreeMap<>();
}
