/*
 * Turns JSON Logic text into a tree of nodes. Gson parses the text, and a recursive parse maps
 * each JSON element to a node type. A path string beginning at "$" is carried down so each error
 * can name its location. Single-key objects become operations, except that "var" becomes a
 * variable node with an optional default.
 */
package io.github.jalrizo.jsonlogic.ast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class JsonLogicParser {
  private static final JsonParser PARSER = new JsonParser();

  private JsonLogicParser() {
    // Purposely left empty
  }

  public static JsonLogicNode parse(String jsonLogic) throws JsonLogicParseException {
    try {
      return parse(PARSER.parse(jsonLogic));
    } catch (JsonSyntaxException ex) {
      // Syntax errors are reported at the root path "$", because no node location is available at
      // this stage.
      throw new JsonLogicParseException(ex, "$");
    }
  }

  private static JsonLogicNode parse(JsonElement jsonElement) throws JsonLogicParseException {
    return parse(jsonElement, "$");
  }

  private static JsonLogicNode parse(JsonElement jsonElement, String path) throws JsonLogicParseException {
    if (jsonElement.isJsonNull()) {
      return JsonLogicNull.NULL;
    } else if (jsonElement.isJsonPrimitive()) {
      JsonPrimitive jsonPrimitive = jsonElement.getAsJsonPrimitive();

      if (jsonPrimitive.isString()) {
        return new JsonLogicString(jsonPrimitive.getAsString());
      } else if (jsonPrimitive.isNumber()) {
        return new JsonLogicNumber(jsonPrimitive.getAsNumber());
      } else if (jsonPrimitive.isBoolean() && jsonPrimitive.getAsBoolean()) {
        return JsonLogicBoolean.TRUE;
      }

      // Strings, numbers and true return earlier, so a false boolean ends up here.
      return JsonLogicBoolean.FALSE;
    } else if (jsonElement.isJsonArray()) {
      JsonArray jsonArray = jsonElement.getAsJsonArray();
      List<JsonLogicNode> values = new ArrayList<>(jsonArray.size());
      int i = 0;

      for (JsonElement element : jsonArray) {
        // Each element's path extends the parent's, so the third element of the root array parses
        // at "$[2]".
        values.add(parse(element, String.format("%s[%d]", path, i++)));
      }

      return new JsonLogicArray(values);
    } else {
      JsonObject jsonObject = jsonElement.getAsJsonObject();

      // Empty objects and objects with several keys are both rejected. For example, {"a":1,"b":2}
      // fails with "found 2" at the current path.
      if (jsonObject.keySet().size() != 1) {
        throw new JsonLogicParseException(
          "objects must have exactly 1 key defined, found " + jsonObject.keySet().size(), path);
      }

      // With exactly one key, findAny always returns that key.
      String key = jsonObject.keySet().stream().findAny().get();
      JsonLogicNode arguments = parse(jsonObject.get(key), String.format("%s.%s", path, key));
      JsonLogicArray argumentsArray;

      if (arguments instanceof JsonLogicArray) {
        argumentsArray = (JsonLogicArray)arguments;
      } else {
        // A non-array argument is wrapped, so {"not":true} gets one argument, while {"+":[1,2]}
        // keeps two.
        argumentsArray = new JsonLogicArray(Collections.singletonList(arguments));
      }

      if ("var".equals(key)) {
        // {"var":["a",5]} gives name "a" and default 5. {"var":"a"} gives default NULL, and
        // {"var":[]} gives a NULL name.
        JsonLogicNode defaultValue = argumentsArray.size() > 1 ? argumentsArray.get(1) : JsonLogicNull.NULL;

        return new JsonLogicVariable(
          argumentsArray.size() < 1 ? JsonLogicNull.NULL : argumentsArray.get(0),
          defaultValue);
      }

      // Every other key becomes an operation, and operator names are not checked here.
      return new JsonLogicOperation(key, argumentsArray);
    }
  }
}
