/*
 * Checked exception that carries only a message, passed straight to Exception's constructor.
 */
package oracle.pgx.runtime.queryplan;

public class QueryPlanException extends Exception {
  public QueryPlanException(String s) {
    super(s);
  }
}
