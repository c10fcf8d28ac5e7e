/*
 * Declares one visit overload per kind of query plan node, so each node type is handled in its own
 * method. Every overload must be implemented because none has a default body. Descending into
 * child plans is left to the implementation, as QueryPlanUtil's visitor does through getLeftChild
 * and getRightChild.
 */
package oracle.pgx.runtime.queryplan;

import oracle.pgx.runtime.queryplan.QueryPlan.CartesianProductPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.CommonNeighborMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.ConstantVertexMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.EdgeMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.GroupByPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.HavingPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.LimitAndOffsetPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.NeighborMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.OrderByLimitOffsetPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.OrderByPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.ReachabilityPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.RootVertexMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.ShortestPathFindingPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.SubqueryPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.SubqueryRootVertexMatchPlan;

public interface QueryPlanVisitor {
  public void visit(ConstantVertexMatchPlan plan);

  public void visit(SubqueryPlan plan);

  public void visit(SubqueryRootVertexMatchPlan plan);

  public void visit(RootVertexMatchPlan plan);

  public void visit(NeighborMatchPlan plan);

  public void visit(CommonNeighborMatchPlan plan);

  public void visit(EdgeMatchPlan plan);

  public void visit(ReachabilityPlan plan);

  public void visit(ShortestPathFindingPlan plan);

  public void visit(GroupByPlan groupByPlan);

  public void visit(HavingPlan havingPlan);

  public void visit(OrderByPlan plan);

  public void visit(LimitAndOffsetPlan plan);

  public void visit(OrderByLimitOffsetPlan plan);

  /**
   * Adding a new plan node type means adding an overload here, which forces every implementation,
   * including the anonymous one in QueryPlanUtil, to decide how that node is handled.
   */
  public void visit(CartesianProductPlan cartesianProductPlan);
}
