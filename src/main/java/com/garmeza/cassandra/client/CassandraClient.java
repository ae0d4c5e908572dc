/*
 * Declares a Cassandra client that is built from a Vert.x instance and a config retriever. connect
 * reads the config, applies any option configurers and creates the underlying client, which
 * getCassandraClient then returns. A JSON-to-config transformer and option configurers can be set
 * to shape that step, and close releases the client.
 */
package com.garmeza.cassandra.client;

import com.garmeza.cassandra.client.impl.CassandraClientImpl;
import com.garmeza.common.util.ConfigUtils;

import io.vertx.cassandra.CassandraClientOptions;
import io.vertx.codegen.annotations.VertxGen;
import io.vertx.config.ConfigRetriever;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.function.Function;

@VertxGen
public interface CassandraClient extends AutoCloseable {

  static CassandraClient create(Vertx vertx, ConfigRetriever configRetriever) {
    return new CassandraClientImpl(vertx, configRetriever);
  }

  static CassandraClient create(Vertx vertx) {
    // The empty string selects the default folder named cassandra.
    return create(vertx, "");
  }

  static CassandraClient create(Vertx vertx, String configType) {
    // A type of "read", for example, gives folder cassandra-read and the pattern
    // config/cassandra-read/cassandra-%s.conf.
    String folderName = configType.equals("") ? "cassandra" : "cassandra-" + configType;
    return create(
        vertx, ConfigUtils.getRetriever(vertx, "config/" + folderName + "/cassandra-%s.conf"));
  }

  void connect(Handler<AsyncResult<Void>> handler);

  io.vertx.cassandra.CassandraClient getCassandraClient();

  /**
   * The transformer turns each retrieved JSON config into a CassandraConfig.
   */
  void setJsonToConfigTransformer(Function<JsonObject, CassandraConfig> jsonToConfigTransformer);

  void addOptionsConfigurer(Function<CassandraClientOptions, Object> configFn);

  @Deprecated
  CassandraConfig getConfig();

  // Override the method that throws checked exception
  @Override
  void close();
}
