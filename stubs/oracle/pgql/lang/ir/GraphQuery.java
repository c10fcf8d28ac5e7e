/*
 * Stand-in: part of the query IR of the query-language library that this project imports, which can't be had
 * here. Written from this project's calls; callers build the IR by hand.
 */
package oracle.pgql.lang.ir;

import java.util.ArrayList;
import java.util.stream.Collectors;

import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * A SELECT query. The projection and ORDER BY are never null; a null GROUP BY, HAVING, LIMIT, OFFSET or input graph
 * name means that the query has none.
 */
public class GraphQuery {

  private final Projection projection;
  private final String inputGraphName;
  private final GraphPattern graphPattern;
  private final GroupBy groupBy;
  private final QueryExpression having;
  private final OrderBy orderBy;
  private final QueryExpression limit;
  private final QueryExpression offset;

  public GraphQuery(Projection projection, String inputGraphName, GraphPattern graphPattern, GroupBy groupBy,
      QueryExpression having, OrderBy orderBy, QueryExpression limit, QueryExpression offset) {
    this.projection = projection == null ? new Projection(false, new ArrayList<>()) : projection;
    this.inputGraphName = inputGraphName;
    this.graphPattern = graphPattern;
    this.groupBy = groupBy;
    this.having = having;
    this.orderBy = orderBy == null ? new OrderBy(new ArrayList<>()) : orderBy;
    this.limit = limit;
    this.offset = offset;
  }

  public Projection getProjection() {
    return projection;
  }

  public String getInputGraphName() {
    return inputGraphName;
  }

  public GraphPattern getGraphPattern() {
    return graphPattern;
  }

  public GroupBy getGroupBy() {
    return groupBy;
  }

  public QueryExpression getHaving() {
    return having;
  }

  public OrderBy getOrderBy() {
    return orderBy;
  }

  public QueryExpression getLimit() {
    return limit;
  }

  public QueryExpression getOffset() {
    return offset;
  }

  /**
   * Visits every expression of SELECT, WHERE, GROUP BY, HAVING, ORDER BY, LIMIT and OFFSET.
   */
  public void accept(AbstractQueryExpressionVisitor visitor) {
    projection.getElements().forEach(e -> e.getExp().accept(visitor));
    graphPattern.getConstraints().forEach(c -> c.accept(visitor));
    if (groupBy != null) {
      groupBy.getElements().forEach(e -> e.getExp().accept(visitor));
    }
    if (having != null) {
      having.accept(visitor);
    }
    orderBy.getElements().forEach(e -> e.getExp().accept(visitor));
    if (limit != null) {
      limit.accept(visitor);
    }
    if (offset != null) {
      offset.accept(visitor);
    }
  }

  @Override
  public String toString() {
    String select = projection.getElements().stream().map(e -> e.getExp() + " AS " + e.getName())
        .collect(Collectors.joining(", "));
    return "SELECT " + (projection.hasDistinct() ? "DISTINCT " : "") + select
        + (inputGraphName == null ? " " : " FROM " + inputGraphName + " ") + graphPattern
        + (groupBy == null ? "" : " " + groupBy) + (having == null ? "" : " HAVING " + having)
        + (orderBy.getElements().isEmpty() ? "" : " " + orderBy) + (limit == null ? "" : " LIMIT " + limit)
        + (offset == null ? "" : " OFFSET " + offset);
  }
}
