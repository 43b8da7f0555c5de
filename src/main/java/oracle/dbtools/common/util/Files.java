package oracle.dbtools.common.util;

import java.io.File;
import java.io.IOException;

/**
 * File helpers.
 */
public final class Files {
  private Files() {
  }

  /**
   * @return the canonical file of path
   */
  public static File file(final String path) throws IOException {
    return new File(path).getCanonicalFile();
  }
}
