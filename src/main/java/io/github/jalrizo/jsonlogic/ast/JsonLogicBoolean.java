/*
 * Boolean literal node with two shared instances, TRUE and FALSE; the private constructor keeps
 * these two the only ones.
 */
package io.github.jalrizo.jsonlogic.ast;

public final class JsonLogicBoolean implements JsonLogicPrimitive<Boolean> {
  public static final JsonLogicBoolean TRUE = new JsonLogicBoolean(true);
  public static final JsonLogicBoolean FALSE = new JsonLogicBoolean(false);

  private final boolean value;

  private JsonLogicBoolean(boolean value) {
    this.value = value;
  }

  @Override
  public JsonLogicPrimitiveType getPrimitiveType() {
    return JsonLogicPrimitiveType.BOOLEAN;
  }

  @Override
  public Boolean getValue() {
    return value;
  }
}
