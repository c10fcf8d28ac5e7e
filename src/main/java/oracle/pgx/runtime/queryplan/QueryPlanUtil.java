/*
 * Collects the query variables (vertices, edges, paths) that a query plan tree binds by walking
 * the tree with an anonymous QueryPlanVisitor that adds to one result set captured from the
 * enclosing method. Boolean flags choose which kinds of variable are collected. Because the set
 * drops duplicates, a vertex bound by one node and reused as an edge endpoint by another appears
 * only once. Grouping, having, ordering, limit and Cartesian product nodes add nothing and only
 * pass the walk on to their children.
 */
package oracle.pgx.runtime.queryplan;

import java.util.HashSet;
import java.util.Set;

import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgx.runtime.queryplan.QueryPlan.CartesianProductPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.CommonNeighborMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.ConstantVertexMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.EdgeMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.GroupByPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.HavingPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.LimitAndOffsetPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.NeighborMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.NonLeafPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.OrderByLimitOffsetPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.OrderByPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.ReachabilityPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.RootVertexMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.ShortestPathFindingPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.SubqueryPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.SubqueryRootVertexMatchPlan;

public final class QueryPlanUtil {

  /**
   * Returns the vertex variables by reusing the vertices-only variant. With assertions disabled, a
   * non-vertex entry would fail at the cast with a ClassCastException rather than at the assert.
   */
  public static Set<QueryVertex> getPlanVertices(QueryPlan plan) {
    Set<QueryVariable> queryVariables = getPlanVariables(plan, true, false, false);
    Set<QueryVertex> queryVertices = new HashSet<>();
    for (QueryVariable queryVariable : queryVariables) {
      assert queryVariable instanceof QueryVertex;
      queryVertices.add((QueryVertex)queryVariable);
    }
    return queryVertices;
  }

  /**
   * Same as the five-argument form with pathAccess false, so the parts of a reachability path are
   * left out unless getVertices or getEdges covers them.
   */
  public static Set<QueryVariable> getPlanVariables(QueryPlan plan, boolean getVertices,
      boolean getEdges, boolean getPaths) {
    return getPlanVariables(plan, getVertices, getEdges, getPaths, false);
  }

  /**
   * Walks the plan pre-order: each node adds its own variables before descending into its left
   * child, then its right. pathAccess works independently of the other flags. For example, with
   * only pathAccess true, a reachability node still adds its path's source, destination, inner
   * vertices and connections. The result is a new set, and it is empty when no flag matches
   * anything in the tree.
   */
  public static Set<QueryVariable> getPlanVariables(QueryPlan plan, boolean getVertices,
      boolean getEdges, boolean getPaths, boolean pathAccess) {
    Set<QueryVariable> result = new HashSet<>();
    plan.accept(new QueryPlanVisitor() {
      // The four vertex-match visits below add their vertex but never descend, so nothing beneath
      // these node types is visited.
      @Override
      public void visit(ConstantVertexMatchPlan plan) {
        if (getVertices) {
          result.add(plan.getQueryVertex());
        }
      }

      @Override
      public void visit(SubqueryPlan plan) {
        if (getVertices) {
          result.add(plan.getQueryVertex());
        }
      }

      @Override
      public void visit(SubqueryRootVertexMatchPlan plan) {
        if (getVertices) {
          result.add(plan.getQueryVertex());
        }
      }

      @Override
      public void visit(RootVertexMatchPlan plan) {
        if (getVertices) {
          result.add(plan.getQueryVertex());
        }
      }

      @Override
      public void visit(NeighborMatchPlan plan) {
        if (getEdges) {
          result.add(plan.getEdge1());
        }
        if (getVertices) {
          result.add(plan.getExpandedVertex());
        }
        childPlansAccept(plan);
      }

      @Override
      public void visit(CommonNeighborMatchPlan plan) {
        if (getEdges) {
          result.add(plan.getEdge1());
          result.add(plan.getEdge2());
        }
        if (getVertices) {
          result.add(plan.getExpandedVertex());
        }
        childPlansAccept(plan);
      }

      // An edge match adds both endpoints of the edge as vertices, since matching the edge binds
      // its source and destination too.
      @Override
      public void visit(EdgeMatchPlan plan) {
        if (getEdges) {
          result.add(plan.getEdge1());
        }
        if (getVertices) {
          result.add(plan.getEdge1().getDst());
          result.add(plan.getEdge1().getSrc());
        }
        childPlansAccept(plan);
      }

      @Override
      public void visit(ReachabilityPlan plan) {
        if (getVertices) {
          result.add(plan.getExpandedVertex());
        }

        if (getPaths) {
          result.add(plan.getPath());
        }

        // Only reachability nodes expand a path into its parts; the shortest-path visit below
        // ignores pathAccess.
        if (pathAccess) {
          result.add(plan.getPath().getSrc());
          result.add(plan.getPath().getDst());
          result.addAll(plan.getPath().getVertices());
          result.addAll(plan.getPath().getConnections());
        }
        childPlansAccept(plan);
      }

      @Override
      public void visit(ShortestPathFindingPlan plan) {
        if (getVertices) {
          result.add(plan.getExpandedVertex());
        }

        if (getPaths) {
          result.add(plan.getPath());
        }

        childPlansAccept(plan);
      }

      @Override
      public void visit(GroupByPlan plan) {
        childPlansAccept(plan);
      }

      @Override
      public void visit(HavingPlan plan) {
        childPlansAccept(plan);
      }

      @Override
      public void visit(OrderByPlan plan) {
        childPlansAccept(plan);
      }

      @Override
      public void visit(LimitAndOffsetPlan plan) {
        childPlansAccept(plan);
      }

      @Override
      public void visit(OrderByLimitOffsetPlan plan) {
        childPlansAccept(plan);
      }

      @Override
      public void visit(CartesianProductPlan plan) {
        childPlansAccept(plan);
      }

      // Shared by every descending visit. A null child is skipped rather than dereferenced, so a
      // node with only one child set is still walked safely.
      private void childPlansAccept(NonLeafPlan parentPlan) {
        if (parentPlan.getLeftChild() != null) {
          parentPlan.getLeftChild().accept(this);
        }
        if (parentPlan.getRightChild() != null) {
          parentPlan.getRightChild().accept(this);
        }
      }
    });
    return result;
  }

}
