/*
 * Stand-in: part of the query IR of the query-language library that this project imports, which can't be had
 * here. Written from this project's calls; callers build the IR by hand.
 */
package oracle.pgql.lang.ir;

/**
 * An expression given a name, e.g. in SELECT or GROUP BY.
 */
public class ExpAsVar extends QueryVariable {

  private final QueryExpression exp;
  private final boolean anonymous;

  /**
   * @param anonymous
   *          true if the name was generated rather than given with AS
   */
  public ExpAsVar(QueryExpression exp, String name, boolean anonymous) {
    super(name);
    this.exp = exp;
    this.anonymous = anonymous;
  }

  @Override
  public VariableType getVariableType() {
    return VariableType.EXP_AS_VAR;
  }

  public QueryExpression getExp() {
    return exp;
  }

  public boolean isAnonymous() {
    return anonymous;
  }
}
