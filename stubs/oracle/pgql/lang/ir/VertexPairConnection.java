/*
 * Stand-in: part of the query IR of the query-language library that this project imports, which can't be had
 * here. Written from this project's calls; callers build the IR by hand.
 */
package oracle.pgql.lang.ir;

/**
 * An edge or a path between a source and a destination vertex.
 */
public abstract class VertexPairConnection extends QueryVariable {

  private final QueryVertex src;
  private final QueryVertex dst;

  protected VertexPairConnection(QueryVertex src, QueryVertex dst, String name) {
    super(name);
    this.src = src;
    this.dst = dst;
  }

  public QueryVertex getSrc() {
    return src;
  }

  public QueryVertex getDst() {
    return dst;
  }
}
