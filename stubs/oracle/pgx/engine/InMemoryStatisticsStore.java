/*
 * Stand-in: the graph engine's statistics, which the engine that holds the data hands to PlanGenerator and which
 * can't be had here. A small in-memory graph that answers from its own vertices and edges.
 */
package oracle.pgx.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgx.runtime.Expansion;
import oracle.pgx.runtime.StatisticsStore;
import oracle.pgx.runtime.common.EdgeTable;
import oracle.pgx.runtime.common.VertexTable;

/**
 * Statistics of a graph of vertices, each with an id and labels, and labelled edges. It holds one table, so the
 * overloads taking a vertex or edge table answer as the ones without.
 */
public class InMemoryStatisticsStore implements StatisticsStore {

  private record Edge(long src, long dst, String label) {
  }

  private final Map<Long, Set<String>> vertexLabels = new LinkedHashMap<>();
  private final List<Edge> edges = new ArrayList<>();
  private boolean labelHistogramAvailable = true;
  private boolean distributed = false;
  private double filterSelectivity = 0.5;

  public InMemoryStatisticsStore addVertex(long id, String... labels) {
    vertexLabels.put(id, Set.of(labels));
    return this;
  }

  /**
   * @param label
   *          the edge label, or null for none
   */
  public InMemoryStatisticsStore addEdge(long src, long dst, String label) {
    edges.add(new Edge(src, dst, label));
    return this;
  }

  public void setLabelHistogramAvailable(boolean labelHistogramAvailable) {
    this.labelHistogramAvailable = labelHistogramAvailable;
  }

  public void setDistributed(boolean distributed) {
    this.distributed = distributed;
  }

  /**
   * Sets the selectivity given for every filter: filters are not evaluated here.
   */
  public void setFilterSelectivity(double filterSelectivity) {
    this.filterSelectivity = filterSelectivity;
  }

  @Override
  public long getVertexLabelCount(VertexTable vertexTable, String label) {
    return getVertexLabelCount(label);
  }

  @Override
  public long getVertexLabelCount(String label) {
    return vertexLabels.values().stream().filter(labels -> labels.contains(label)).count();
  }

  @Override
  public long getVertexLabelCountLowerBound(VertexTable vertexTable, String label) {
    return getVertexLabelCount(label);
  }

  @Override
  public long getVertexLabelCountLowerBound(String label) {
    return getVertexLabelCount(label);
  }

  @Override
  public long getEdgeLabelCount(EdgeTable edgeTable, String label) {
    return getEdgeLabelCount(label);
  }

  @Override
  public long getEdgeLabelCount(String label) {
    return edges.stream().filter(edge -> label.equals(edge.label())).count();
  }

  @Override
  public long getEdgeLabelCountLowerBound(EdgeTable edgeTable, String label) {
    return getEdgeLabelCount(label);
  }

  @Override
  public long getEdgeLabelCountLowerBound(String label) {
    return getEdgeLabelCount(label);
  }

  @Override
  public double getFilterSelectivity(QueryExpression filter) {
    return filterSelectivity;
  }

  @Override
  public long getNumVertices(VertexTable vertexTable) {
    return getNumVertices();
  }

  @Override
  public long getNumVertices() {
    return vertexLabels.size();
  }

  @Override
  public long getNumEdges(EdgeTable edgeTable) {
    return getNumEdges();
  }

  @Override
  public long getNumEdges() {
    return edges.size();
  }

  @Override
  public long getVertexCardinality(VertexTable vertexTable, Set<String> labels) {
    return getVertexCardinality(labels);
  }

  /**
   * Sums the vertex count of each label; a null label stands for all vertices.
   */
  @Override
  public long getVertexCardinality(Set<String> labels) {
    return labels.stream().mapToLong(label -> label == null ? getNumVertices() : getVertexLabelCount(label)).sum();
  }

  @Override
  public boolean isLabelHistogramAvailable() {
    return labelHistogramAvailable;
  }

  @Override
  public double avgDegree(long numEdges, long numVertices) {
    return numEdges < 0 || numVertices < 0 ? -1 : (double) numEdges / numVertices;
  }

  /**
   * The expansion's cardinality over the count of vertices at the end that it expands from.
   */
  @Override
  public double avgDegree(Expansion expansion, QueryVertex vertex) {
    return avgDegree(expansion.getCardinality(),
        expansion.getNumberOfMatchingVertices(vertex != expansion.getSrcNode()));
  }

  /**
   * Counts the edges whose source, edge and destination labels are in the given sets; a null label matches any.
   */
  @Override
  public long sumOfPatternCount(Set<String> srcLabels, Set<String> edgeLabels, Set<String> dstLabels) {
    return edges.stream()
        .filter(edge -> hasLabelIn(vertexLabels.get(edge.src()), srcLabels)
            && (edgeLabels.contains(null) || edgeLabels.contains(edge.label()))
            && hasLabelIn(vertexLabels.get(edge.dst()), dstLabels))
        .count();
  }

  private static boolean hasLabelIn(Set<String> labels, Set<String> wanted) {
    return wanted.contains(null) || labels.stream().anyMatch(wanted::contains);
  }

  /**
   * The average out-degree, over edges with the given label (null any), of the vertices whose id or label is the
   * given vertex constant (null all).
   */
  @Override
  public double getDegree(QueryExpression.Constant vertexId, QueryExpression.Constant label) {
    List<Long> vertices = vertexLabels.keySet().stream()
        .filter(id -> vertexId == null || id.equals(vertexId.getValue())
            || vertexLabels.get(id).contains(vertexId.getValue()))
        .toList();
    long outEdges = edges.stream()
        .filter(edge -> vertices.contains(edge.src()) && (label == null || label.getValue().equals(edge.label())))
        .count();
    return vertices.isEmpty() ? 0 : avgDegree(outEdges, vertices.size());
  }

  @Override
  public long getVertexIdCardinality(QueryExpression.Constant filter) {
    return vertexLabels.containsKey(filter.getValue()) ? 1 : 0;
  }

  @Override
  public boolean hasVertexLabels(VertexTable vertexTable) {
    return hasVertexLabels();
  }

  @Override
  public boolean hasVertexLabels() {
    return vertexLabels.values().stream().anyMatch(labels -> !labels.isEmpty());
  }

  @Override
  public boolean hasEdgeLabel(EdgeTable edgeTable) {
    return hasEdgeLabel();
  }

  @Override
  public boolean hasEdgeLabel() {
    return edges.stream().anyMatch(edge -> edge.label() != null);
  }

  @Override
  public boolean isDistributed() {
    return distributed;
  }
}
