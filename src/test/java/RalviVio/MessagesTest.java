/*
 * Checks how ErrorFactory and Messages format and translate messages, what state, code and cause
 * their exceptions carry, and how ExceptionUtils picks the text of an exception. The language is a
 * static setting shared by all callers, so the translation test puts English back in a finally
 * block.
 */
package RalviVio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class MessagesTest {

  @Test
  void messagesAreFormattedAndTranslated() {
    assertEquals("Operator 'LIKE' not supported.",
        ErrorFactory.formatMessage(ErrorFactory.OPERATOR_NOT_SUPPORTED, "LIKE"));
    // A pattern given no arguments comes back with its placeholder untouched.
    assertEquals("no {0} here", ErrorFactory.formatMessage("no {0} here"));
    try {
      Messages.setLanguage(Messages.LANG_JP);
      assertEquals("'objectname'入力属性を指定する必要があります。",
          ErrorFactory.formatMessage("The 'objectname' input attribute must be specified."));
      // Text that has no translation passes through unchanged.
      assertEquals("not in the table", ErrorFactory.formatMessage("not in the table"));
    } finally {
      Messages.setLanguage(Messages.LANG_EN);
    }
  }

  @Test
  void exceptionsCarryStateCodeAndDetail() {
    ApiException e = ErrorFactory.createException("QueryBulk", "Failed [{0}].", "x");
    assertTrue(e instanceof FunctionException);
    assertEquals("QueryBulk", e.getState());
    assertEquals("Failed [x].", e.getMessage());

    IOException cause = new IOException("disk full");
    FunctionException withCause = Messages.createException(ErrorFactory.INSTANCE, "500", "Write",
        cause, new Object[0]);
    assertSame(cause, withCause.getCause());

    // Wrapping an ApiException keeps its numeric code, here 114.
    assertEquals(114, new ApiException(new ApiException(114, "Revoker")).getCode());
    assertEquals("Field 'Name' can not be grouped in a query call.",
        new ApiException("500", ErrorFactory.FIELD_NOT_GROUPABLE, "Name").getMessage());
  }

  @Test
  void exceptionTextFallsBackToCauseThenClass() {
    assertEquals("disk full", ExceptionUtils.getMessage(new IOException("disk full")));
    // This exception has no message of its own, so the text comes from its cause.
    assertEquals("inner", ExceptionUtils.getMessage(new RuntimeException(null, new IOException("inner"))));
    assertEquals("java.lang.NullPointerException", ExceptionUtils.getMessage(new NullPointerException()));
  }
}
