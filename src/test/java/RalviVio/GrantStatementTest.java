/*
 * Checks that GRANT statements parse into privileges, object type, target and grantees, and that a
 * missing ON or TO is a syntax error.
 */
package RalviVio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class GrantStatementTest {

  @Test
  void grantIsParsedIntoPrivilegesObjectAndGrantees() {
    // A quoted user@host grantee is reduced to its user name, and PROCEDURE with an
    // owner-qualified name splits into owner and name.
    GrantStatement g = (GrantStatement) SqlStatement.parse(
        "GRANT SELECT, INSERT ON PROCEDURE shop.p TO alice, 'bob'@'localhost'").getStatement();
    assertEquals(List.of("SELECT", "INSERT"), g.getPrivileges());
    assertEquals(ObjectType.PROCEDURE, g.getObjectType());
    assertEquals("shop", g.getTarget().getOwner());
    assertEquals("p", g.getTarget().getName());
    assertEquals(List.of("alice", "bob"), g.getGrantees());
  }

  @Test
  void aNameWithoutOwnerDefaultsToATable() {
    GrantStatement g = (GrantStatement) SqlStatement.parse("GRANT ALL ON t TO x").getStatement();
    assertEquals(ObjectType.TABLE, g.getObjectType());
    assertNull(g.getTarget().getOwner());
    assertEquals("t", g.getTarget().getName());
    // The clone shares the grantee list with the original rather than copying it.
    GrantStatement copy = (GrantStatement) g.clone();
    assertSame(g.getGrantees(), copy.getGrantees());
  }

  @Test
  void aMissingKeywordIsASyntaxError() {
    assertThrows(ParseException.class, () -> SqlStatement.parse("GRANT SELECT TO x"));
    assertThrows(ParseException.class, () -> SqlStatement.parse("GRANT SELECT ON t"));
  }
}
