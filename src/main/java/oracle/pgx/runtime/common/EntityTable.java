/*
 * Common table contract whose only operation reports how many elements the table holds, as a long.
 */
package oracle.pgx.runtime.common;

public interface EntityTable {

  long numElements();
}
