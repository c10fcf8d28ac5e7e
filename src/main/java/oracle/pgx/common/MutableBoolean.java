package oracle.pgx.common;

/**
 * A boolean that can be changed from inside a lambda or an anonymous class.
 */
public class MutableBoolean {

  /**
   * Holds false, the Java default, until set is called.
   */
  private boolean value;

  public void set(boolean value) {
    this.value = value;
  }

  public boolean get() {
    return value;
  }
}
