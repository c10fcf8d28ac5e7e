/*
 * Checks what a generated QueryPlan reports about itself: its printed form, whether it is valid
 * for a given flag, and which variables QueryPlanUtil collects from it. The plans come from the
 * PlanGeneratorTest helpers over the same small statistics store.
 */
package oracle.pgx.runtime;

import static oracle.pgx.runtime.PlanGeneratorTest.plan;
import static oracle.pgx.runtime.PlanGeneratorTest.query;
import static oracle.pgx.runtime.PlanGeneratorTest.store;
import static oracle.pgx.runtime.QueryCompUtilTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import oracle.pgql.lang.ir.PathFindingGoal;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstInteger;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Equal;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.runtime.queryplan.QueryPlan;
import oracle.pgx.runtime.queryplan.QueryPlanUtil;

class QueryPlanTest {

  private final QueryVertex a = new QueryVertex("a");
  private final QueryVertex b = new QueryVertex("b");
  private final QueryVertex c = new QueryVertex("c");
  private final QueryEdge ab = new QueryEdge(a, b, "ab");

  @Test
  void printsOneOperatorALineWithChildrenIndented() throws Exception {
    // ID(b) = 2 makes b the constant start, so the edge ab is then followed backward to reach a.
    QueryPlan plan = plan(store(), query(List.of(a, b), List.of(ab), new Equal(call("ID", b), new ConstInteger(2))));
    StringBuilder sb = new StringBuilder();
    plan.print(sb, "");
    // Every line, the first one included, starts with a newline, and each child level adds two
    // spaces of indent.
    assertEquals("\nneighbor match: (a) -[ab]-> (b)\n  constant vertex match: b(ID(b) = 2)", sb.toString());
    // the pattern reads toward the expanded vertex
    assertEquals("(b) <-[ab]- (a)", plan.patternInfo());
  }

  @Test
  void onlySharedMemoryTakesCartesianProductsAndSubqueryOperators() throws Exception {
    QueryPlan product = plan(store(), query(List.of(a, b), List.of()));
    // A cartesian product passes with false but fails with true.
    assertTrue(product.isValid(false));
    assertFalse(product.isValid(true));

    // a is bound from outside, so the plan starts with a Subquery operator, which true also
    // rejects.
    QueryPlan correlated = new PlanGenerator(store()).generatePlan(query(List.of(a, b), List.of(ab)),
        PatternMatchingSemantic.HOMOMORPHISM, Set.of(a), true, new BaseTaskContext() {});
    assertFalse(correlated.isValid(true));
    assertTrue(plan(store(), query(List.of(a, b), List.of(ab))).isValid(true));
  }

  @Test
  void collectsTheVariablesThatAPlanBinds() throws Exception {
    QueryEdge bc = new QueryEdge(b, c, "bc");
    QueryEdge ac = new QueryEdge(a, c, "ac");
    QueryPlan triangle = plan(store(), query(List.of(a, b, c), List.of(ab, bc, ac)));
    // With the flags false, true, false only the three edges are collected.
    assertEquals(Set.of(ab, bc, ac), QueryPlanUtil.getPlanVariables(triangle, false, true, false));
    assertEquals(Set.of(a, b, c), QueryPlanUtil.getPlanVertices(triangle));

    QueryVertex x = new QueryVertex("x");
    QueryVertex y = new QueryVertex("y");
    QueryEdge xy = new QueryEdge(x, y, "xy");
    QueryPath p = new QueryPath(a, b, "p", List.of(x, y), List.of(xy), PathFindingGoal.REACHES, 0);
    QueryPlan path = plan(store(), query(List.of(a, b), List.of(p)));
    // For a path plan the path variable p is returned alongside a and b, and its inner vertices
    // are left out.
    assertEquals(Set.of(a, b, p), QueryPlanUtil.getPlanVariables(path, true, true, true));
    // The five-argument form with these flags returns the inner x, y and xy in place of p.
    assertEquals(Set.of(a, b, x, y, xy), QueryPlanUtil.getPlanVariables(path, true, false, false, true));
  }
}
