/*
 * Stand-in: part of the query IR of the query-language library that this project imports, which can't be had
 * here. Written from this project's calls; callers build the IR by hand.
 */
package oracle.pgql.lang.util;

import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrArrayAgg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrAvg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrCount;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrMax;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrMin;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrSum;
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstInteger;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.Function.Exists;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression.Or;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Equal;
import oracle.pgql.lang.ir.QueryExpression.ScalarSubquery;
import oracle.pgql.lang.ir.QueryExpression.VarRef;

/**
 * Visits an expression tree: by default each visit descends into the operands, and into the query of a subquery.
 * Subclasses override the visits of the expressions they look for.
 */
public abstract class AbstractQueryExpressionVisitor {

  public void visit(VarRef varRef) {
  }

  public void visit(ConstString constString) {
  }

  public void visit(ConstInteger constInteger) {
  }

  public void visit(BindVariable bindVariable) {
  }

  public void visit(Or or) {
    or.getExp1().accept(this);
    or.getExp2().accept(this);
  }

  public void visit(Equal equal) {
    equal.getExp1().accept(this);
    equal.getExp2().accept(this);
  }

  public void visit(FunctionCall functionCall) {
    functionCall.getArgs().forEach(arg -> arg.accept(this));
  }

  public void visit(AggrCount aggrCount) {
    aggrCount.getExp().accept(this);
  }

  public void visit(AggrMin aggrMin) {
    aggrMin.getExp().accept(this);
  }

  public void visit(AggrMax aggrMax) {
    aggrMax.getExp().accept(this);
  }

  public void visit(AggrSum aggrSum) {
    aggrSum.getExp().accept(this);
  }

  public void visit(AggrAvg aggrAvg) {
    aggrAvg.getExp().accept(this);
  }

  public void visit(AggrArrayAgg aggrArrayAgg) {
    aggrArrayAgg.getExp().accept(this);
  }

  public void visit(Exists exists) {
    exists.getQuery().accept(this);
  }

  public void visit(ScalarSubquery scalarSubquery) {
    scalarSubquery.getQuery().accept(this);
  }
}
