/*
 * Tests a script engine by loading markup with ScriptLoader.load, running it against one
 * CacheContext, and reading the text it writes back from a byte stream. The constructor fills the
 * context's default item and an "order" item, and every test reads those values. The tests cover
 * rsb:if, rsb:notnull and rsb:else conditions, rsb:unset, bracketed expressions with formatter
 * chains, the error message for each misuse, rendering a loaded script as code, and registry reads
 * that fail.
 */
package RalviVio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class ScriptTest {
  /**
   * Script output goes here; run() resets it first so each call returns only its own script's
   * text.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  /**
   * Never reset, so the cache check in the expression test sees only that test's first run,
   * written again here.
   */
  private final ByteArrayOutputStream cache = new ByteArrayOutputStream();
  private final CacheContext context;

  ScriptTest() throws Exception {
    context = new CacheContext(out, cache, new ErrorLogger(null));
    // Unqualified names such as [name] resolve against this default item, while dotted names such
    // as order.status reach the item stored under "order".
    AttributeRecord input = context.getDefaultItem();
    input.set("name", "alice");
    input.set("n", "10");
    input.set("empty", "");
    input.set("big", "1234.5");
    input.set("path", "/data/in/file.txt");
    input.set("q", "a%20b%2Fc");
    AttributeRecord order = new AttributeRecord();
    order.set("status", "open");
    order.add("tags", "a");
    // Two values under one name make order.tags multi-valued, which the equals operator rejects.
    order.add("tags", "b");
    context.putItem("order", order);
  }

  private String run(String script) throws Exception {
    out.reset();
    ScriptLoader.run(ScriptLoader.load(script), context);
    return out.toString(StandardCharsets.UTF_8);
  }

  private String error(String script) {
    // Returns the FunctionException message so callers can check the wording with contains.
    return assertThrows(FunctionException.class, () -> run(script)).getMessage();
  }

  @Test
  void ifTestsEachOperatorAndRunsTheElseBranch() throws Exception {
    // Each true condition adds one letter. "L" is expected although 'abc' is not a number; "h"
    // comes from the else branch because empty has no value; "X" holds since 10 * 2 == 20 and "x"
    // differs from "open"; the two "no" bodies must never appear.
    assertEquals("EINGL0ShX!", run(String.join("\n",
        "<rsb:if attr='name' value='alice' operator='equals'>E</rsb:if>",
        "<rsb:if attr='name' value='ALICE' operator='equalsignorecase'>I</rsb:if>",
        "<rsb:if attr='name' value='bob' operator='notequals'>N</rsb:if>",
        "<rsb:if attr='n' value='9' operator='greaterthan'>G</rsb:if>",
        "<rsb:if attr='n' value='abc' operator='lessthan'>L</rsb:if>",
        "<rsb:if attr='missing' operator='null'>0</rsb:if>",
        "<rsb:if attr='order.status'>S</rsb:if>",
        "<rsb:if attr='empty' operator='hasvalue'>H<rsb:else>h</rsb:else></rsb:if>",
        "<rsb:if exp='[n] * 2 == 20 and (\"x\" != [order.status] or 1 > 2)'>X</rsb:if>",
        "<rsb:if exp='[n] &lt; 5'>no</rsb:if>",
        "<rsb:notnull attr='name'>!</rsb:notnull>",
        "<rsb:notnull item='nosuch'>no</rsb:notnull>")));
    // With break, the body "B" is still written, but the "C" after the tag is skipped.
    assertEquals("AB", run("A<rsb:if attr='name' action='break'>B</rsb:if>C"));
    // Continue on a true condition with an empty body also drops the rest of the script.
    assertEquals("A", run("A<rsb:if attr='missing' operator='null' action='continue'/>C"));
  }

  @Test
  void ifReportsItsMisuse() {
    assertTrue(error("<rsb:if item='order'>x</rsb:if>").contains("Attribute 'attr' or 'exp' must be specified"));
    assertTrue(error("<rsb:if attr='name' bogus='1'/>").contains("Unknown attribute bogus."));
    assertTrue(error("<rsb:notnull value='1'/>").contains("Unknown attribute value."));
    // When the named item is missing, only the null and notnull operators may be used.
    assertTrue(error("<rsb:if item='nosuch' attr='x' operator='equals' value='1'/>")
        .contains("Item nosuch does not exist, only null and notnull operators can be evaluated."));
    assertTrue(error("<rsb:if attr='order.tags' operator='equals'/>").contains("has more than one value"));
    assertTrue(error("<rsb:if exp='(1 + '/>").contains("Cannot parse expression: (1 + ."));
    assertTrue(error("<rsb:if exp='[name] - 1'/>").contains("Failed to eval expression"));
    assertTrue(error("<rsb:else>x</rsb:else>").contains("rsb:else must stand in a conditional tag."));
    assertTrue(error("<rsb:push/>").contains("The tag rsb:push is not known."));
  }

  @Test
  void unsetRemovesAttributesAndItemsButNotBuiltInOnes() throws Exception {
    assertEquals("gone", run("<rsb:unset attr='order.status'/><rsb:if attr='order.status' operator='null'>gone</rsb:if>"));
    assertEquals("b", run("<rsb:unset attr='big'/><rsb:if attr='big'>a<rsb:else>b</rsb:else></rsb:if>"));
    // Removing a whole item with a namespace makes its attributes test as null.
    assertEquals("none", run("<rsb:unset item='order' ns='x:http://example.org/x'/>"
        + "<rsb:if item='order' attr='tags' operator='null'>none</rsb:if>"));
    assertNull(context.getItem("order"));
    // Unsetting an item that does not exist writes nothing and raises no error.
    assertEquals("", run("<rsb:unset item='nosuch' ns='x:http://example.org/x'/>"));
    assertTrue(error("<rsb:unset item='_'/>").contains("You cannot delete an item whose name start with _"));
    assertTrue(error("<rsb:unset item='order' nope='1'/>").contains("Unknown attribute \"nope\"."));
  }

  @Test
  void expressionsWriteTextAttributesAndFormatterChains() throws Exception {
    // Backslashes keep [x] literal, and decimal(1) turns 10 into 10.0.
    assertEquals("Hi alice, 10.0 [x]", run("Hi [name], [n | decimal(1)] \\[x\\]"));
    assertEquals("Hi alice, 10.0 [x]", cache.toString(StandardCharsets.UTF_8));
    // A formatter argument can hold its own bracketed expression, here giving "open".
    assertEquals("<a name=\"open\">alice</a>", run("[name | anchor(\"[order.status]\")]"));
    // decimal with no argument gives two places with grouping, 1234.5 becomes 1,234.50, and anchor
    // escapes the quote as &quot;.
    assertEquals("<a name=\"a&quot;b\">1,234.50</a>", run("[big | decimal | anchor('a\"b')]"));
    // An attribute missing from an existing item writes nothing.
    assertEquals("x", run("[order.nosuch]x"));
    assertTrue(error("Hi [name").contains("Malformed formatter"));
    assertTrue(error("[name | nope]").contains("The formatter 'nope' is not known."));
  }

  @Test
  void eachFormatterByItsName() throws Exception {
    // directory keeps the path up to its last separator.
    assertEquals("/data/in", run("[path | directory]"));
    assertEquals("a b/c", run("[q | urldecode]"));
    assertEquals("10.00 1,234.50", run("[n | decimal] [big | decimal(2)]"));
    assertEquals(new File(".").getCanonicalPath(), run("[getcwd()]"));
    assertTrue(error("[name | anchor()]").contains("You must set one parameter."));
    // "%zz" is not a valid percent escape, so urldecode must fail.
    context.getDefaultItem().set("q", "%zz");
    assertTrue(error("[q | urldecode]").contains("is not URL-encoded"));
  }

  @Test
  void writesAScriptOutAsCode() throws Exception {
    TagNode script = ScriptLoader.load("<rsb:if attr='name' value='x' operator='equals' action='break'>"
        + "<rsb:unset item='order'/><rsb:else><rsb:unset attr='n'/></rsb:else></rsb:if>");
    CodeWriter code = new CodeWriter();
    ((Renderable) script.handler).writeTo(code);
    // Position suffixes " at line:col" are stripped before comparing. Break turns into a throw
    // after the if body.
    assertEquals(String.join("\n",
        "// rsb:if",
        "if (RSBIfKeyWord.Exec(new RSBIfKeyWord(null, \"name\", \"equals\", \"x\", null, \"break\"), ctx)) {",
        "  // rsb:unset",
        "  RSBUnsetKeyWord.Exec(new RSBUnsetKeyWord(\"order\", null, null), ctx);",
        "  throw new RSBBreakException(null);",
        "} else {",
        "  // rsb:unset",
        "  RSBUnsetKeyWord.Exec(new RSBUnsetKeyWord(null, \"n\", null), ctx);",
        "}", ""), code.toString().replaceAll(" at \\d+:\\d+", ""));
    CodeWriter built = new CodeWriter();
    // Built directly with a null action, so only the opening line is checked.
    new RsbIfTag(null, "name", "equals", "x", null, null).writeTo(built);
    assertTrue(built.toString().startsWith("if (RSBIfKeyWord.Exec(new RSBIfKeyWord(null, \"name\", \"equals\", \"x\", null, null), ctx)) {"),
        built.toString());
  }

  @Test
  void registryStringsFailWithoutWindows() {
    // Each of these hive values is expected to fail with the readString prefix, while hive 5 gets
    // the unsupported message.
    for (int hive : new int[] { -2147483646, -2147483647 }) {
      AuthException e = assertThrows(AuthException.class, () -> WindowsRegistryReader.readRegistryString(hive,
          "Keyboard Layout\\Preload", "1"));
      assertTrue(e.getMessage().startsWith("Failed to readString. ("), e.getMessage());
    }
    assertEquals("Registry is not supported. (hkey=5)",
        assertThrows(AuthException.class, () -> WindowsRegistryReader.readRegistryString(5, "Software", "v")).getMessage());
  }
}
