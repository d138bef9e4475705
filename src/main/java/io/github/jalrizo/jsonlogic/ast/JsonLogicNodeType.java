/*
 * The kinds of node a parsed expression holds, as reported by getType.
 */
package io.github.jalrizo.jsonlogic.ast;

public enum JsonLogicNodeType {
  PRIMITIVE,
  ARRAY,
  VARIABLE,
  OPERATION
}
