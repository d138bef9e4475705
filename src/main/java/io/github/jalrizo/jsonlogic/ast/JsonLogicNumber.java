/*
 * Number literal node; any Number given is stored as a double, so for example 3 reads back as 3.0.
 */
package io.github.jalrizo.jsonlogic.ast;

public final class JsonLogicNumber implements JsonLogicPrimitive<Double> {
  private final double value;

  public JsonLogicNumber(Number value) {
    this.value = value.doubleValue();
  }

  @Override
  public JsonLogicPrimitiveType getPrimitiveType() {
    return JsonLogicPrimitiveType.NUMBER;
  }

  @Override
  public Double getValue() {
    return value;
  }
}
