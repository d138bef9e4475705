/*
 * Operation node that pairs an operator name with its arguments as one array node; both are kept
 * and returned as given.
 */
package io.github.jalrizo.jsonlogic.ast;

public final class JsonLogicOperation implements JsonLogicNode {
  private final String operator;
  private final JsonLogicArray arguments;

  public JsonLogicOperation(String operator, JsonLogicArray arguments) {
    this.operator = operator;
    this.arguments = arguments;
  }

  @Override
  public JsonLogicNodeType getType() {
    return JsonLogicNodeType.OPERATION;
  }

  public String getOperator() {
    return operator;
  }

  public JsonLogicArray getArguments() {
    return arguments;
  }
}
