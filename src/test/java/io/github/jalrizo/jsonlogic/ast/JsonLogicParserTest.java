/*
 * Checks that JsonLogicParser.parse turns JSON text into a tree of operation, variable, array and
 * primitive nodes. It also checks that bad input raises JsonLogicParseException with the JSON path
 * where parsing failed.
 */
package io.github.jalrizo.jsonlogic.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class JsonLogicParserTest {
  @Test
  public void parsesNestedOperationsVariablesAndArrays() throws JsonLogicParseException {
    // The input nests three arguments under "and": an equality whose var has key "a" and default
    // 3, an "in" test over a literal array, and a var with a bare string key.
    JsonLogicOperation and = (JsonLogicOperation) JsonLogicParser.parse(
        "{\"and\": [{\"==\": [{\"var\": [\"a\", 3]}, 1.5]}, {\"in\": [\"x\", [\"x\", true, null]]}, {\"var\": \"b\"}]}");
    assertEquals("and", and.getOperator());
    assertEquals(3, and.getArguments().size());

    JsonLogicOperation equals = (JsonLogicOperation) and.getArguments().get(0);
    JsonLogicVariable a = (JsonLogicVariable) equals.getArguments().get(0);
    assertEquals("a", ((JsonLogicString) a.getKey()).getValue());
    // The JSON 3 comes back as the double 3.0, and the delta of 0 demands an exact match.
    assertEquals(3.0, ((JsonLogicNumber) a.getDefaultValue()).getValue(), 0);
    assertEquals(1.5, ((JsonLogicNumber) equals.getArguments().get(1)).getValue(), 0);

    JsonLogicArray list = (JsonLogicArray) ((JsonLogicOperation) and.getArguments().get(1)).getArguments().get(1);
    assertEquals(JsonLogicNodeType.ARRAY, list.getType());
    // true and null parse to shared singletons, so identity is asserted rather than equality.
    assertSame(JsonLogicBoolean.TRUE, list.get(1));
    assertSame(JsonLogicNull.NULL, list.get(2));
    assertEquals(JsonLogicPrimitiveType.NULL, ((JsonLogicPrimitive<?>) list.get(2)).getPrimitiveType());

    // A lone argument is wrapped; a missing default is NULL.
    JsonLogicVariable b = (JsonLogicVariable) and.getArguments().get(2);
    assertEquals("b", ((JsonLogicString) b.getKey()).getValue());
    assertSame(JsonLogicNull.NULL, b.getDefaultValue());
  }

  @Test
  public void reportsErrorsWithTheirPath() {
    // A truncated document and an empty object both fail at the root "$". The two-key object
    // inside the if arguments is reported at "$.if[1]".
    assertEquals("$", assertThrows(JsonLogicParseException.class,
        () -> JsonLogicParser.parse("{\"==\": [1,")).getJsonPath());
    assertEquals("$.if[1]", assertThrows(JsonLogicParseException.class,
        () -> JsonLogicParser.parse("{\"if\": [true, {\"a\": 1, \"b\": 2}]}")).getJsonPath());
    assertEquals("$", assertThrows(JsonLogicParseException.class,
        () -> JsonLogicParser.parse("{}")).getJsonPath());
  }
}
