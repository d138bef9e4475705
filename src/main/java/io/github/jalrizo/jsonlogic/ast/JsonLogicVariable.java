/*
 * Variable node that keeps both the name and the default as nodes rather than plain values, so
 * either one can be any parsed node; both are returned as given.
 */
package io.github.jalrizo.jsonlogic.ast;

/**
 * A {"var": [name, default]} reference.
 */
public final class JsonLogicVariable implements JsonLogicNode {
  private final JsonLogicNode key;
  private final JsonLogicNode defaultValue;

  public JsonLogicVariable(JsonLogicNode key, JsonLogicNode defaultValue) {
    this.key = key;
    this.defaultValue = defaultValue;
  }

  @Override
  public JsonLogicNodeType getType() {
    return JsonLogicNodeType.VARIABLE;
  }

  public JsonLogicNode getKey() {
    return key;
  }

  public JsonLogicNode getDefaultValue() {
    return defaultValue;
  }
}
