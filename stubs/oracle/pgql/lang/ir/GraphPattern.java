/*
 * Stand-in: part of the query IR of the query-language library that this project imports, which can't be had
 * here. Written from this project's calls; callers build the IR by hand.
 */
package oracle.pgql.lang.ir;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The MATCH part of a query: its vertices, its edges and paths, and its WHERE constraints.
 */
public class GraphPattern {

  private final Set<QueryVertex> vertices;
  private final Set<VertexPairConnection> connections;
  private final Set<QueryExpression> constraints;

  public GraphPattern(Collection<QueryVertex> vertices, Collection<VertexPairConnection> connections,
      Collection<QueryExpression> constraints) {
    this.vertices = new LinkedHashSet<>(vertices);
    this.connections = new LinkedHashSet<>(connections);
    this.constraints = new LinkedHashSet<>(constraints);
  }

  public Set<QueryVertex> getVertices() {
    return vertices;
  }

  public Set<VertexPairConnection> getConnections() {
    return connections;
  }

  public Set<QueryExpression> getConstraints() {
    return constraints;
  }

  @Override
  public String toString() {
    String match = Stream.concat(vertices.stream().map(v -> "(" + v + ")"),
        connections.stream().map(PgqlUtils::printConnectionWithSrcAndDst)).collect(Collectors.joining(", "));
    String where = constraints.stream().map(Object::toString).collect(Collectors.joining(" AND "));
    return "MATCH " + match + (where.isEmpty() ? "" : " WHERE " + where);
  }
}
