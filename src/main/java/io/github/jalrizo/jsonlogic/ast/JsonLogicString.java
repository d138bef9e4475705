/*
 * String literal node that keeps its text as given and reports the STRING kind.
 */
package io.github.jalrizo.jsonlogic.ast;

public final class JsonLogicString implements JsonLogicPrimitive<String> {
  private final String value;

  public JsonLogicString(String value) {
    this.value = value;
  }

  @Override
  public JsonLogicPrimitiveType getPrimitiveType() {
    return JsonLogicPrimitiveType.STRING;
  }

  @Override
  public String getValue() {
    return value;
  }
}
