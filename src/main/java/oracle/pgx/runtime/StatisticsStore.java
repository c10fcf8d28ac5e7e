package oracle.pgx.runtime;

import java.util.Set;

import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgx.runtime.common.EdgeTable;
import oracle.pgx.runtime.common.VertexTable;

/**
 * Interface of Statistics to be used for efficient estimation of stats and cardinalities of various query plans.
 * Usually concrete implementation provide given <code> VertexTable </code> and/or <code> EdgeTable </code>. 
 * It is suggested to use the overloaded methods providing the <code> VertexTable </code> and/or <code> EdgeTable </code> whenever possible.
 */
public interface StatisticsStore {

  /**
   * Returns the vertex count for a label from the provided {@link VertexTable} vertexTable, uses vertex label histogram.
   * 
   * @param vertexTable
   *          the VertexTable to retrieve vertex label counts from
   * @param label
   *          the vertex label
   * @return number of vertices with the provided label
   */
  long getVertexLabelCount(VertexTable vertexTable, String label);

  /**
   * Returns the vertex count for a label, uses vertex label histogram.
   * 
   * @param label
   *          the vertex label
   * @return number of vertices with the provided label
   */
  long getVertexLabelCount(String label);

  /**
   * Returns an underestimate the vertex count for a label from the given {@link VertexTable} vertexTable.
   * 
   * @param vertexTable
   *          the <code>VertexTable</code> to retrieve vertex label count from
   * @param label
   *          the vertex label
   * @return an estimate of the vertex count for the label
   */
  long getVertexLabelCountLowerBound(VertexTable vertexTable, String label);

  /**
   * Returns an underestimate vertex count for a label.
   * 
   * @param label
   *          the vertex label
   * @return an estimate of the vertex count for the label
   */
  long getVertexLabelCountLowerBound(String label);

  /**
   * Returns the edge count for a label from the provided {@link EdgeTable} edgeTable, uses edge label histogram.
   * 
   * @param edgeTable
   *          the <code>EdgeTable</code> to retrieve edge label count from
   * @param label
   *          the edge label
   * @return number of edges with the provided label, -1 if unknown
   */
  long getEdgeLabelCount(EdgeTable edgeTable, String label);

  /**
   * Returns the edge count for a label, uses edge label histogram.
   * 
   * @param label
   *          the edge label
   * @return number of edges with the provided label, -1 if unknown
   */
  long getEdgeLabelCount(String label);

  /**
   * Returns an underestimate the edge count for a label from the given {@link EdgeTable} edgeTable.
   * 
   * @param edgeTable
   *          the <code>EdgeTable</code> to retrieve edge label count from
   * @param label
   *          the edge label
   * @return an estimate of the edge count for the label, -1 if unknown
   */
  long getEdgeLabelCountLowerBound(EdgeTable edgeTable, String label);

  /**
   * Returns an underestimate of the edge count for a label.
   * 
   * @param label
   *          the edge label
   * @return an estimate of the edge count for the label, -1 if unknown
   */
  long getEdgeLabelCountLowerBound(String label);

  /**
   * Returns the selectivity of a filtering expression.
   * 
   * @param filter
   *          the filter for which to estimate the selectivity
   * @return a selectivity estimate
   */
  double getFilterSelectivity(QueryExpression filter);

  /**
   * Returns the vertex count from the provided {@link VertexTable} vertexTable.
   * 
   * @param vertexTable
   *          the <code>VertexTable</code> to retrieve vertex count from
   * @return number of vertices in the given <code>VertexTable</code>, -1 if unknown
   */
  long getNumVertices(VertexTable vertexTable);

  /**
   * Returns number of vertices, -1 if unknown
   */
  long getNumVertices();

  /**
   * Returns the edge count from the provided {@link EdgeTable} edgeTable.
   * 
   * @param edgeTable
   *          the <code>EdgeTable</code> to retrieve edge count from
   * @return number of edges in the given <code>EdgeTable</code>, -1 if unknown
   */
  long getNumEdges(EdgeTable edgeTable);

  /**
   * Returns number of edges, -1 if unknown
   */
  long getNumEdges();

  /**
   * Returns the vertex cardinality from the provided {@link VertexTable} vertexTable and given vertex labels.
   * 
   * @param vertexTable the table to retrieve vertex cardinality from
   * @param labels set of vertex labels. If empty, then considered to be 0.  
   * @return number of vertices with the given labels, -1 if unknown
   */
  long getVertexCardinality(VertexTable vertexTable, Set<String> labels);

  /**
   * Returns number of vertices, -1 if unknown
   * <p>
   * If labels is empty, then its cardinality is 0!
   */
  long getVertexCardinality(Set<String> labels);

  /**
   * Returns whether a label histogram is available.
   * 
   * @return whether a label histogram can be provided
   */
  boolean isLabelHistogramAvailable();

  /**
   * The avgDegree is retrieved by dividing the number of edges by the number of vertices, retrieved from the respected {@link #getNumEdges}
   * and {@link #getNumVertices}. 
   * To be overriden if better solution possible, i.e. the actual degree of the destinations of the expansion.
   * Return -1 if any of the required state is unknown.
   */
  double avgDegree(long numEdges, long numVertices);

  /**
   * Given a Expansion and a destination vertex, returns the average degree of the destination.
   * If statistics unavailable then return -1
   */
  double avgDegree(Expansion expansion, QueryVertex vertex);

  /**
   * Returns the pattern cardinality for the src and dst labels and edge labels.
   * NO predicates and label disjunction included into the calculation!
   * This calculates pattern count as sum the the pattern count for $src, $dst and $e since it
   * is unknown what type of paths or labels there will be.
   *
   * Overriding possible, but noted to be inconsistent with statistics possible (e.g. if overriden cardinality)
   */
  long sumOfPatternCount(Set<String> srcLabels, Set<String> edgeLabels, Set<String> dstLabels);

  /**
   * Return the degree of a vertexId and an edge label.
   * Returns -1 if information not available.
   */
  double getDegree(QueryExpression.Constant vertexId, QueryExpression.Constant label);

  /**
   * Returns the cardinality of a given predicate that concerns the vertex id.
   */
  long getVertexIdCardinality(QueryExpression.Constant filter);

  /**
   * Whether the provided {@link VertexTable} vertexTable has vertex labels to be used as hints
   * 
   * @param vertexTable
   *          the <code>VertexTable</code> to get label hint from
   * @return whether the given <code>VertexTable</code> has label hints
   */
  boolean hasVertexLabels(VertexTable vertexTable);

  /**
   * Whether labels are to be used as hints
   */
  boolean hasVertexLabels();

  /**
   * Whether the provided {@link EdgeTable} edgeTable has edge labels to be used as hints
   * 
   * @param edgeTable
   *          the <code>EdgeTable</code> to get label hint from
   * @return whether the given <code>EdgeTable</code> has label hints
   */
  boolean hasEdgeLabel(EdgeTable edgeTable);

  /**
   * Whether the edge labels are to be used as hints
   */
  boolean hasEdgeLabel();

  /**
   * Whether the store is distributed or not
   */
  boolean isDistributed();
}
