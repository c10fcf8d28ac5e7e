package oracle.pgx.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgx.runtime.QueryCompUtil.LabelConstraintProxy;

public class Expansion {

  /**
   * The connection to expand across.
   */
  private final VertexPairConnection connection;

  /**
   * All constraints on the edge, decomposed into filters.
   */
  private final List<QueryExpression> edgeFilters;

  /**
   * Label filter expression of the edge. NOTE: this includes only the simple labels, ie
   * [src:Manager]->(dst:Accounts).
   * <p>
   * Otherwise null.
   */
  private QueryCompUtil.LabelConstraintProxy edgeLabel;

  /**
   * Mapping from vertex to key for this vertex.
   */
  private final Map<QueryVertex, QueryCompUtil.KeyConstraintProxy> vertexKeys;

  /**
   * Mapping between the vertices and label filter expression. NOTE: this includes only the
   * simple labels, ie [src:Manager]->(dst:Accounts).
   * <p>
   * Otherwise the entry will be null.
   */
  private final Map<QueryVertex, QueryCompUtil.LabelConstraintProxy> vertexLabels;

  /**
   * Filters keyed by query vertex; only the connection's source and destination get entries at
   * construction.
   */
  private final Map<QueryVertex, List<QueryExpression>> vertexFilters;

  /**
   * Expression which have no direct connection to the relation, but are an expression of the
   * source and destination vertex representing a join from source to destination.
   */
  private final List<QueryExpression> crossFilters;

  /**
   * Estimated cardinality.
   */
  private long cardinality;

  /**
   * Estimated source cardinality.
   */
  private long srcCardinality;

  /**
   * Estimated destination cardinality.
   */
  private long dstCardinality;

  Expansion(VertexPairConnection connection) {
    this.connection = connection;
    this.vertexKeys = new HashMap<>();
    this.vertexLabels = new HashMap<>();
    this.vertexFilters = new HashMap<>();
    // Source and destination start with empty filter lists so callers can append and iterate
    // without a null check.
    this.vertexFilters.put(connection.getSrc(), new ArrayList<>());
    this.vertexFilters.put(connection.getDst(), new ArrayList<>());
    this.edgeFilters = new ArrayList<>();
    this.crossFilters = new ArrayList<>();
    // Cardinalities start at 0 until estimates are set; 0 cannot be told apart from a real
    // estimate of none.
    this.cardinality = 0;
    this.srcCardinality = 0;
    this.dstCardinality = 0;
  }

  /**
   * @return the connection
   */
  public VertexPairConnection getConnection() {
    return connection;
  }

  public QueryVertex getSrcNode() {
    return connection.getSrc();
  }

  public QueryVertex getDstNode() {
    return connection.getDst();
  }

  public void setEdgeLabel(LabelConstraintProxy label) {
    this.edgeLabel = label;
  }

  public LabelConstraintProxy getEdgeLabel() {
    return edgeLabel;
  }

  public Map<QueryVertex, QueryCompUtil.KeyConstraintProxy> getVertexKeys() {
    // The live mutable maps and lists are returned, so callers fill this expansion through them.
    return vertexKeys;
  }

  public Map<QueryVertex, LabelConstraintProxy> getVertexLabels() {
    return vertexLabels;
  }

  public Map<QueryVertex, List<QueryExpression>> getVertexFilters() {
    return vertexFilters;
  }

  public List<QueryExpression> getEdgeFilters() {
    return edgeFilters;
  }

  public List<QueryExpression> getCrossFilters() {
    return crossFilters;
  }

  public void setCardinality(long count) {
    this.cardinality = count;
  }

  public long getCardinality() {
    return cardinality;
  }

  public void setSrcCardinality(long val) {
    this.srcCardinality = val;
  }

  public void setDstCardinality(long val) {
    this.dstCardinality = val;
  }

  /**
   * True selects the source estimate and false the destination estimate.
   */
  public long getNumberOfMatchingVertices(boolean sourceVertex) {
    if (sourceVertex) {
      return srcCardinality;
    } else {
      return dstCardinality;
    }
  }
}
