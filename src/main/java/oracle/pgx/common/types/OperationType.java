package oracle.pgx.common.types;

/**
 * The operation of a query plan node.
 */
public enum OperationType {
  RootVertexMatch,
  SubqueryRootVertexMatch,
  ConstantVertexMatch,
  Subquery,
  NeighborMatch,
  CommonNeighborMatch,
  EdgeMatch,
  Reachability,
  ShortestPathFinding,
  GroupBy,
  Having,
  OrderBy,
  LimitOffset,
  /**
   * The tests get this single node for ORDER BY together with LIMIT and OFFSET.
   */
  OrderByLimitOffset,
  CartesianProduct
}
