/*
 * Stand-in: part of the query IR of the query-language library that this project imports, which can't be had
 * here. Written from this project's calls; callers build the IR by hand.
 */
package oracle.pgql.lang.ir;

public class OrderByElem {

  private final QueryExpression exp;
  private final boolean ascending;

  public OrderByElem(QueryExpression exp, boolean ascending) {
    this.exp = exp;
    this.ascending = ascending;
  }

  public QueryExpression getExp() {
    return exp;
  }

  @Override
  public String toString() {
    return exp + (ascending ? " ASC" : " DESC");
  }
}
