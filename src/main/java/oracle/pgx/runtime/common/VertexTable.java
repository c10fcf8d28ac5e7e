/*
 * Subtype of EntityTable that adds no members, so it only exposes numElements().
 */
package oracle.pgx.runtime.common;

public interface VertexTable extends EntityTable {
}
