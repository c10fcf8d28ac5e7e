/*
 * Stand-in: part of the query IR of the query-language library that this project imports, which can't be had
 * here. Written from this project's calls; callers build the IR by hand.
 */
package oracle.pgql.lang.ir;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The ORDER BY part of a query; its element list can be added to.
 */
public class OrderBy {

  private final List<OrderByElem> elements;

  public OrderBy(List<OrderByElem> elements) {
    this.elements = new ArrayList<>(elements);
  }

  public List<OrderByElem> getElements() {
    return elements;
  }

  @Override
  public String toString() {
    return "ORDER BY " + elements.stream().map(Object::toString).collect(Collectors.joining(", "));
  }
}
