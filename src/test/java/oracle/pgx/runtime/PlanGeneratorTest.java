package oracle.pgx.runtime;

import static oracle.pgx.common.types.OperationType.CommonNeighborMatch;
import static oracle.pgx.common.types.OperationType.EdgeMatch;
import static oracle.pgx.common.types.OperationType.NeighborMatch;
import static oracle.pgx.common.types.OperationType.RootVertexMatch;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgx.common.types.OperationType;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.engine.InMemoryStatisticsStore;
import oracle.pgx.runtime.queryplan.QueryPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.NonLeafPlan;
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
}
