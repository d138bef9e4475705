/*
 * The four literal kinds that a primitive node reports through getPrimitiveType.
 */
package io.github.jalrizo.jsonlogic.ast;

public enum JsonLogicPrimitiveType {
  STRING,
  NUMBER,
  BOOLEAN,
  NULL
}
