package oracle.pgx.runtime;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression.Or;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgx.runtime.QueryCompUtil.LabelConstraintProxy;

public class CardinalityEstimationUtils {

  /**
   * Attempt to infer the possible labels of a vertex or edge from a filter expression.
   */
  protected static Set<String> getLabelsFromFilter(QueryVariable vertexOrEdge,
      QueryExpression filterExpression) {
    // An OR may match either branch, so the labels of both sides are unioned; nested ORs recurse.
    if (filterExpression.getExpType() == ExpressionType.OR) {
      Or alternativeFilter = (Or) filterExpression;
      Set<String> left = getLabelsFromFilter(vertexOrEdge, alternativeFilter.getExp1());
      Set<String> right = getLabelsFromFilter(vertexOrEdge, alternativeFilter.getExp2());
      // The left set is mutated and returned; each call builds fresh sets, so no caller's set is
      // shared.
      left.addAll(right);
      return left;
    } else {
      // A filter that is not a recognisable label constraint yields an empty set, adding nothing
      // to the union.
      Set<String> res = new HashSet<>();
      LabelConstraintProxy label = QueryCompUtil.toLabelConstraintProxy(vertexOrEdge,
          filterExpression);

      if (label != null) {
        // Any constant type is stringified here, unlike addRegularLabel, which accepts only string
        // constants.
        res.add(label.val.getValue().toString());
      }
      return res;
    }
  }

  /**
   * Determine if a node of the query has particular labels.
   *
   * If multiple labels are found, then all of them are returned.
   *
   * If none are found, a set consisting of null is returned, which represents that any label will
   * match.
   *
   * @param expansion
   *          the expansion being considered
   * @param vertex
   *          the query vertex being checked
   * @return the labels that this vertex has
   */
  protected static Set<String> getVertexLabelsFromLabelAndFilters(Expansion expansion,
      QueryVertex vertex) {
    // A missing map entry gives a null label proxy, which getLabelHelper accepts; the filter list
    // must be non-null.
    return getLabelHelper(vertex, expansion.getVertexFilters().get(vertex),
        expansion.getVertexLabels().get(vertex));
  }

  /**
   * Get all possible labels from filters and the single label predicate, if provided.
   *
   * @param vertexOrEdge
   *          the vertex or edge being checked
   * @param filters
   *          the filters on the vertex or edge
   * @param labelConstraintProxy
   *          the single label predicate, or null
   * @return the labels found, or a set consisting of null if there are none
   */
  protected static Set<String> getLabelHelper(QueryVariable vertexOrEdge,
      List<QueryExpression> filters, LabelConstraintProxy labelConstraintProxy) {
    // Labels from all filters and the single label predicate are unioned, so duplicates collapse
    // in the set.
    Set<String> labels = getLabelsFromFilters(vertexOrEdge, filters);
    labels = addRegularLabel(labelConstraintProxy, labels);

    // An empty result becomes the set {null}, meaning any label matches; callers must handle a
    // null element.
    if (labels.size() == 0) {
      labels.add(null);
    }
    return labels;
  }

  private static Set<String> getLabelsFromFilters(QueryVariable vertexOrEdge,
      List<QueryExpression> filters) {
    Set<String> labels = new HashSet<>();
    // See if there are filters through which we can deduce the vertex labels
    for (QueryExpression filter : filters) {
      labels.addAll(getLabelsFromFilter(vertexOrEdge, filter));
    }

    return labels;
  }

  private static Set<String> addRegularLabel(LabelConstraintProxy labelConstraintProxy,
      Set<String> currentLabels) {
    // A null proxy or a non-string constant leaves the set unchanged.
    Constant label = labelConstraintProxy == null ? null : labelConstraintProxy.val;
    if (label instanceof Constant.ConstString) {
      currentLabels.add(((Constant.ConstString) label).getValue());
    }
    return currentLabels;
  }
}
