package oracle.pgx.runtime;

import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * List of PGQL functions.
 */
public enum PgqlFunction {
  ID,
  IN_DEGREE,
  OUT_DEGREE,
  HAS_PROP,
  JAVA_REGEXP_LIKE,
  LABEL,
  LABELS,
  HAS_LABEL,
  ALL_DIFFERENT,

  ST_X,
  ST_Y,
  ST_POINTFROMTEXT,

  TO_DATE,
  TO_TIME,
  TO_TIMESTAMP,

  ABS,
  CEIL,
  CEILING,
  FLOOR,
  ROUND;

  private static final Logger LOG = LoggerFactory.getLogger(PgqlFunction.class);

  /*
   * Helpers for case-insensitive valueOf.
   */

  public static PgqlFunction valueOfCaseInsensitive(String functionName) {
    // The name is uppercased with the root locale before lookup, so the default locale does not
    // change the result; a null name throws NullPointerException.
    return PgqlFunction.valueOf(functionName.toUpperCase(Locale.ROOT));
  }

  /**
   * An unknown name gives an empty Optional instead of an IllegalArgumentException; a null name
   * still throws.
   */
  public static Optional<PgqlFunction> tryValueOfCaseInsensitive(String functionName) {
    try {
      return Optional.of(valueOfCaseInsensitive(functionName));
    } catch (IllegalArgumentException e) {
      // handled below
    }
    return Optional.empty();
  }

}
