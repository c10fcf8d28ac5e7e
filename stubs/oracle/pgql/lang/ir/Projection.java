/*
 * Stand-in: part of the query IR of the query-language library that this project imports, which can't be had
 * here. Written from this project's calls; callers build the IR by hand.
 */
package oracle.pgql.lang.ir;

import java.util.List;

/**
 * The SELECT part of a query.
 */
public class Projection {

  private final boolean distinct;
  private final List<ExpAsVar> elements;

  public Projection(boolean distinct, List<ExpAsVar> elements) {
    this.distinct = distinct;
    this.elements = elements;
  }

  public List<ExpAsVar> getElements() {
    return elements;
  }

  public boolean hasDistinct() {
    return distinct;
  }
}
