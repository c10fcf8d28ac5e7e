package oracle.pgx.runtime;

public interface BaseTaskContext {
  /**
   * Returns whether to keep computation going.
   *
   * @return true if the computation is cancelled, else false to continue computation
   */
  default boolean isCancelled() {
    // The default never cancels, so callers without a cancellation source always run to
    // completion.
    return false;
  }
}
