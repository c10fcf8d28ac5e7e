package oracle.pgx.runtime;

import static oracle.pgx.common.types.OperationType.CommonNeighborMatch;
import static oracle.pgx.common.types.OperationType.EdgeMatch;
import static oracle.pgx.common.types.OperationType.NeighborMatch;
import static oracle.pgx.common.types.OperationType.OrderByLimitOffset;
import static oracle.pgx.common.types.OperationType.RootVertexMatch;
import static oracle.pgx.runtime.QueryCompUtilTest.labelEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.PathFindingGoal;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrCount;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrSum;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstInteger;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Equal;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgx.common.types.OperationType;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.engine.InMemoryStatisticsStore;
import oracle.pgx.runtime.queryplan.QueryPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.LeafPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.NonLeafPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.ReachabilityPlan;
import oracle.pgx.runtime.queryplan.QueryPlanException;

class PlanGeneratorTest {

  final QueryVertex a = new QueryVertex("a");
  final QueryVertex b = new QueryVertex("b");
  final QueryVertex c = new QueryVertex("c");
  final QueryEdge ab = new QueryEdge(a, b, "ab");
  final QueryEdge bc = new QueryEdge(b, c, "bc");
  final QueryEdge ac = new QueryEdge(a, c, "ac");

  /**
   * People 1 to 4 who know each other; 1 and 2 work at company 10.
   */
  static InMemoryStatisticsStore store() {
    return new InMemoryStatisticsStore().addVertex(1, "Person").addVertex(2, "Person").addVertex(3, "Person")
        .addVertex(4, "Person").addVertex(10, "Company").addEdge(1, 2, "knows").addEdge(2, 3, "knows")
        .addEdge(1, 3, "knows").addEdge(3, 4, "knows").addEdge(1, 10, "worksAt").addEdge(2, 10, "worksAt");
  }

  static GraphQuery query(List<QueryVertex> vertices, List<VertexPairConnection> connections,
      QueryExpression... constraints) {
    return new GraphQuery(null, null, new GraphPattern(vertices, connections, List.of(constraints)), null, null, null,
        null, null);
  }

  static QueryPlan plan(InMemoryStatisticsStore store, GraphQuery query) throws QueryPlanException {
    return new PlanGenerator(store).generatePlan(query, PatternMatchingSemantic.HOMOMORPHISM, new BaseTaskContext() {});
  }

  /**
   * The operators from the root down the left children.
   */
  static List<OperationType> operators(QueryPlan plan) {
    List<OperationType> operators = new ArrayList<>();
    for (QueryPlan node = plan; node != null; node = node instanceof NonLeafPlan ? ((NonLeafPlan) node).getLeftChild()
        : null) {
      operators.add(node.getOperatorType());
    }
    return operators;
  }

  @Test
  void triangleIsClosedByCommonNeighborMatchOnSharedMemoryOnly() throws Exception {
    GraphQuery triangle = query(List.of(a, b, c), List.of(ab, bc, ac));
    assertEquals(List.of(CommonNeighborMatch, NeighborMatch, RootVertexMatch), operators(plan(store(), triangle)));

    InMemoryStatisticsStore distributed = store();
    distributed.setDistributed(true);
    assertEquals(List.of(EdgeMatch, NeighborMatch, NeighborMatch, RootVertexMatch),
        operators(plan(distributed, triangle)));
  }

  @Test
  void labelOfTheStartVertexIsItsLabelAndNotAlsoAFilter() throws Exception {
    QueryPlan plan = plan(store(), query(List.of(a), List.of(), labelEquals(a, "Person")));
    assertEquals(4, plan.getCardinality());
    assertTrue(((LeafPlan) plan).getVertexFilters().isEmpty());
  }

  @Test
  void withoutLabelHistogramsNeighborMatchTakesTheDegreeOverTheEdgeLabel() throws Exception {
    InMemoryStatisticsStore noHistograms = store();
    noHistograms.setLabelHistogramAvailable(false);
    QueryPlan plan = plan(noHistograms, query(List.of(a, b), List.of(ab), labelEquals(ab, "worksAt")));
    // 5 start vertices times 2 worksAt edges over 5 vertices
    assertEquals(NeighborMatch, plan.getOperatorType());
    assertEquals(2, plan.getCardinality(), 1e-9);
  }

  GraphQuery modifiedQuery(QueryExpression having, OrderBy orderBy, QueryExpression limit, QueryExpression offset) {
    return new GraphQuery(null, null, new GraphPattern(List.of(a, b), List.of(ab), List.of()), null, having, orderBy,
        limit, offset);
  }

  @Test
  void limitAndOffsetEstimates() throws Exception {
    QueryPlan matches = plan(store(), modifiedQuery(null, null, null, null));
    QueryPlan offsetOnly = plan(store(), modifiedQuery(null, null, null, new ConstInteger(1)));
    assertEquals(matches.getCardinality() - 1, offsetOnly.getCardinality());

    OrderBy orderBy = new OrderBy(List.of(new OrderByElem(new VarRef(a), true)));
    QueryPlan orderByLimit = plan(store(), modifiedQuery(null, orderBy, new ConstInteger(2), new ConstInteger(1)));
    assertEquals(OrderByLimitOffset, orderByLimit.getOperatorType());
    assertEquals(2, orderByLimit.getCardinality());
  }

  @Test
  void havingCostsItsChildPlusItsRows() throws Exception {
    QueryPlan having = plan(store(),
        modifiedQuery(new Equal(new AggrCount(new VarRef(a)), new ConstInteger(1)), null, null, null));
    QueryPlan child = ((NonLeafPlan) having).getLeftChild();
    assertEquals(child.getCost() + having.getCardinality(), having.getCost());
  }

  @Test
  void pathFilterIsInstalledWhenThePathEndsAtAMatchedVertex() throws Exception {
    QueryVertex x = new QueryVertex("x");
    QueryVertex y = new QueryVertex("y");
    QueryEdge xy = new QueryEdge(x, y, "xy");
    QueryPath cycle = new QueryPath(a, a, "cycle", List.of(x, y), List.of(xy), PathFindingGoal.SHORTEST, 2);
    Equal pathFilter = new Equal(new AggrSum(new VarRef(xy)), new ConstInteger(5));
    ReachabilityPlan plan = (ReachabilityPlan) plan(store(), query(List.of(a), List.of(cycle), pathFilter));
    assertEquals(Set.of(pathFilter), plan.getPathFilters());
  }
}
