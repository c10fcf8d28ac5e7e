/*
 * Stand-in: part of the query IR of the query-language library that this project imports, which can't be had
 * here. Written from this project's calls; callers build the IR by hand.
 */
package oracle.pgql.lang.ir;

import java.util.HashSet;
import java.util.Set;

import oracle.pgql.lang.ir.QueryExpression.Aggregation;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrArrayAgg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrAvg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrCount;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrMax;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrMin;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrSum;
import oracle.pgql.lang.ir.QueryExpression.Function.Exists;
import oracle.pgql.lang.ir.QueryExpression.ScalarSubquery;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

public final class PgqlUtils {

  private PgqlUtils() {
  }

  /**
   * Returns a new set of the variables that the expression refers to; for a subquery also the vertices and
   * connections of its pattern.
   */
  public static Set<QueryVariable> getVariables(QueryExpression exp) {
    Set<QueryVariable> variables = new HashSet<>();
    exp.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(VarRef varRef) {
        variables.add(varRef.getVariable());
      }

      @Override
      public void visit(Exists exists) {
        addPatternVariables(exists.getQuery());
        super.visit(exists);
      }

      @Override
      public void visit(ScalarSubquery scalarSubquery) {
        addPatternVariables(scalarSubquery.getQuery());
        super.visit(scalarSubquery);
      }

      private void addPatternVariables(GraphQuery query) {
        variables.addAll(query.getGraphPattern().getVertices());
        variables.addAll(query.getGraphPattern().getConnections());
      }
    });
    return variables;
  }

  /**
   * Returns a new set of the aggregations in the expression, without those inside an aggregation's argument or
   * inside a subquery.
   */
  public static Set<Aggregation> getAggregations(QueryExpression exp) {
    Set<Aggregation> aggregations = new HashSet<>();
    exp.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(AggrCount aggrCount) {
        aggregations.add(aggrCount);
      }

      @Override
      public void visit(AggrMin aggrMin) {
        aggregations.add(aggrMin);
      }

      @Override
      public void visit(AggrMax aggrMax) {
        aggregations.add(aggrMax);
      }

      @Override
      public void visit(AggrSum aggrSum) {
        aggregations.add(aggrSum);
      }

      @Override
      public void visit(AggrAvg aggrAvg) {
        aggregations.add(aggrAvg);
      }

      @Override
      public void visit(AggrArrayAgg aggrArrayAgg) {
        aggregations.add(aggrArrayAgg);
      }

      @Override
      public void visit(Exists exists) {
      }

      @Override
      public void visit(ScalarSubquery scalarSubquery) {
      }
    });
    return aggregations;
  }

  /**
   * Prints e.g. {@code (a) -[e]-> (b)} for an edge and {@code (a) -/p/-> (b)} for a path.
   */
  public static String printConnectionWithSrcAndDst(VertexPairConnection connection) {
    return "(" + connection.getSrc() + ") -" + printName(connection) + "-> (" + connection.getDst() + ")";
  }

  /**
   * Prints the connection from its destination, e.g. {@code (b) <-[e]- (a)}.
   */
  public static String printReverseConnectionWithSrcAndDst(VertexPairConnection connection) {
    return "(" + connection.getDst() + ") <-" + printName(connection) + "- (" + connection.getSrc() + ")";
  }

  private static String printName(VertexPairConnection connection) {
    return connection.getVariableType() == QueryVariable.VariableType.PATH ? "/" + connection + "/"
        : "[" + connection + "]";
  }
}
