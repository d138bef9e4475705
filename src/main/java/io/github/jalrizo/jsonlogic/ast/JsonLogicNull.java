/*
 * The single null literal node: the private constructor leaves NULL as the one instance, and its
 * value is always null.
 */
package io.github.jalrizo.jsonlogic.ast;

public final class JsonLogicNull implements JsonLogicPrimitive<Object> {
  public static final JsonLogicNull NULL = new JsonLogicNull();

  private JsonLogicNull() {
    // Purposely left empty
  }

  @Override
  public JsonLogicPrimitiveType getPrimitiveType() {
    return JsonLogicPrimitiveType.NULL;
  }

  @Override
  public Object getValue() {
    return null;
  }
}
