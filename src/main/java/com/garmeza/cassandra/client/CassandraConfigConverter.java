/*
 * Copies CassandraConfig fields to and from JSON, matching on the field names as keys. Reading
 * sets a field only when its key holds a value of the expected type. Writing skips null fields but
 * always writes the boolean.
 */
package com.garmeza.cassandra.client;

import io.vertx.core.json.JsonObject;

import java.util.Map;

/** Converter and mapper for {@link com.garmeza.cassandra.client.CassandraConfig}. NOTE: This class has been automatically generated from the {@link com.garmeza.cassandra.client.CassandraConfig} original class using Vert.x codegen. */
public class CassandraConfigConverter {

  /**
   * Unknown keys are ignored. A wrong-typed value, such as port given as the string "9042", is
   * silently skipped and leaves the field unchanged.
   */
  public static void fromJson(Iterable<java.util.Map.Entry<String, Object>> json, CassandraConfig obj) {
    for (java.util.Map.Entry<String, Object> member : json) {
      switch (member.getKey()) {
        case "consulKey":
          if (member.getValue() instanceof String) {
            obj.setConsulKey((String)member.getValue());
          }
          break;
        case "consulWatchTimeout":
          if (member.getValue() instanceof Number) {
            // longValue truncates fractional numbers, so 45.9 becomes 45.
            obj.setConsulWatchTimeout(((Number)member.getValue()).longValue());
          }
          break;
        case "host":
          if (member.getValue() instanceof String) {
            obj.setHost((String)member.getValue());
          }
          break;
        case "port":
          if (member.getValue() instanceof Number) {
            // intValue truncates fractions and wraps values outside the int range.
            obj.setPort(((Number)member.getValue()).intValue());
          }
          break;
        case "useResetConnection":
          if (member.getValue() instanceof Boolean) {
            obj.setUseResetConnection((Boolean)member.getValue());
          }
          break;
      }
    }
  }

  public static void toJson(CassandraConfig obj, JsonObject json) {
    // Writes into the JsonObject's backing map, so the given object is filled in place.
    toJson(obj, json.getMap());
  }

  public static void toJson(CassandraConfig obj, java.util.Map<String, Object> json) {
    // Null fields are left out rather than written as JSON null.
    if (obj.getConsulKey() != null) {
      json.put("consulKey", obj.getConsulKey());
    }
    if (obj.getConsulWatchTimeout() != null) {
      json.put("consulWatchTimeout", obj.getConsulWatchTimeout());
    }
    if (obj.getHost() != null) {
      json.put("host", obj.getHost());
    }
    if (obj.getPort() != null) {
      json.put("port", obj.getPort());
    }
    // A primitive boolean cannot be null, so this key is always present.
    json.put("useResetConnection", obj.isUseResetConnection());
  }
}
