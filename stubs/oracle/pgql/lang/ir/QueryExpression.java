/*
 * Stand-in: part of the query IR of the query-language library that this project imports, which can't be had
 * here. Written from this project's calls; callers build the IR by hand.
 */
package oracle.pgql.lang.ir;

import java.util.List;
import java.util.stream.Collectors;

import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * An expression of a query. Expressions compare by identity; the hash code comes from the text, so that hashed
 * collections iterate in the same order from run to run.
 */
public abstract class QueryExpression {

  /**
   * Only the expression types that this project builds are listed; the library's enum has many
   * more, such as arithmetic operators, AND, NOT and the other comparisons.
   */
  public enum ExpressionType {
    VARREF,
    STRING,
    INTEGER,
    BIND_VARIABLE,
    OR,
    EQUAL,
    FUNCTION_CALL,
    EXISTS,
    SCALAR_SUBQUERY,
    AGGR_COUNT,
    AGGR_MIN,
    AGGR_MAX,
    AGGR_SUM,
    AGGR_AVG,
    AGGR_ARRAY_AGG
  }

  public abstract ExpressionType getExpType();

  public abstract void accept(AbstractQueryExpressionVisitor visitor);

  /**
   * The library's expression classes define equals and hashCode from their contents, but this stub
   * keeps identity equality and hashes only the printed text, so two separate expressions that
   * print alike share a hash code and both stay in a hash set.
   */
  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  public static class VarRef extends QueryExpression {

    private final QueryVariable variable;

    public VarRef(QueryVariable variable) {
      this.variable = variable;
    }

    public QueryVariable getVariable() {
      return variable;
    }

    @Override
    public ExpressionType getExpType() {
      return ExpressionType.VARREF;
    }

    @Override
    public void accept(AbstractQueryExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public String toString() {
      return variable.getName();
    }
  }

  public abstract static class Constant extends QueryExpression {

    public abstract Object getValue();

    @Override
    public String toString() {
      return getValue().toString();
    }

    public static class ConstString extends Constant {

      private final String value;

      public ConstString(String value) {
        this.value = value;
      }

      @Override
      public String getValue() {
        return value;
      }

      @Override
      public ExpressionType getExpType() {
        return ExpressionType.STRING;
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }

      @Override
      public String toString() {
        return "'" + value + "'";
      }
    }

    public static class ConstInteger extends Constant {

      private final long value;

      public ConstInteger(long value) {
        this.value = value;
      }

      @Override
      public Long getValue() {
        return value;
      }

      @Override
      public ExpressionType getExpType() {
        return ExpressionType.INTEGER;
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }
  }

  /**
   * A bind variable, written ?, whose value is given only when the query runs.
   */
  public static class BindVariable extends QueryExpression {

    @Override
    public ExpressionType getExpType() {
      return ExpressionType.BIND_VARIABLE;
    }

    @Override
    public void accept(AbstractQueryExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public String toString() {
      return "?";
    }
  }

  public abstract static class UnaryExpression extends QueryExpression {

    private final QueryExpression exp;

    protected UnaryExpression(QueryExpression exp) {
      this.exp = exp;
    }

    public QueryExpression getExp() {
      return exp;
    }
  }

  public abstract static class BinaryExpression extends QueryExpression {

    private final QueryExpression exp1;
    private final QueryExpression exp2;
    private final String operator;

    protected BinaryExpression(QueryExpression exp1, QueryExpression exp2, String operator) {
      this.exp1 = exp1;
      this.exp2 = exp2;
      this.operator = operator;
    }

    public QueryExpression getExp1() {
      return exp1;
    }

    public QueryExpression getExp2() {
      return exp2;
    }

    @Override
    public String toString() {
      return "(" + exp1 + " " + operator + " " + exp2 + ")";
    }
  }

  public abstract static class LogicalExpression extends BinaryExpression {

    protected LogicalExpression(QueryExpression exp1, QueryExpression exp2, String operator) {
      super(exp1, exp2, operator);
    }

    public static class Or extends LogicalExpression {

      public Or(QueryExpression exp1, QueryExpression exp2) {
        super(exp1, exp2, "OR");
      }

      @Override
      public ExpressionType getExpType() {
        return ExpressionType.OR;
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }
  }

  public abstract static class RelationalExpression extends BinaryExpression {

    protected RelationalExpression(QueryExpression exp1, QueryExpression exp2, String operator) {
      super(exp1, exp2, operator);
    }

    public static class Equal extends RelationalExpression {

      public Equal(QueryExpression exp1, QueryExpression exp2) {
        super(exp1, exp2, "=");
      }

      @Override
      public ExpressionType getExpType() {
        return ExpressionType.EQUAL;
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }
  }

  /**
   * A call of a built-in function by name, e.g. LABEL(v).
   */
  public static class FunctionCall extends QueryExpression {

    private final String functionName;
    private final List<QueryExpression> args;

    public FunctionCall(String functionName, List<QueryExpression> args) {
      this.functionName = functionName;
      this.args = args;
    }

    /**
     * Returns null: built-in functions have no package.
     */
    public String getPackageName() {
      return null;
    }

    public String getFunctionName() {
      return functionName;
    }

    public List<QueryExpression> getArgs() {
      return args;
    }

    @Override
    public ExpressionType getExpType() {
      return ExpressionType.FUNCTION_CALL;
    }

    @Override
    public void accept(AbstractQueryExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public String toString() {
      return functionName + "(" + args.stream().map(Object::toString).collect(Collectors.joining(", ")) + ")";
    }
  }

  /**
   * An aggregation over the solutions of a group, or over the elements of a path.
   */
  public abstract static class Aggregation extends UnaryExpression {

    protected Aggregation(QueryExpression exp) {
      super(exp);
    }

    @Override
    public String toString() {
      return getExpType().name().substring("AGGR_".length()) + "(" + getExp() + ")";
    }

    public static class AggrCount extends Aggregation {

      public AggrCount(QueryExpression exp) {
        super(exp);
      }

      @Override
      public ExpressionType getExpType() {
        return ExpressionType.AGGR_COUNT;
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }

    public static class AggrMin extends Aggregation {

      public AggrMin(QueryExpression exp) {
        super(exp);
      }

      @Override
      public ExpressionType getExpType() {
        return ExpressionType.AGGR_MIN;
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }

    public static class AggrMax extends Aggregation {

      public AggrMax(QueryExpression exp) {
        super(exp);
      }

      @Override
      public ExpressionType getExpType() {
        return ExpressionType.AGGR_MAX;
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }

    public static class AggrSum extends Aggregation {

      public AggrSum(QueryExpression exp) {
        super(exp);
      }

      @Override
      public ExpressionType getExpType() {
        return ExpressionType.AGGR_SUM;
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }

    public static class AggrAvg extends Aggregation {

      public AggrAvg(QueryExpression exp) {
        super(exp);
      }

      @Override
      public ExpressionType getExpType() {
        return ExpressionType.AGGR_AVG;
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }

    public static class AggrArrayAgg extends Aggregation {

      public AggrArrayAgg(QueryExpression exp) {
        super(exp);
      }

      @Override
      public ExpressionType getExpType() {
        return ExpressionType.AGGR_ARRAY_AGG;
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }
  }

  public abstract static class Function extends QueryExpression {

    /**
     * EXISTS over a subquery.
     */
    public static class Exists extends Function {

      private final GraphQuery query;

      public Exists(GraphQuery query) {
        this.query = query;
      }

      public GraphQuery getQuery() {
        return query;
      }

      @Override
      public ExpressionType getExpType() {
        return ExpressionType.EXISTS;
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }

      @Override
      public String toString() {
        return "EXISTS (" + query + ")";
      }
    }
  }

  /**
   * A subquery that gives one value.
   */
  public static class ScalarSubquery extends QueryExpression {

    private final GraphQuery query;

    public ScalarSubquery(GraphQuery query) {
      this.query = query;
    }

    public GraphQuery getQuery() {
      return query;
    }

    @Override
    public ExpressionType getExpType() {
      return ExpressionType.SCALAR_SUBQUERY;
    }

    @Override
    public void accept(AbstractQueryExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public String toString() {
      return "(" + query + ")";
    }
  }
}
