package io.github.jalrizo.jsonlogic.ast;

/**
 * A node of a parsed JSON logic expression.
 */
public interface JsonLogicNode {
  /**
   * Tells the node's kind before a cast; primitives are told apart further by
   * JsonLogicPrimitiveType.
   */
  JsonLogicNodeType getType();
}
