/*
 * Unit tests for the static helpers of QueryCompUtil, which inspect and rewrite PGQL IR queries.
 * They cover expression rewriting, recognition of label and key constraints, extraction of
 * aggregations around paths, subquery validation and collection of pattern variables. Queries are
 * built directly as IR with small helpers, and each validation failure is checked by its exact
 * formatted error text. The labelEquals and call helpers are also imported by PlanGeneratorTest
 * and QueryPlanTest.
 */
package oracle.pgx.runtime;

import static oracle.pgx.runtime.PlanGeneratorTest.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.PathFindingGoal;
import oracle.pgql.lang.ir.Projection;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrArrayAgg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrCount;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrMax;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrSum;
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstInteger;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.Function.Exists;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Equal;
import oracle.pgql.lang.ir.QueryExpression.ScalarSubquery;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.QueryCompUtil.LabelConstraintProxy;

class QueryCompUtilTest {

  private final QueryVertex a = new QueryVertex("a");
  private final QueryVertex b = new QueryVertex("b");
  private final QueryEdge e = new QueryEdge(a, b, "e");
  private final QueryVertex x = new QueryVertex("x");
  private final QueryVertex y = new QueryVertex("y");
  private final QueryEdge xy = new QueryEdge(x, y, "xy");
  /**
   * e joins a to b directly, while p goes from a to b as a single shortest path through the inner
   * step x -xy-> y.
   */
  private final QueryPath p = new QueryPath(a, b, "p", List.of(x, y), List.of(xy), PathFindingGoal.SHORTEST, 1);
  /** A subquery correlated on a: EXISTS (SELECT * MATCH (a) -[ax]-> (x)). */
  private final Exists exists = new Exists(query(List.of(a, x), List.of(new QueryEdge(a, x, "ax"))));

  /**
   * The function name is lowercase, so every use of this helper also checks that LABEL is
   * recognised in any case.
   */
  static Equal labelEquals(QueryVariable variable, String label) {
    return new Equal(call("label", variable), new ConstString(label));
  }

  static FunctionCall call(String function, QueryVariable variable) {
    return new FunctionCall(function, List.of(new VarRef(variable)));
  }

  private static ExpAsVar named(QueryExpression exp, String name) {
    return new ExpAsVar(exp, name, false);
  }

  /**
   * The names are collected into a set, so order and repeated names are ignored when comparing.
   */
  private static Set<String> names(List<ExpAsVar> expAsVars) {
    return expAsVars.stream().map(ExpAsVar::getName).collect(Collectors.toSet());
  }

  private GraphQuery selectGroupBy(List<ExpAsVar> select, GroupBy groupBy, QueryExpression having, OrderBy orderBy) {
    // The pattern is a -e-> b, with no WHERE constraints, graph name, LIMIT or OFFSET.
    return new GraphQuery(new Projection(false, select), null, new GraphPattern(List.of(a, b), List.of(e), List.of()),
        groupBy, having, orderBy, null, null);
  }

  private static void assertFailsWith(String messageKey, Executable check) {
    // Any RuntimeException subclass satisfies the check, and the message must equal the key's text
    // formatted with no arguments.
    assertEquals(ErrorMessages.getMessage(messageKey), assertThrows(RuntimeException.class, check).getMessage());
  }

  @Test
  void edgeLabelAccessBecomesHasLabelButVertexLabelAccessStays() {
    // On an edge, LABEL(e) = 'knows' is rewritten into a HAS_LABEL call.
    QueryExpression optimized = QueryCompUtil.optimizeExpression(labelEquals(e, "knows"));
    assertTrue(QueryCompUtil.isHasLabelFunction(optimized));
    assertEquals("HAS_LABEL(e, 'knows')", optimized.toString());

    Equal vertexLabel = labelEquals(a, "Person");
    // On a vertex the very same object comes back unchanged.
    assertSame(vertexLabel, QueryCompUtil.optimizeExpression(vertexLabel));
  }

  @Test
  void labelAndKeyConstraintsAreRecognisedForTheirOwnVariableOnly() {
    Equal label = labelEquals(a, "Person");
    LabelConstraintProxy proxy = QueryCompUtil.toLabelConstraintProxy(a, label);
    // The proxy holds the original expression together with the label constant.
    assertSame(label, proxy.exp);
    assertEquals("Person", proxy.val.getValue());
    // The constraint is tied to a, so asking about b gives null.
    assertNull(QueryCompUtil.toLabelConstraintProxy(b, label));

    Equal id = new Equal(call("id", a), new ConstInteger(1));
    assertSame(a, QueryCompUtil.toKeyConstraintProxy(a, id).var);
    assertNull(QueryCompUtil.toKeyConstraintProxy(b, id));
    // A label equality is not taken as a key constraint.
    assertNull(QueryCompUtil.toKeyConstraintProxy(a, label));
  }

  @Test
  void extractsAggregationsAsNamedVariables() {
    Equal pathFilter = new Equal(new AggrSum(new VarRef(xy)), new ConstInteger(5));
    GraphQuery query = new GraphQuery(
        new Projection(false, List.of(named(new AggrCount(new VarRef(a)), "n"),
            named(new AggrMax(new AggrSum(new VarRef(xy))), "m"))),
        null, new GraphPattern(List.of(a, b), List.of(p), List.of(pathFilter, labelEquals(a, "Person"))), null, null,
        null, null, null);

    List<ExpAsVar> aggregations = QueryCompUtil.getAggregationElems(query);
    // Aggregations are named by their expression text, not by their aliases n and m.
    assertEquals(Set.of("COUNT(a)", "MAX(SUM(xy))"), names(aggregations));
    // SUM(xy) sits inside MAX and works on the path edge xy, so it is the nested path aggregation.
    assertEquals(Set.of("SUM(xy)"), names(QueryCompUtil.getNestedPathAggregationElems(query)));
    assertEquals(Set.of("SUM(xy)"), names(QueryCompUtil.getPathAggregationsUnderWhere(query)));
    // Only the equality on SUM(xy) counts as a filter on the path; the label check on a does not.
    assertEquals(List.of(pathFilter), QueryCompUtil.getFiltersOnPath(query));
    // COUNT(a) uses no variable of p, so only MAX(SUM(xy)) belongs to the path.
    assertEquals(Set.of("MAX(SUM(xy))"), names(QueryCompUtil.getAggregationsForPath(p, aggregations)));
  }

  @Test
  void pathAggregationsUnderGroupByRejectArrayAgg() {
    GroupBy bySum = new GroupBy(List.of(named(new AggrSum(new VarRef(xy)), "s")));
    assertEquals(Set.of("SUM(xy)"), names(QueryCompUtil.getPathAggregationsUnderGroupBy(selectGroupBy(List.of(), bySum,
        null, null))));
    // Without GROUP BY there is nothing to extract, and the result is an empty collection rather
    // than null.
    assertTrue(QueryCompUtil.getPathAggregationsUnderGroupBy(selectGroupBy(List.of(), null, null, null)).isEmpty());

    GroupBy byArrayAgg = new GroupBy(List.of(named(new AggrArrayAgg(new VarRef(xy)), "list")));
    // ARRAY_AGG over the path edge is refused as a grouping key.
    assertFailsWith("UNSUPPORTED_GROUP_BY_ON_ARRAY_AGG",
        () -> QueryCompUtil.getPathAggregationsUnderGroupBy(selectGroupBy(List.of(), byArrayAgg, null, null)));
  }

  @Test
  void subqueryOutsideAggregationsIsRejectedAfterGroupBy() {
    GroupBy byA = new GroupBy(List.of(named(new VarRef(a), "a")));
    OrderBy orderByExists = new OrderBy(List.of(new OrderByElem(exists, true)));
    // SELECT and ORDER BY both hold the subquery here, yet the ORDER BY error is the one reported,
    // so ORDER BY is checked first.
    assertFailsWith("UNSUPPORTED_SUBQUERY_IN_ORDER_BY_AFTER_GROUP_BY",
        () -> QueryCompUtil.checkSubqueryAfterGroupBy(selectGroupBy(List.of(named(exists, "s")), byA, null,
            orderByExists)));
    assertFailsWith("UNSUPPORTED_SUBQUERY_IN_SELECT_AFTER_GROUP_BY",
        () -> QueryCompUtil.checkSubqueryAfterGroupBy(selectGroupBy(List.of(named(exists, "s")), byA, null, null)));

    // A subquery inside COUNT is accepted after grouping.
    QueryCompUtil.checkSubqueryAfterGroupBy(selectGroupBy(List.of(named(new AggrCount(exists), "n")), byA, null,
        null));
    // With an empty GROUP BY list, subqueries in both SELECT and ORDER BY are accepted.
    QueryCompUtil.checkSubqueryAfterGroupBy(selectGroupBy(List.of(named(exists, "s")), new GroupBy(List.of()), null,
        orderByExists));
  }

  @Test
  void subqueryMustMatchTheBoundGraph() {
    GraphQuery subquery = new GraphQuery(null, "other", new GraphPattern(List.of(a), List.of(), List.of()), null,
        null, null, null, null);
    GraphQuery outer = new GraphQuery(null, "g",
        new GraphPattern(List.of(a), List.of(), List.of(new Exists(subquery))), null, null, null, null, null);
    // The EXISTS subquery names graph other while the check is made against g.
    assertFailsWith("INVALID_SUBQUERY_GRAPH", () -> QueryCompUtil.checkSameGraphNames(outer, "g"));

    GraphQuery sameGraph = new GraphQuery(null, "g", new GraphPattern(List.of(a), List.of(), List.of(exists)), null,
        null, null, null, null);
    // A subquery with no graph name passes against g, and so does a query with no subquery and no
    // graph name.
    QueryCompUtil.checkSameGraphNames(sameGraph, "g");
    QueryCompUtil.checkSameGraphNames(query(List.of(a), List.of()), "g");
  }

  @Test
  void subqueryInHavingNeedsGroupingByVerticesOrEdges() {
    GroupBy byDegree = new GroupBy(List.of(named(call("OUT_DEGREE", a), "d")));
    // Grouping by OUT_DEGREE(a) rather than by a vertex makes EXISTS in HAVING unsupported.
    assertFailsWith("UNSUPPORTED_SUBQUERY_IN_HAVING_CLAUSE",
        () -> QueryCompUtil.checkValidCorrelatedSubqueryInHaving(selectGroupBy(List.of(), byDegree, exists, null)));

    GroupBy byVertex = new GroupBy(List.of(named(new VarRef(a), "a")));
    QueryCompUtil.checkValidCorrelatedSubqueryInHaving(selectGroupBy(List.of(), byVertex, exists, null));
    // Inside COUNT the subquery is allowed even with the degree key.
    QueryCompUtil.checkValidCorrelatedSubqueryInHaving(selectGroupBy(List.of(), byDegree, new AggrCount(exists),
        null));
  }

  @Test
  void outerAsNamesMustNotBeSubqueryPatternVariables() {
    Set<QueryVariable> subqueryVariables = Set.of(x, xy);
    // The alias x collides with the subquery's pattern vertex x.
    assertFailsWith("UNSUPPORTED_SUBQUERY_WITH_AS_KEYWORD",
        () -> QueryCompUtil.checkUnsupportedNamesForPatternVariables(Set.of(named(new VarRef(a), "x")),
            subqueryVariables));
    // The same alias passes when the ExpAsVar's third constructor argument is true.
    QueryCompUtil.checkUnsupportedNamesForPatternVariables(Set.of(new ExpAsVar(new VarRef(a), "x", true)),
        subqueryVariables);
  }

  @Test
  void countsBindVariablesAndFindsSubqueries() {
    GraphQuery query = new GraphQuery(null, null,
        new GraphPattern(List.of(a), List.of(), List.of(new Equal(call("ID", a), new BindVariable()))), null, null,
        null, new BindVariable(), null);
    // One bind variable in WHERE and one as LIMIT give a count of 2.
    assertEquals(2, QueryCompUtil.getBindVariableCount(query));

    ScalarSubquery scalarSubquery = new ScalarSubquery(exists.getQuery());
    assertTrue(QueryCompUtil.containsSubquery(new AggrCount(scalarSubquery)));
    assertFalse(QueryCompUtil.containsSubquery(labelEquals(a, "Person")));
    // COUNT hides the subquery from this check, but ARRAY_AGG does not.
    assertFalse(QueryCompUtil.containsSubqueryOutsideAggregates(new AggrCount(scalarSubquery)));
    assertTrue(QueryCompUtil.containsSubqueryOutsideAggregates(new AggrArrayAgg(scalarSubquery)));
  }

  @Test
  void findsPatternVariablesAndExpandsNamedExpressions() {
    GraphQuery query = query(List.of(a, b), List.of(e, p));
    assertEquals(Set.of(a, b), QueryCompUtil.getPatternVertices(query));
    // The path p is not listed as a pattern edge, so only e appears; the path's inner variables
    // come from getPathVariables instead.
    assertEquals(Set.of(e), QueryCompUtil.getPatternEdges(query));
    assertEquals(Set.of(x, y, xy), QueryCompUtil.getPathVariables(query));

    ExpAsVar aliasOfA = named(new VarRef(a), "w");
    ExpAsVar degree = named(call("OUT_DEGREE", b), "d");
    ExpAsVar aliasOfDegree = named(new VarRef(degree), "d2");
    // Aliases are followed through: d2 names d, which is OUT_DEGREE(b), so b is reached, and w
    // gives a.
    assertEquals(Set.of(a, b), QueryCompUtil.expandExpAsVars(Set.of(aliasOfA, aliasOfDegree)));
    // Only an alias of a plain variable reference is replaced, so degree, a function call, stays
    // as the ExpAsVar itself.
    assertEquals(Set.of(a, degree), QueryCompUtil.extractSimplePatternVariableFromExpAsVars(Set.of(aliasOfA, degree)));
    // An ExpAsVar over a function call is its own pattern variable.
    assertSame(degree, QueryCompUtil.getPatternVariable(degree));
  }
}
