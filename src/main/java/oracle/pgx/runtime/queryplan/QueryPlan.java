/*
 * Defines a tree of query-plan operators in which every node records its operation type, an
 * estimated cardinality and a cost. Leaf plans start from one query vertex; non-leaf plans hold a
 * left child and, only for the Cartesian product, a right child. print and isValid recurse through
 * the children, and accept hands each concrete node to the matching QueryPlanVisitor overload.
 * Filter sets and label or key constraints are filled in after construction through the mutable
 * getters and setters. When a distributed backend is targeted, one CartesianProduct, Subquery or
 * SubqueryRootVertexMatch node anywhere in the tree makes isValid false for the root.
 */
package oracle.pgx.runtime.queryplan;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgx.common.types.OperationType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.runtime.QueryCompUtil.KeyConstraintProxy;
import oracle.pgx.runtime.QueryCompUtil.LabelConstraintProxy;

public abstract class QueryPlan {

  /**
   * isValid looks up each node's own type in this set, and only when the distributed backend is
   * targeted; no other operation type is rejected.
   */
  private final static Set<OperationType> UNSUPPORTED_OPERATIONS_ON_DIST_ENGINE = new HashSet<>(
      Arrays.asList(OperationType.CartesianProduct, OperationType.Subquery, OperationType.SubqueryRootVertexMatch));

  /**
   * NonLeafPlan.print adds this once per tree level, so a grandchild of a root printed at indent
   * "" is prefixed by four spaces.
   */
  protected static final String INDENT = "  ";

  protected final OperationType operatorType;
  /**
   * Stays 0.0 until setCardinality is called, because the constructor does not set it.
   */
  protected double cardinality;
  protected double cost;

  public QueryPlan(OperationType operatorType) {
    this.operatorType = operatorType;
    // An unpriced plan starts at Double.MAX_VALUE, so it is larger than every finite cost assigned
    // later through setCost.
    this.cost = Double.MAX_VALUE;
  }

  public OperationType getOperatorType() {
    return operatorType;
  }

  public double getCardinality() {
    return cardinality;
  }

  public void setCardinality(double cardinality) {
    this.cardinality = cardinality;
  }

  public double getCost() {
    return cost;
  }

  public void setCost(double cost) {
    this.cost = cost;
  }

  /**
   * Concrete nodes return true whenever isDistributedBackend is false; otherwise the result
   * depends on UNSUPPORTED_OPERATIONS_ON_DIST_ENGINE.
   */
  public abstract boolean isValid(boolean isDistributedBackend);

  /**
   * Appends a newline, the indent and this node's toString to sb; nodes with children then print
   * them one INDENT deeper.
   */
  public abstract void print(StringBuilder sb, String indent);

  public abstract String patternInfo();

  /**
   * Each concrete subclass calls v.visit(this), so the static type of this selects the visitor
   * overload for that node kind.
   */
  public abstract void accept(QueryPlanVisitor v);

  /**
   * Overridden to return true only by SubqueryRootVertexMatchPlan and SubqueryPlan.
   */
  public boolean isSubquery() {
    return false;
  }

  /**
   * Abstract class representing plans that have no child.
   *
   */
  public abstract static class LeafPlan extends QueryPlan {

    /**
     * Returned directly by getVertexFilters, so callers add filters in place; printFilters joins
     * them with ", " in HashSet iteration order.
     */
    protected final Set<QueryExpression> vertexFilters = new HashSet<>();
    private final QueryVertex queryVertex;

    public LeafPlan(OperationType operatorType, QueryVertex vertex) {
      super(operatorType);
      this.queryVertex = vertex;
    }

    public QueryVertex getQueryVertex() {
      return queryVertex;
    }

    public Set<QueryExpression> getVertexFilters() {
      return vertexFilters;
    }

    /**
     * A leaf has no children, so only its own operation type decides its validity on the
     * distributed backend.
     */
    @Override
    public boolean isValid(boolean isDistributedBackend) {
      if (!isDistributedBackend) {
        return true;
      }
      return !UNSUPPORTED_OPERATIONS_ON_DIST_ENGINE.contains(operatorType);
    }

    @Override
    public void print(StringBuilder sb, String indent) {
      sb.append("\n").append(indent).append(toString());
    }

    /**
     * An empty set yields "", so toString then ends with the vertex text.
     */
    public String printFilters() {
      return vertexFilters.stream().map(Object::toString).collect(Collectors.joining(", "));
    }
  }

  /**
   * Abstract class representing plans that has at least one child.
   *
   */
  public abstract static class NonLeafPlan extends QueryPlan {

    /**
     * Holds the single input plan; every subclass except CartesianProductPlan passes null for
     * rightChild.
     */
    protected final QueryPlan leftChild;
    protected final QueryPlan rightChild;

    public NonLeafPlan(OperationType operatorType, QueryPlan leftChild, QueryPlan rightChild) {
      super(operatorType);
      this.leftChild = leftChild;
      this.rightChild = rightChild;
    }

    public QueryPlan getLeftChild() {
      return leftChild;
    }

    public QueryPlan getRightChild() {
      return rightChild;
    }

    @Override
    public boolean isValid(boolean isDistributedBackend) {
      if (!isDistributedBackend) {
        return true;
      }
      // A null child counts as valid so that single-child plans pass. Both subtrees are evaluated
      // before the type check, so the recursion reaches every node.
      boolean leftChildIsValid = leftChild == null || leftChild.isValid(isDistributedBackend);
      boolean rightChildIsValid = rightChild == null || rightChild.isValid(isDistributedBackend);
      return !UNSUPPORTED_OPERATIONS_ON_DIST_ENGINE.contains(operatorType) && leftChildIsValid && rightChildIsValid;
    }

    @Override
    public void print(StringBuilder sb, String indent) {
      // Pre-order output: this node first, then the whole left subtree, then the right subtree,
      // each one indent level deeper than its parent.
      sb.append("\n").append(indent).append(toString());
      if (leftChild != null) {
        leftChild.print(sb, indent + INDENT);
      }
      if (rightChild != null) {
        rightChild.print(sb, indent + INDENT);
      }
    }
  }

  /**
   * Abstract class representing operations that continue the pattern expand one or two edges from a
   * child plan.
   *
   */
  public abstract static class OneEdgeExpansionPlan extends NonLeafPlan {

    /**
     * The edge this expansion adds to the pattern; subclasses print it with PgqlUtils in toString
     * and patternInfo.
     */
    protected final QueryEdge expandedEdge1;
    protected final Set<QueryExpression> edgeFilters = new HashSet<>();
    protected final Set<QueryExpression> crossFilters = new HashSet<>();
    private final PatternMatchingSemantic patternMatchingSemantic;

    /**
     * Optional label constraint, null until setEdgeLabel1 is called; stringifyFilters prints its
     * exp when present.
     */
    protected LabelConstraintProxy edgeLabel1;

    public OneEdgeExpansionPlan(OperationType operatorType, QueryPlan childPlan, QueryEdge expandedEdge1,
        PatternMatchingSemantic patternMatchingSemantic) {
      // Expansions have exactly one input, so the right child is always null here.
      super(operatorType, childPlan, null);
      this.expandedEdge1 = expandedEdge1;
      this.patternMatchingSemantic = patternMatchingSemantic;
    }

    public QueryEdge getEdge1() {
      return expandedEdge1;
    }

    public LabelConstraintProxy getEdgeLabel1() {
      return edgeLabel1;
    }

    public void setEdgeLabel1(LabelConstraintProxy edgeLabel1) {
      this.edgeLabel1 = edgeLabel1;
    }

    public Set<QueryExpression> getEdgeFilters() {
      return edgeFilters;
    }

    public Set<QueryExpression> getCrossFilters() {
      return crossFilters;
    }

    public PatternMatchingSemantic getPatternMatchingSemantic() {
      return patternMatchingSemantic;
    }

    /**
     * Output order is edge label, then edge filters, then cross filters. Only the label gets a
     * leading ", ", and within each set the elements are joined by ", ".
     */
    public String stringifyFilters() {
      String result = "";
      if (edgeLabel1 != null) {
        result += ", " + edgeLabel1.exp;
      }
      return result + edgeFilters.stream().map(Object::toString).collect(Collectors.joining(", "))
          + crossFilters.stream().map(Object::toString).collect(Collectors.joining(", "));
    }
  }

  /**
   *
   * Abstract class representing operations that expand from one vertex (neighbor-match, common
   * neighbor-match, ...).
   *
   */
  public abstract static class OneVertexExpansionPlan extends OneEdgeExpansionPlan {

    /**
     * The vertex bound by the expansion. patternInfo in the subclasses compares it by reference
     * with an edge's destination to choose the printing direction.
     */
    protected final QueryVertex expandedVertex;
    /**
     * Kept apart from the inherited edge filters and appended last by stringifyFilters.
     */
    protected final Set<QueryExpression> vertexFilters = new HashSet<>();

    /**
     * Optional key and label constraints, both null until their setters are called.
     */
    protected KeyConstraintProxy vertexKey;
    protected LabelConstraintProxy vertexLabel;

    public OneVertexExpansionPlan(OperationType operatorType, QueryPlan childPlan, QueryVertex expandedVertex,
        QueryEdge expandedEdge1, PatternMatchingSemantic patternMatchingSemantic) {
      super(operatorType, childPlan, expandedEdge1, patternMatchingSemantic);
      this.expandedVertex = expandedVertex;
    }

    public QueryVertex getExpandedVertex() {
      return expandedVertex;
    }

    public KeyConstraintProxy getVertexKey() {
      return vertexKey;
    }

    public void setVertexKey(KeyConstraintProxy vertexKey) {
      this.vertexKey = vertexKey;
    }

    public LabelConstraintProxy getVertexLabel() {
      return vertexLabel;
    }

    public void setVertexLabel(LabelConstraintProxy vertexLabel) {
      this.vertexLabel = vertexLabel;
    }

    public Set<QueryExpression> getVertexFilters() {
      return vertexFilters;
    }

    @Override
    public String stringifyFilters() {
      // Extends the edge part with the vertex key, the vertex label and then the vertex filters,
      // in that order, so edge details always come first.
      String result = super.stringifyFilters();
      if (vertexKey != null) {
        result += ", " + vertexKey.exp;
      }
      if (vertexLabel != null) {
        result += ", " + vertexLabel.exp;
      }
      return result + vertexFilters.stream().map(Object::toString).collect(Collectors.joining(", "));
    }
  }

  /**
   * Leaf node whose toString prints the vertex and its vertex filters; the label is exposed only
   * through getLabel.
   */
  public static class RootVertexMatchPlan extends LeafPlan {

    private final LabelConstraintProxy label;

    public RootVertexMatchPlan(QueryVertex queryVertex, LabelConstraintProxy label) {
      super(OperationType.RootVertexMatch, queryVertex);
      this.label = label;
    }

    public LabelConstraintProxy getLabel() {
      return label;
    }

    @Override
    public String toString() {
      return "root vertex match: " + getQueryVertex() + printFilters();
    }

    @Override
    public String patternInfo() {
      return getQueryVertex().toString();
    }

    @Override
    public void accept(QueryPlanVisitor v) {
      v.visit(this);
    }
  }

  /**
   * Reports isSubquery true, and its operation type is in the unsupported set, so a tree
   * containing it is invalid on the distributed backend.
   */
  public static class SubqueryRootVertexMatchPlan extends LeafPlan {
    private final LabelConstraintProxy label;

    public SubqueryRootVertexMatchPlan(QueryVertex queryVertex, LabelConstraintProxy label) {
      super(OperationType.SubqueryRootVertexMatch, queryVertex);
      this.label = label;
    }

    public LabelConstraintProxy getLabel() {
      return label;
    }

    @Override
    public String toString() {
      return "sub-query root vertex match: " + getQueryVertex() + printFilters();
    }

    @Override
    public String patternInfo() {
      return getQueryVertex().toString();
    }

    @Override
    public void accept(QueryPlanVisitor v) {
      v.visit(this);
    }

    @Override
    public boolean isSubquery() {
      return true;
    }
  }

  /**
   * Leaf node that carries a key constraint for its vertex; toString dereferences id.exp, so
   * printing requires a non-null id.
   */
  public static class ConstantVertexMatchPlan extends LeafPlan {

    private final KeyConstraintProxy id;

    public ConstantVertexMatchPlan(QueryVertex queryVertex, KeyConstraintProxy id) {
      super(OperationType.ConstantVertexMatch, queryVertex);
      this.id = id;
    }

    public KeyConstraintProxy getId() {
      return id;
    }

    @Override
    public String toString() {
      return "constant vertex match: " + getQueryVertex() + id.exp + printFilters();
    }

    @Override
    public String patternInfo() {
      return getQueryVertex().toString();
    }

    @Override
    public void accept(QueryPlanVisitor v) {
      v.visit(this);
    }
  }

  /**
   * Its Subquery operation type is in the unsupported set, so isValid returns false for it on the
   * distributed backend.
   */
  public static class SubqueryPlan extends LeafPlan {
    public SubqueryPlan(QueryVertex queryVertex) {
      super(OperationType.Subquery, queryVertex);
    }

    @Override
    public String toString() {
      return "sub-query: " + getQueryVertex() + " " + printFilters();
    }

    @Override
    public String patternInfo() {
      return getQueryVertex().toString();
    }

    @Override
    public void accept(QueryPlanVisitor v) {
      v.visit(this);
    }

    @Override
    public boolean isSubquery() {
      return true;
    }
  }

  /**
   * The constructor takes (plan, edge, vertex) and reorders them into the superclass order
   * (childPlan, vertex, edge).
   */
  public static class NeighborMatchPlan extends OneVertexExpansionPlan {

    public NeighborMatchPlan(QueryPlan plan, QueryEdge edge, QueryVertex vertex,
        PatternMatchingSemantic patternMatchingSemantic) {
      super(OperationType.NeighborMatch, plan, vertex, edge, patternMatchingSemantic);
    }

    @Override
    public String toString() {
      return "neighbor match: " + PgqlUtils.printConnectionWithSrcAndDst(expandedEdge1) + stringifyFilters();
    }

    @Override
    public String patternInfo() {
      // Reference equality with the edge's destination selects forward printing; any other vertex
      // object, even an equal one, gets the reverse form.
      return expandedVertex == expandedEdge1.getDst() ? PgqlUtils.printConnectionWithSrcAndDst(expandedEdge1)
          : PgqlUtils.printReverseConnectionWithSrcAndDst(expandedEdge1);
    }

    @Override
    public void accept(QueryPlanVisitor v) {
      v.visit(this);
    }
  }

  /**
   * Single-child plan over a whole path rather than one edge; patternInfo prints the path with its
   * source and destination.
   */
  public abstract static class PathQueryPlan extends NonLeafPlan {
    private final QueryPath path;
    private final QueryVertex expandedVertex;
    private final PatternMatchingSemantic patternMatchingSemantic;

    public PathQueryPlan(OperationType operatorType, QueryPlan childPlan, QueryPath path, QueryVertex expandedVertex,
        PatternMatchingSemantic patternMatchingSemantic) {
      super(operatorType, childPlan, null);
      this.path = path;
      this.expandedVertex = expandedVertex;
      this.patternMatchingSemantic = patternMatchingSemantic;
    }

    @Override
    public String patternInfo() {
      return PgqlUtils.printConnectionWithSrcAndDst(path);
    }

    public QueryPath getPath() {
      return path;
    }

    public QueryVertex getExpandedVertex() {
      return expandedVertex;
    }

    public PatternMatchingSemantic getPatternMatchingSemantic() {
      return patternMatchingSemantic;
    }
  }

  /**
   * Adds vertex, cross and path filter sets plus optional key and label constraints, which are
   * filled in after construction like those of the one-edge plans.
   */
  public static class ReachabilityPlan extends PathQueryPlan {
    protected final Set<QueryExpression> vertexFilters = new HashSet<>();
    protected final Set<QueryExpression> crossFilters = new HashSet<>();
    protected final Set<QueryExpression> pathFilters = new HashSet<>();
    /**
     * Stored as the list the caller passed and returned unchanged by getPathAggregations.
     */
    protected final List<ExpAsVar> pathAggregations;

    protected KeyConstraintProxy vertexKey;
    protected LabelConstraintProxy vertexLabel;

    public ReachabilityPlan(QueryPlan childPlan, QueryPath path, QueryVertex expandedVertex,
        PatternMatchingSemantic patternMatchingSemantic, List<ExpAsVar> pathAggregations) {
      super(OperationType.Reachability, childPlan, path, expandedVertex, patternMatchingSemantic);
      this.pathAggregations = pathAggregations;
    }

    public Set<QueryExpression> getVertexFilters() {
      return vertexFilters;
    }

    public Set<QueryExpression> getCrossFilters() {
      return crossFilters;
    }

    public Set<QueryExpression> getPathFilters() {
      return pathFilters;
    }

    public LabelConstraintProxy getVertexLabel() {
      return vertexLabel;
    }

    public List<ExpAsVar> getPathAggregations() {
      return pathAggregations;
    }

    public void setVertexLabel(LabelConstraintProxy vertexLabel) {
      this.vertexLabel = vertexLabel;
    }

    public KeyConstraintProxy getVertexKey() {
      return vertexKey;
    }

    public void setVertexKey(KeyConstraintProxy vertexKey) {
      this.vertexKey = vertexKey;
    }

    @Override
    public String toString() {
      QueryPath path = getPath();
      // The label depends on the path's goal: REACHES prints "Reachability", and SHORTEST with a k
      // value of 3 prints "Top 3 shortest paths". Any other goal throws IllegalStateException,
      // which also aborts print for the enclosing tree.
      switch (path.getPathFindingGoal()) {
      case REACHES:
        return "Reachability";
      case SHORTEST:
        return "Top " + path.getKValue() + " shortest paths";
      default:
        throw new IllegalStateException(ErrorMessages.getMessage("INVALID_PATH_FINDING_GOAL", path.getPathFindingGoal()));
      }
    }

    @Override
    public void accept(QueryPlanVisitor v) {
      v.visit(this);
    }
  }

  /**
   * Adds nothing beyond PathQueryPlan except its operation type, a fixed toString and visitor
   * dispatch.
   */
  public static class ShortestPathFindingPlan extends PathQueryPlan {

    public ShortestPathFindingPlan(QueryPlan childPlan, QueryPath path, QueryVertex expandedVertex,
        PatternMatchingSemantic patternMatchingSemantic) {
      super(OperationType.ShortestPathFinding, childPlan, path, expandedVertex, patternMatchingSemantic);
    }

    @Override
    public String toString() {
      return "shortest path finding";
    }

    @Override
    public void accept(QueryPlanVisitor v) {
      v.visit(this);
    }
  }

  /**
   * Expands to one vertex through two edges; only the first edge and its label pass through the
   * inherited fields, while edge2 and edgeLabel2 are kept here.
   */
  public static class CommonNeighborMatchPlan extends OneVertexExpansionPlan {

    private final QueryEdge expandedEdge2;

    protected LabelConstraintProxy edgeLabel2;

    public CommonNeighborMatchPlan(QueryPlan childPlan, QueryEdge edge1, QueryEdge edge2, QueryVertex vertex,
        PatternMatchingSemantic patternMatchingSemantic) {
      // The constructor takes (childPlan, edge1, edge2, vertex) and reorders edge1 and vertex into
      // the superclass order.
      super(OperationType.CommonNeighborMatch, childPlan, vertex, edge1, patternMatchingSemantic);
      this.expandedEdge2 = edge2;
    }

    public LabelConstraintProxy getEdgeLabel2() {
      return edgeLabel2;
    }

    public void setEdgeLabel2(LabelConstraintProxy edgeLabel2) {
      this.edgeLabel2 = edgeLabel2;
    }

    public QueryEdge getEdge2() {
      return expandedEdge2;
    }

    @Override
    public String toString() {
      return "common neighbor match: " + PgqlUtils.printConnectionWithSrcAndDst(expandedEdge1) + ", "
          + PgqlUtils.printConnectionWithSrcAndDst(expandedEdge2) + stringifyFilters();
    }

    @Override
    public String patternInfo() {
      // Each edge is oriented independently against expandedVertex, and the two results are joined
      // by ", ".
      String res = expandedVertex == expandedEdge1.getDst() ? PgqlUtils.printConnectionWithSrcAndDst(expandedEdge1)
          : PgqlUtils.printReverseConnectionWithSrcAndDst(expandedEdge1);
      res += ", ";
      res += expandedVertex == expandedEdge2.getDst() ? PgqlUtils.printConnectionWithSrcAndDst(expandedEdge2)
          : PgqlUtils.printReverseConnectionWithSrcAndDst(expandedEdge2);
      return res;
    }

    @Override
    public void accept(QueryPlanVisitor v) {
      v.visit(this);
    }
  }

  /**
   * Matches an edge without binding a new vertex, so patternInfo always prints it in the forward
   * direction.
   */
  public static class EdgeMatchPlan extends OneEdgeExpansionPlan {

    public EdgeMatchPlan(QueryPlan childPlan, QueryEdge edge, PatternMatchingSemantic patternMatchingSemantic) {
      super(OperationType.EdgeMatch, childPlan, edge, patternMatchingSemantic);
    }

    @Override
    public String toString() {
      return "edge match: " + PgqlUtils.printConnectionWithSrcAndDst(expandedEdge1) + stringifyFilters();
    }

    @Override
    public String patternInfo() {
      return PgqlUtils.printConnectionWithSrcAndDst(expandedEdge1);
    }

    @Override
    public void accept(QueryPlanVisitor v) {
      v.visit(this);
    }
  }

  /**
   * Grouping elements are read from groupBy on every call, while the aggregation list is stored as
   * given by the constructor.
   */
  public static class GroupByPlan extends NonLeafPlan {

    private final GroupBy groupBy;
    private final List<ExpAsVar> aggregationElems;

    public GroupByPlan(QueryPlan childPlan, GroupBy groupBy, List<ExpAsVar> aggregationElems) {
      super(OperationType.GroupBy, childPlan, null);
      this.groupBy = groupBy;
      this.aggregationElems = aggregationElems;
    }

    public List<ExpAsVar> getGroupByElems() {
      return groupBy.getElements();
    }

    public List<ExpAsVar> getAggregationElems() {
      return aggregationElems;
    }

    @Override
    public String toString() {
      return "group by: " + groupBy.getElements();
    }

    @Override
    public String patternInfo() {
      return groupBy.toString();
    }

    @Override
    public void accept(QueryPlanVisitor v) {
      v.visit(this);
    }
  }

  /**
   * toString and patternInfo both call condition.toString(), so condition must be non-null for
   * printing.
   */
  public static class HavingPlan extends NonLeafPlan {

    private final QueryExpression condition;

    public HavingPlan(QueryPlan childPlan, QueryExpression condition) {
      super(OperationType.Having, childPlan, null);
      this.condition = condition;
    }

    public QueryExpression getCondition() {
      return condition;
    }

    @Override
    public String toString() {
      return "Having: " + condition.toString();
    }

    @Override
    public String patternInfo() {
      return condition.toString();
    }

    @Override
    public void accept(QueryPlanVisitor v) {
      v.visit(this);
    }
  }

  /**
   * The distinct flag is only carried for callers through isDistinct; it does not affect the
   * printed form.
   */
  public static class OrderByPlan extends NonLeafPlan {

    private final OrderBy orderBy;
    private final boolean distinct;

    public OrderByPlan(QueryPlan childPlan, OrderBy orderBy, boolean distinct) {
      super(OperationType.OrderBy, childPlan, null);
      this.orderBy = orderBy;
      this.distinct = distinct;
    }

    public List<OrderByElem> getOrderByElems() {
      return orderBy.getElements();
    }

    @Override
    public String toString() {
      return "order by: " + orderBy.getElements();
    }

    @Override
    public String patternInfo() {
      return orderBy.toString();
    }

    @Override
    public void accept(QueryPlanVisitor v) {
      v.visit(this);
    }

    public boolean isDistinct() {
      return distinct;
    }
  }

  /**
   * Either expression may be null; toString then prints the text "null", while patternInfo leaves
   * out the missing part.
   */
  public static class LimitAndOffsetPlan extends NonLeafPlan {

    private final QueryExpression limit;
    private final QueryExpression offset;

    public LimitAndOffsetPlan(QueryPlan childPlan, QueryExpression limit, QueryExpression offset) {
      super(OperationType.LimitOffset, childPlan, null);
      this.limit = limit;
      this.offset = offset;
    }

    public QueryExpression getLimit() {
      return limit;
    }

    public QueryExpression getOffset() {
      return offset;
    }

    @Override
    public String toString() {
      return "offset: " + offset + ", limit: " + limit;
    }

    @Override
    public String patternInfo() {
      // Trace: limit 10 and offset 5 give "LIMIT 10 OFFSET 5", offset 5 alone gives "OFFSET 5",
      // and both null give "". The space is added only when both parts are present.
      String result = "";
      if (limit != null) {
        result += "LIMIT " + limit;
      }
      if (offset != null) {
        if (limit != null) {
          result += " ";
        }
        result += "OFFSET " + offset;
      }
      return result;
    }

    @Override
    public void accept(QueryPlanVisitor v) {
      v.visit(this);
    }
  }

  /**
   * Combines ordering with limit and offset in one node; limit and offset may be null, but orderBy
   * must be non-null for every accessor and printer.
   */
  public static class OrderByLimitOffsetPlan extends NonLeafPlan {

    private final OrderBy orderBy;
    private final QueryExpression limit;
    private final QueryExpression offset;
    private final boolean distinct;

    public OrderByLimitOffsetPlan(QueryPlan childPlan, OrderBy orderBy, QueryExpression limit, QueryExpression offset,
        boolean distinct) {
      super(OperationType.OrderByLimitOffset, childPlan, null);
      this.orderBy = orderBy;
      this.limit = limit;
      this.offset = offset;
      this.distinct = distinct;
    }

    public List<OrderByElem> getOrderByElems() {
      return orderBy.getElements();
    }

    public QueryExpression getLimit() {
      return limit;
    }

    public QueryExpression getOffset() {
      return offset;
    }

    public boolean isDistinct() {
      return distinct;
    }

    @Override
    public String toString() {
      return "order by: " + orderBy.getElements() + ", offset: " + offset + ", limit: " + limit;
    }

    @Override
    public String patternInfo() {
      // Always starts with the ORDER BY text, and each present clause adds its own leading space,
      // so no separator needs tracking.
      String result = orderBy.toString();
      if (limit != null) {
        result += " LIMIT " + limit;
      }
      if (offset != null) {
        result += " OFFSET " + offset;
      }
      return result;
    }

    @Override
    public void accept(QueryPlanVisitor v) {
      v.visit(this);
    }
  }

  /**
   * The only node built with two children; its type is unsupported on the distributed backend, and
   * patternInfo returns null.
   */
  public static class CartesianProductPlan extends NonLeafPlan {

    private final Set<QueryExpression> crossFilters = new HashSet<>();

    public CartesianProductPlan(QueryPlan leftPlan, QueryPlan rightPlan) {
      super(OperationType.CartesianProduct, leftPlan, rightPlan);
    }

    public Set<QueryExpression> getCrossFilters() {
      return crossFilters;
    }

    @Override
    public String toString() {
      // Embeds the full toString of both children in parentheses, followed by the cross filters
      // with no separator.
      return "cartesian product: (" + leftChild + ") X (" + rightChild + ")" + printFilters();
    }

    @Override
    public String patternInfo() {
      return null;
    }

    @Override
    public void accept(QueryPlanVisitor v) {
      v.visit(this);
    }

    /**
     * Joins only the cross filters; this node has no vertex filters of its own.
     */
    public String printFilters() {
      return crossFilters.stream().map(Object::toString).collect(Collectors.joining(", "));
    }
  }
}
