package oracle.pgx.config;

/**
 * How pattern variables may bind: under homomorphism two variables may bind the same element, under isomorphism
 * they may not.
 */
public enum PatternMatchingSemantic {
  HOMOMORPHISM,
  /**
   * Under ISOMORPHISM the planner refuses a disconnected pattern instead of building a cartesian
   * product.
   */
  ISOMORPHISM
}
