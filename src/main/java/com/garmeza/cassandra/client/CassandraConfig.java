/*
 * Holds the Cassandra host and port plus the Consul watch settings, filled in from JSON by the
 * converter. Lombok generates the accessors and equals. The client compares old and new configs
 * with equals to decide whether to reconnect.
 */
package com.garmeza.cassandra.client;

import static io.vertx.codegen.annotations.GenIgnore.PERMITTED_TYPE;

import com.garmeza.config.constant.Constants;
import com.typesafe.config.Optional;

import io.vertx.cassandra.CassandraClientOptions;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.codegen.annotations.GenIgnore;
import io.vertx.core.json.JsonObject;

import lombok.Data;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Data
@DataObject(generateConverter = true)
@Slf4j
public class CassandraConfig {
  static final String DEFAULT_HOST = "127.0.0.1";
  static final int DEFAULT_PORT = 9042;
  /**
   * The key path is built from the namespace, service name and environment constants, so it is
   * fixed when the class loads.
   */
  static final String DEFAULT_CONSUL_KEY =
      "d11/"
          + Constants.NAMESPACE
          + "/"
          + Constants.SERVICE_NAME
          + "/"
          + Constants.ENV
          + "/cassandra.json";
  static final long DEFAULT_CONSUL_WATCH_TIMEOUT = 45;

  @NonNull private String host = DEFAULT_HOST;
  @NonNull private Integer port = DEFAULT_PORT;

  @Optional private String consulKey = DEFAULT_CONSUL_KEY;

  @Optional private Long consulWatchTimeout = DEFAULT_CONSUL_WATCH_TIMEOUT;

  /**
   * When true, the client registers a watch on consulKey after connecting, and a change to that
   * key triggers a reconnect.
   */
  @Optional private boolean useResetConnection = false;

  /**
   * Constructor
   *
   * @param json the json
   */
  public CassandraConfig(JsonObject json) {
    log.debug("Creating CassandraConfig from {}", json);
    // Keys that are missing, or whose values have the wrong type, keep the defaults set on the
    // fields above.
    CassandraConfigConverter.fromJson(json, this);
    log.debug("new CassandraConfig : {}", this);
  }

  @GenIgnore(PERMITTED_TYPE)
  public CassandraClientOptions getCassandraOptions() {
    // Only host and port go into the options. The Consul fields are left out.
    return new CassandraClientOptions().addContactPoint(getHost()).setPort(getPort());
  }

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    CassandraConfigConverter.toJson(this, json);
    return json;
  }
}
