/*
 * Drives PlanGenerator over a small InMemoryStatisticsStore and checks the shapes and estimates of
 * the plans it produces. The static helpers store, query, plan, operators and child are also
 * imported by QueryPlanTest and QueryCompUtilTest, so changing them affects those tests too. Most
 * assertions go through operators, which lists the left spine from the root down, so an expected
 * list names the top operator first and the start operator last. Store flags such as distributed
 * and label histograms are changed on a fresh store per case, which lets the tests compare
 * operator choices and estimates.
 */
package oracle.pgx.runtime;

import static oracle.pgx.common.types.OperationType.CommonNeighborMatch;
import static oracle.pgx.common.types.OperationType.ConstantVertexMatch;
import static oracle.pgx.common.types.OperationType.EdgeMatch;
import static oracle.pgx.common.types.OperationType.GroupBy;
import static oracle.pgx.common.types.OperationType.NeighborMatch;
import static oracle.pgx.common.types.OperationType.OrderByLimitOffset;
import static oracle.pgx.common.types.OperationType.RootVertexMatch;
import static oracle.pgx.common.types.OperationType.Subquery;
import static oracle.pgx.common.types.OperationType.SubqueryRootVertexMatch;
import static oracle.pgx.config.PatternMatchingSemantic.HOMOMORPHISM;
import static oracle.pgx.config.PatternMatchingSemantic.ISOMORPHISM;
import static oracle.pgx.runtime.QueryCompUtilTest.call;
import static oracle.pgx.runtime.QueryCompUtilTest.labelEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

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
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrCount;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrSum;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstInteger;
import oracle.pgql.lang.ir.QueryExpression.Function.Exists;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Equal;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgx.common.types.OperationType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.engine.InMemoryStatisticsStore;
import oracle.pgx.runtime.queryplan.QueryPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.CartesianProductPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.LeafPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.NeighborMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.NonLeafPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.OrderByPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.ReachabilityPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.RootVertexMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlanException;

class PlanGeneratorTest {

  /**
   * JUnit creates a new instance for each test, so these variables are fresh in every test, and
   * triangle is built from them when the fields are initialised.
   */
  final QueryVertex a = new QueryVertex("a");
  final QueryVertex b = new QueryVertex("b");
  final QueryVertex c = new QueryVertex("c");
  /**
   * ab and bc chain a to b to c, and ac closes the triangle from a straight to c.
   */
  final QueryEdge ab = new QueryEdge(a, b, "ab");
  final QueryEdge bc = new QueryEdge(b, c, "bc");
  final QueryEdge ac = new QueryEdge(a, c, "ac");
  /**
   * x, y and xy form the inner step of the path and subquery patterns below.
   */
  final QueryVertex x = new QueryVertex("x");
  final QueryVertex y = new QueryVertex("y");
  final QueryEdge xy = new QueryEdge(x, y, "xy");
  final GraphQuery triangle = query(List.of(a, b, c), List.of(ab, bc, ac));

  /**
   * People 1 to 4 who know each other; 1 and 2 work at company 10.
   */
  static InMemoryStatisticsStore store() {
    // Five vertices and six edges: four knows edges, of which 1 to 2, 2 to 3 and 1 to 3 match
    // triangle with a=1, b=2, c=3, and two worksAt edges into the only Company vertex.
    return new InMemoryStatisticsStore().addVertex(1, "Person").addVertex(2, "Person").addVertex(3, "Person")
        .addVertex(4, "Person").addVertex(10, "Company").addEdge(1, 2, "knows").addEdge(2, 3, "knows")
        .addEdge(1, 3, "knows").addEdge(3, 4, "knows").addEdge(1, 10, "worksAt").addEdge(2, 10, "worksAt");
  }

  static GraphQuery query(List<QueryVertex> vertices, List<VertexPairConnection> connections,
      QueryExpression... constraints) {
    // Only the pattern is set, and projection, graph name and every solution modifier stay null;
    // with no constraints the varargs become an empty list.
    return new GraphQuery(null, null, new GraphPattern(vertices, connections, List.of(constraints)), null, null, null,
        null, null);
  }

  static QueryPlan plan(InMemoryStatisticsStore store, GraphQuery query) throws QueryPlanException {
    // Defaults to homomorphism, the semantic under which the disconnected pattern below still gets
    // a plan.
    return plan(store, query, HOMOMORPHISM);
  }

  static QueryPlan plan(InMemoryStatisticsStore store, GraphQuery query, PatternMatchingSemantic semantic)
      throws QueryPlanException {
    // Each call builds a fresh generator and passes an empty context subclass, the same one
    // PlanExample uses.
    return new PlanGenerator(store).generatePlan(query, semantic, new BaseTaskContext() {});
  }

  /**
   * The operators from the root down the left children.
   */
  static List<OperationType> operators(QueryPlan plan) {
    List<OperationType> operators = new ArrayList<>();
    // Only getLeftChild is followed, and the loop stops after the first node that is not a
    // NonLeafPlan, so no other child is ever listed.
    for (QueryPlan node = plan; node != null; node = node instanceof NonLeafPlan ? ((NonLeafPlan) node).getLeftChild()
        : null) {
      operators.add(node.getOperatorType());
    }
    return operators;
  }

  static QueryPlan child(QueryPlan plan) {
    // Casts without checking, so calling this on a leaf plan throws ClassCastException.
    return ((NonLeafPlan) plan).getLeftChild();
  }

  // connected patterns

  @Test
  void triangleIsClosedByCommonNeighborMatchOnSharedMemoryOnly() throws Exception {
    // Read from the bottom up: start at a, expand to b, and close with CommonNeighborMatch. The
    // distributed store differs only by its flag, yet it gets two neighbor matches with an
    // EdgeMatch on top.
    assertEquals(List.of(CommonNeighborMatch, NeighborMatch, RootVertexMatch), operators(plan(store(), triangle)));

    InMemoryStatisticsStore distributed = store();
    distributed.setDistributed(true);
    assertEquals(List.of(EdgeMatch, NeighborMatch, NeighborMatch, RootVertexMatch),
        operators(plan(distributed, triangle)));
  }

  @Test
  void idConstraintStartsAConstantVertexMatchAndFiltersSitAtTheLowestOperatorBindingThem() throws Exception {
    // OUT_DEGREE(b) mentions only b, while a = c needs both a and c, so the two filters must land
    // on different operators.
    Equal filterOnB = new Equal(call("OUT_DEGREE", b), new ConstInteger(2));
    Equal filterOnAAndC = new Equal(new VarRef(a), new VarRef(c));
    QueryPlan plan = plan(store(), query(List.of(a, b, c), List.of(ab, bc),
        new Equal(call("ID", a), new ConstInteger(1)), filterOnB, filterOnAAndC));

    // The ID constraint turns the start into a ConstantVertexMatch on a, and b and then c are
    // reached by following ab and bc.
    assertEquals(List.of(NeighborMatch, NeighborMatch, ConstantVertexMatch), operators(plan));
    // The top operator binds c, the first point where a and c are both bound, so the
    // cross-variable filter sits there.
    assertEquals(Set.of(filterOnAAndC), ((NeighborMatchPlan) plan).getVertexFilters());
    assertEquals(Set.of(filterOnB), ((NeighborMatchPlan) child(plan)).getVertexFilters());
    // The ID equality is taken up by the constant match and is not kept as a filter.
    assertTrue(((LeafPlan) child(child(plan))).getVertexFilters().isEmpty());
  }

  @Test
  void startsFromTheLabelWithFewerVertices() throws Exception {
    // In store() the Company label has 1 vertex against 4 for Person, so b is chosen as the start
    // vertex.
    QueryPlan plan = plan(store(), query(List.of(a, b), List.of(ab), labelEquals(a, "Person"),
        labelEquals(b, "Company")));
    RootVertexMatchPlan start = (RootVertexMatchPlan) child(plan);
    assertSame(b, start.getQueryVertex());
    // The label constant is read back from the start operator.
    assertEquals("Company", start.getLabel().val.getValue());
  }

  @Test
  void labelOfTheStartVertexIsItsLabelAndNotAlsoAFilter() throws Exception {
    QueryPlan plan = plan(store(), query(List.of(a), List.of(), labelEquals(a, "Person")));
    // 4 is the number of Person vertices in store(), out of 5 vertices in total.
    assertEquals(4, plan.getCardinality());
    // The label equality is used up in choosing the start vertices, so no per-vertex filter
    // remains.
    assertTrue(((LeafPlan) plan).getVertexFilters().isEmpty());
  }

  @Test
  void withoutLabelHistogramsEdgeMatchHalvesAndCommonNeighborMatchThirds() throws Exception {
    InMemoryStatisticsStore noHistograms = store();
    // With the flag off, the estimates asserted below are fixed fractions of the child's estimate.
    noHistograms.setLabelHistogramAvailable(false);
    QueryPlan commonNeighborMatch = plan(noHistograms, triangle);
    // On shared memory the triangle is closed by CommonNeighborMatch, which is estimated at a
    // third of its child's rows.
    assertEquals(child(commonNeighborMatch).getCardinality() / 3, commonNeighborMatch.getCardinality());

    // Turning on distributed for the same store swaps the closing operator for EdgeMatch, which is
    // estimated at half its child's rows.
    noHistograms.setDistributed(true);
    QueryPlan edgeMatch = plan(noHistograms, triangle);
    assertEquals(child(edgeMatch).getCardinality() / 2, edgeMatch.getCardinality());
  }

  @Test
  void withoutLabelHistogramsNeighborMatchTakesTheDegreeOverTheEdgeLabel() throws Exception {
    InMemoryStatisticsStore noHistograms = store();
    noHistograms.setLabelHistogramAvailable(false);
    // a has no label constraint, so every vertex is a start candidate and only the edge label
    // narrows the estimate.
    QueryPlan plan = plan(noHistograms, query(List.of(a, b), List.of(ab), labelEquals(ab, "worksAt")));
    // 5 start vertices times 2 worksAt edges over 5 vertices
    assertEquals(NeighborMatch, plan.getOperatorType());
    assertEquals(2, plan.getCardinality(), 1e-9);
  }

  // disconnected patterns

  @Test
  void disconnectedPatternIsACartesianProductUnderHomomorphismOnly() throws Exception {
    // a = b can be checked only once both sides of the product are bound, so it is kept as a cross
    // filter.
    Equal crossFilter = new Equal(new VarRef(a), new VarRef(b));
    GraphQuery disconnected = query(List.of(a, b), List.of(), crossFilter);
    CartesianProductPlan product = (CartesianProductPlan) plan(store(), disconnected);
    assertEquals(Set.of(crossFilter), product.getCrossFilters());
    // No connection narrows the estimate: 5 vertices for a times 5 for b gives 25, and the cross
    // filter does not lower it.
    assertEquals(25, product.getCardinality());

    // Under isomorphism the disconnected pattern gets no plan, and the error message has the
    // query's text filled in as its argument.
    QueryPlanException e = assertThrows(QueryPlanException.class, () -> plan(store(), disconnected, ISOMORPHISM));
    assertEquals(ErrorMessages.getMessage("UNABLE_TO_GENERATE_QUERY_PLAN", disconnected), e.getMessage());
  }

  // paths

  @Test
  void pathsArePlannedAsReachabilityOrTopKShortestWithTheirAggregations() throws Exception {
    // A REACHES path whose last argument is 0 prints as plain Reachability.
    QueryPath reaches = new QueryPath(a, b, "p", List.of(x, y), List.of(xy), PathFindingGoal.REACHES, 0);
    assertEquals("Reachability", plan(store(), query(List.of(a, b), List.of(reaches))).toString());

    // SHORTEST with 3 asks for the top three paths, and the plan's text shows that count.
    QueryPath shortest = new QueryPath(a, b, "p", List.of(x, y), List.of(xy), PathFindingGoal.SHORTEST, 3);
    GraphQuery query = new GraphQuery(
        new Projection(false, List.of(new ExpAsVar(new AggrSum(new VarRef(xy)), "total", false))), null,
        new GraphPattern(List.of(a, b), List.of(shortest), List.of()), null, null, null, null, null);
    ReachabilityPlan plan = (ReachabilityPlan) plan(store(), query);
    assertEquals("Top 3 shortest paths", plan.toString());
    // SUM over the path's inner edge becomes a path aggregation of the plan, named by its
    // expression text rather than by its alias total.
    assertEquals("SUM(xy)", plan.getPathAggregations().get(0).getName());
  }

  @Test
  void pathFilterIsInstalledWhenThePathEndsAtAMatchedVertex() throws Exception {
    // The source and destination are both a, so the path ends at a vertex the pattern already
    // matches.
    QueryPath cycle = new QueryPath(a, a, "cycle", List.of(x, y), List.of(xy), PathFindingGoal.SHORTEST, 2);
    Equal pathFilter = new Equal(new AggrSum(new VarRef(xy)), new ConstInteger(5));
    ReachabilityPlan plan = (ReachabilityPlan) plan(store(), query(List.of(a), List.of(cycle), pathFilter));
    // The WHERE equality on SUM(xy) is attached to the path operator as one of its path filters.
    assertEquals(Set.of(pathFilter), plan.getPathFilters());
  }

  // solution modifiers

  GraphQuery modifiedQuery(Projection projection, GroupBy groupBy, QueryExpression having, OrderBy orderBy,
      QueryExpression limit, QueryExpression offset) {
    // The pattern is fixed at a -ab-> b, and each test varies only the clauses after MATCH.
    return new GraphQuery(projection, null, new GraphPattern(List.of(a, b), List.of(ab), List.of()), groupBy, having,
        orderBy, limit, offset);
  }

  @Test
  void groupByKeepsTheRowsForAVertexKeyElseGuesses42AndIsImplicitOnSharedMemoryOnly() throws Exception {
    QueryPlan byVertex = plan(store(),
        modifiedQuery(null, new GroupBy(List.of(new ExpAsVar(new VarRef(a), "a", false))), null, null, null, null));
    assertEquals(GroupBy, byVertex.getOperatorType());
    // Grouping by a vertex keeps the child's estimate unchanged.
    assertEquals(child(byVertex).getCardinality(), byVertex.getCardinality());
    QueryPlan byDegree = plan(store(), modifiedQuery(null,
        new GroupBy(List.of(new ExpAsVar(call("OUT_DEGREE", a), "d", false))), null, null, null, null));
    // A key that is not a plain vertex gets the fixed estimate 42, however many rows the child
    // has.
    assertEquals(42, byDegree.getCardinality());

    // An empty GROUP BY list with COUNT in SELECT forms the implicit group over the whole result.
    GraphQuery implicit = modifiedQuery(
        new Projection(false, List.of(new ExpAsVar(new AggrCount(new VarRef(a)), "n", false))),
        new GroupBy(List.of()), null, null, null, null);
    assertEquals(GroupBy, plan(store(), implicit).getOperatorType());
    InMemoryStatisticsStore distributed = store();
    distributed.setDistributed(true);
    // On the distributed store no separate GroupBy node is added on top, and the match operator
    // stays the root.
    assertEquals(NeighborMatch, plan(distributed, implicit).getOperatorType());
  }

  @Test
  void havingCostsItsChildPlusItsRows() throws Exception {
    QueryPlan having = plan(store(), modifiedQuery(null, null,
        new Equal(new AggrCount(new VarRef(a)), new ConstInteger(1)), null, null, null));
    // HAVING adds one unit of cost per output row on top of its child's cost.
    assertEquals(child(having).getCost() + having.getCardinality(), having.getCost());
  }

  @Test
  void limitAndOffsetEstimates() throws Exception {
    QueryPlan matches = plan(store(), modifiedQuery(null, null, null, null, null, null));
    QueryPlan offsetOnly = plan(store(), modifiedQuery(null, null, null, null, null, new ConstInteger(1)));
    // OFFSET 1 without LIMIT takes one row off the match estimate.
    assertEquals(matches.getCardinality() - 1, offsetOnly.getCardinality());

    OrderBy orderBy = new OrderBy(List.of(new OrderByElem(new VarRef(a), true)));
    QueryPlan orderByLimit = plan(store(),
        modifiedQuery(null, null, null, orderBy, new ConstInteger(2), new ConstInteger(1)));
    // ORDER BY, LIMIT and OFFSET fold into one OrderByLimitOffset node, and LIMIT 2 caps its
    // estimate at 2.
    assertEquals(OrderByLimitOffset, orderByLimit.getOperatorType());
    assertEquals(2, orderByLimit.getCardinality());
  }

  @Test
  void distinctSortsByEveryProjectedElement() throws Exception {
    ExpAsVar selectA = new ExpAsVar(new VarRef(a), "a", false);
    ExpAsVar selectB = new ExpAsVar(new VarRef(b), "b", false);
    // The ORDER BY refers to the SELECT item itself, and false sorts it descending.
    OrderBy orderBy = new OrderBy(List.of(new OrderByElem(new VarRef(selectA), false)));
    OrderByPlan plan = (OrderByPlan) plan(store(),
        modifiedQuery(new Projection(true, List.of(selectA, selectB)), null, null, orderBy, null, null));
    assertTrue(plan.isDistinct());
    // Under DISTINCT, b is appended ascending after the explicit key a DESC, so every projected
    // item becomes a sort key.
    assertEquals("[a DESC, b ASC]", plan.getOrderByElems().toString());
  }

  // correlated subqueries

  @Test
  void correlatedSubqueryStartsFromTheOuterBoundVertex() throws Exception {
    PlanGenerator generator = new PlanGenerator(store());
    GraphQuery subquery = query(List.of(a, b), List.of(ab));
    // With a already bound by the outer query, the plan starts at a Subquery leaf and then expands
    // to b.
    assertEquals(List.of(NeighborMatch, Subquery),
        operators(generator.generatePlan(subquery, HOMOMORPHISM, Set.of(a), true, new BaseTaskContext() {})));
    // With nothing bound from outside, the start becomes a SubqueryRootVertexMatch instead.
    assertEquals(List.of(NeighborMatch, SubqueryRootVertexMatch),
        operators(generator.generatePlan(subquery, HOMOMORPHISM, Set.of(), true, new BaseTaskContext() {})));
  }

  @Test
  void existsFilterLandsOnTheVertexItCorrelatesWith() throws Exception {
    // The EXISTS pattern shares a with the outer query, so a is the vertex it correlates with.
    Exists exists = new Exists(query(List.of(a, x), List.of(new QueryEdge(a, x, "ax"))));
    QueryPlan plan = plan(store(), query(List.of(a, b), List.of(ab), exists));
    LeafPlan start = (LeafPlan) child(plan);
    assertSame(a, start.getQueryVertex());
    // The plan starts at a, so the EXISTS filter is evaluated on the start operator, the first one
    // that binds a.
    assertEquals(Set.of(exists), start.getVertexFilters());
  }

  // cancellation

  @Test
  void cancelledPlanningThrows() {
    BaseTaskContext cancelled = new BaseTaskContext() {
      @Override
      public boolean isCancelled() {
        // Cancellation is reported from the first check on, so generatePlan fails before it
        // returns any plan.
        return true;
      }
    };
    QueryPlanException e = assertThrows(QueryPlanException.class,
        () -> new PlanGenerator(store()).generatePlan(triangle, HOMOMORPHISM, cancelled));
    // This message takes no arguments.
    assertEquals(ErrorMessages.getMessage("INTERRUPTED_DURING_PLAN_GENERATION"), e.getMessage());
  }
}
