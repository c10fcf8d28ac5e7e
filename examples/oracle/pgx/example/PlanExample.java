/*
 * Builds a statistics store of six people and two companies, assembles the PGQL query in the
 * comment below as an IR GraphQuery, and asks PlanGenerator for a plan under homomorphism. The
 * store is filled before the generator is built on it, because the plan's estimates come from its
 * contents. Only planning happens here: the plan tree is printed with its estimated cardinality
 * and cost, and the query is never run against the graph.
 */
package oracle.pgx.example;

import java.util.List;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.Projection;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstInteger;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Equal;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.engine.InMemoryStatisticsStore;
import oracle.pgx.runtime.BaseTaskContext;
import oracle.pgx.runtime.PlanGenerator;
import oracle.pgx.runtime.queryplan.QueryPlan;

/**
 * Plans a query over the statistics of a small graph of people who know each other and work at companies, and
 * prints the plan.
 */
public class PlanExample {

  public static void main(String[] args) throws Exception {
    InMemoryStatisticsStore store = new InMemoryStatisticsStore();
    // Vertex ids 1 to 6 are people and the companies use 10 and 11, so the id ranges never
    // overlap.
    for (long person = 1; person <= 6; person++) {
      store.addVertex(person, "Person");
    }
    store.addVertex(10, "Company").addVertex(11, "Company");
    // Two knows triangles, 1-2-3 and 4-5-6, are joined by the single edge 1 to 4, which gives
    // seven knows edges in all.
    store.addEdge(1, 2, "knows").addEdge(2, 3, "knows").addEdge(3, 1, "knows").addEdge(4, 5, "knows")
        .addEdge(5, 6, "knows").addEdge(6, 4, "knows").addEdge(1, 4, "knows");
    // Only 1 and 2 work at company 10, so the knows edges that end at one of them are 3 to 1 and 1
    // to 2.
    store.addEdge(1, 10, "worksAt").addEdge(2, 10, "worksAt").addEdge(3, 11, "worksAt").addEdge(4, 11, "worksAt");

    // SELECT a, b MATCH (a) -[k]-> (b) -[w]-> (c)
    // WHERE LABEL(k) = 'knows' AND LABEL(w) = 'worksAt' AND ID(c) = 10 AND OUT_DEGREE(a) = 2
    // ORDER BY a LIMIT 3
    QueryVertex a = new QueryVertex("a");
    QueryVertex b = new QueryVertex("b");
    QueryVertex c = new QueryVertex("c");
    // Both edges point forward, so b is the shared vertex and the pattern is a chain a to b to c.
    QueryEdge k = new QueryEdge(a, b, "k");
    QueryEdge w = new QueryEdge(b, c, "w");
    // The list stands for the AND in the WHERE clause above, and ID(c) = 10 pins c to a single
    // known vertex.
    List<QueryExpression> constraints = List.of(
        new Equal(call("LABEL", k), new ConstString("knows")),
        new Equal(call("LABEL", w), new ConstString("worksAt")),
        new Equal(call("ID", c), new ConstInteger(10)),
        new Equal(call("OUT_DEGREE", a), new ConstInteger(2)));
    Projection projection = new Projection(false,
        List.of(new ExpAsVar(new VarRef(a), "a", false), new ExpAsVar(new VarRef(b), "b", false)));
    // true sorts ascending; the tests print false as DESC.
    OrderBy orderBy = new OrderBy(List.of(new OrderByElem(new VarRef(a), true)));
    // The arguments are projection, graph name, pattern, GROUP BY, HAVING, ORDER BY, LIMIT and
    // OFFSET, so each null leaves that clause out.
    GraphQuery query = new GraphQuery(projection, null, new GraphPattern(List.of(a, b, c), List.of(k, w), constraints),
        null, null, orderBy, new ConstInteger(3), null);

    // The empty anonymous context overrides nothing; a context whose isCancelled returns true
    // makes generatePlan throw QueryPlanException.
    QueryPlan plan = new PlanGenerator(store).generatePlan(query, PatternMatchingSemantic.HOMOMORPHISM,
        new BaseTaskContext() {});

    StringBuilder sb = new StringBuilder("Plan for: " + query);
    // print starts every operator line with a newline and indents each child by two more spaces,
    // so the plan lines follow the query text.
    plan.print(sb, "");
    System.out.println(sb);
    System.out.println("cardinality: " + plan.getCardinality() + ", cost: " + plan.getCost());
  }

  /**
   * The function name is passed as written, with the variable reference as its only argument.
   */
  private static FunctionCall call(String function, QueryVariable variable) {
    return new FunctionCall(function, List.of(new VarRef(variable)));
  }
}
