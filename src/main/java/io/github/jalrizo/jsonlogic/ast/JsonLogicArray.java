/*
 * Array node over the ordered child nodes it was given; size and get read straight through to that
 * list.
 */
package io.github.jalrizo.jsonlogic.ast;

import java.util.List;

public final class JsonLogicArray implements JsonLogicNode {
  private final List<JsonLogicNode> elements;

  public JsonLogicArray(List<JsonLogicNode> elements) {
    this.elements = elements;
  }

  @Override
  public JsonLogicNodeType getType() {
    return JsonLogicNodeType.ARRAY;
  }

  public int size() {
    return elements.size();
  }

  public JsonLogicNode get(int index) {
    return elements.get(index);
  }
}
