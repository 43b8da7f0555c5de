package oracle.dbtools.installer.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import oracle.dbtools.common.util.NullOrEmpty;

/**
 * Gathers the installer parameters.
 */
final class SetupUtils {
  private SetupUtils() {
  }

  /**
   * @return a new map (null values allowed) of the product name and version from the war's manifest,
   *         then the entries of the parameter file, then the option values and the named extra options
   * @throws IOException when the war or the parameter file cannot be read
   */
  static Map<String, String> getInstallerParameters(final Path war, final Map<String, Object> values, final String... names)
      throws IOException {
    final Map<String, String> params = new HashMap<>();
    try (JarFile jar = new JarFile(war.toFile())) {
      final Manifest manifest = jar.getManifest();
      if (manifest != null) {
        final Attributes attrs = manifest.getMainAttributes();
        params.put("product.name", attrs.getValue(Attributes.Name.IMPLEMENTATION_TITLE));
        params.put("product.version", attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
      }
    }
    final Object paramFile = values.get("parameterFile");
    if (paramFile != null) {
      final Properties props = new Properties();
      try (Reader in = Files.newBufferedReader(Paths.get(paramFile.toString()))) {
        props.load(in);
      }
      for (final String key : props.stringPropertyNames()) {
        params.put(key, props.getProperty(key));
      }
    }
    for (final Map.Entry<String, Object> entry : values.entrySet()) {
      if (entry.getValue() != null) {
        params.put(entry.getKey(), String.valueOf(entry.getValue()));
      }
    }
    for (final String name : names) {
      if (values.get(name) != null) {
        params.put(name, String.valueOf(values.get(name)));
      }
    }
    return params;
  }

  /**
   * @return true when key has no value yet
   */
  static boolean promptForMissingParam(final Map<String, String> params, final String key) {
    return NullOrEmpty.nullOrEmpty(params.get(key));
  }
}
