package io.github.jalrizo.jsonlogic.ast;

/**
 * Thrown when an expression can't be parsed; the JSON path ("$", "$.if[1]", ...) tells where.
 */
public class JsonLogicParseException extends Exception {
  private final String jsonPath;

  public JsonLogicParseException(String message, String jsonPath) {
    // The path is appended to the message: "bad value" and "$.if[1]" give "bad value at $.if[1]".
    // getJsonPath returns the path alone.
    super(message + " at " + jsonPath);
    this.jsonPath = jsonPath;
  }

  public JsonLogicParseException(Throwable cause, String jsonPath) {
    // Takes the cause's message. A cause with no message gives "null at $".
    super(cause.getMessage() + " at " + jsonPath, cause);
    this.jsonPath = jsonPath;
  }

  public String getJsonPath() {
    return jsonPath;
  }
}
