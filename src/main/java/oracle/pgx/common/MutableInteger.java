package oracle.pgx.common;

/**
 * An int that can be changed from inside a lambda or an anonymous class.
 */
public class MutableInteger {

  /**
   * Starts at zero. Like any int it wraps past Integer.MAX_VALUE.
   */
  private int value;

  public void set(int value) {
    this.value = value;
  }

  /**
   * Adds one and returns the new value.
   */
  public int incrementAndGet() {
    return ++value;
  }

  public int get() {
    return value;
  }
}
