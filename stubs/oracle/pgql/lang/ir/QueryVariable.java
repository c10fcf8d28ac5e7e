/*
 * Stand-in: part of the query IR of the query-language library that this project imports, which can't be had
 * here. Written from this project's calls; callers build the IR by hand.
 */
package oracle.pgql.lang.ir;

/**
 * A variable of a query. Variables compare by identity; the hash code comes from the name, so that hashed
 * collections iterate in the same order from run to run.
 */
public abstract class QueryVariable {

  public enum VariableType {
    VERTEX,
    EDGE,
    PATH,
    EXP_AS_VAR
  }

  private final String name;

  protected QueryVariable(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public abstract VariableType getVariableType();

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
