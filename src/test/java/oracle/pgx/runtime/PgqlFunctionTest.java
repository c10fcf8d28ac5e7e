/*
 * Checks that PgqlFunction lookups ignore letter case and that the Optional form reports an
 * unknown name as empty.
 */
package oracle.pgx.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class PgqlFunctionTest {

  @Test
  void looksUpFunctionsInAnyCaseAndGivesEmptyForUnknownNames() {
    assertEquals(PgqlFunction.HAS_LABEL, PgqlFunction.valueOfCaseInsensitive("has_Label"));
    assertEquals(Optional.of(PgqlFunction.ID), PgqlFunction.tryValueOfCaseInsensitive("id"));
    // The test expects an empty Optional here rather than an exception.
    assertTrue(PgqlFunction.tryValueOfCaseInsensitive("no_such_function").isEmpty());
  }
}
