/*
 * Stand-in: part of the query IR of the query-language library that this project imports, which can't be had
 * here. Written from this project's calls; callers build the IR by hand.
 */
package oracle.pgql.lang.ir;

import java.util.List;

/**
 * A path from src to dst that repeats an inner pattern of vertices and connections.
 */
public class QueryPath extends VertexPairConnection {

  private final List<QueryVertex> vertices;
  private final List<VertexPairConnection> connections;
  private final PathFindingGoal pathFindingGoal;
  private final long kValue;

  public QueryPath(QueryVertex src, QueryVertex dst, String name, List<QueryVertex> vertices,
      List<VertexPairConnection> connections, PathFindingGoal pathFindingGoal, long kValue) {
    super(src, dst, name);
    this.vertices = vertices;
    this.connections = connections;
    this.pathFindingGoal = pathFindingGoal;
    this.kValue = kValue;
  }

  @Override
  public VariableType getVariableType() {
    return VariableType.PATH;
  }

  /**
   * Returns the vertices of the inner pattern.
   */
  public List<QueryVertex> getVertices() {
    return vertices;
  }

  /**
   * Returns the connections of the inner pattern.
   */
  public List<VertexPairConnection> getConnections() {
    return connections;
  }

  public PathFindingGoal getPathFindingGoal() {
    return pathFindingGoal;
  }

  /**
   * Returns how many paths a SHORTEST goal asks for.
   */
  public long getKValue() {
    return kValue;
  }
}
