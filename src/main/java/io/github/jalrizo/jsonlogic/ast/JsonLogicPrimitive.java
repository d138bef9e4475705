/*
 * A leaf node holding a typed value, reporting the PRIMITIVE node type by default.
 */
package io.github.jalrizo.jsonlogic.ast;

public interface JsonLogicPrimitive<T> extends JsonLogicNode {
  @Override
  default JsonLogicNodeType getType() {
    return JsonLogicNodeType.PRIMITIVE;
  }

  JsonLogicPrimitiveType getPrimitiveType();

  T getValue();
}
