/*
 * Stand-in: part of the query IR of the query-language library that this project imports, which can't be had
 * here. Written from this project's calls; callers build the IR by hand.
 */
package oracle.pgql.lang.ir;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The GROUP BY part of a query; no elements stand for one implicit group.
 */
public class GroupBy {

  private final List<ExpAsVar> elements;

  public GroupBy(List<ExpAsVar> elements) {
    this.elements = elements;
  }

  public List<ExpAsVar> getElements() {
    return elements;
  }

  @Override
  public String toString() {
    return "GROUP BY " + elements.stream().map(e -> e.getExp().toString()).collect(Collectors.joining(", "));
  }
}
