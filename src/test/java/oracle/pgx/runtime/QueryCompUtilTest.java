package oracle.pgx.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Equal;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;

class QueryCompUtilTest {

  private final QueryVertex a = new QueryVertex("a");
  private final QueryVertex b = new QueryVertex("b");
  private final QueryEdge e = new QueryEdge(a, b, "e");

  static Equal labelEquals(QueryVariable variable, String label) {
    return new Equal(new FunctionCall("label", List.of(new VarRef(variable))), new ConstString(label));
  }

  @Test
  void edgeLabelAccessBecomesHasLabelButVertexLabelAccessStays() {
    QueryExpression optimized = QueryCompUtil.optimizeExpression(labelEquals(e, "knows"));
    assertTrue(QueryCompUtil.isHasLabelFunction(optimized));
    assertEquals("HAS_LABEL(e, 'knows')", optimized.toString());

    Equal vertexLabel = labelEquals(a, "Person");
    assertSame(vertexLabel, QueryCompUtil.optimizeExpression(vertexLabel));
  }
}
