package oracle.dbtools.common.util;

/**
 * Quiet closing.
 */
public final class Closeables {
  private Closeables() {
  }

  /**
   * Closes each item that is {@link AutoCloseable}; nulls are skipped and failures ignored.
   */
  public static void close(final Object... items) {
    for (final Object item : items) {
      if (item instanceof AutoCloseable) {
        try {
          ((AutoCloseable) item).close();
        } catch (Exception e) {
          // nothing to do: the item is being discarded
        }
      }
    }
  }
}
