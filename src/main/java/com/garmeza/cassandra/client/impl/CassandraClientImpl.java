package com.garmeza.cassandra.client.impl;

import com.datastax.driver.extras.codecs.jdk8.InstantCodec;
import com.garmeza.cassandra.client.CassandraClient;
import com.garmeza.cassandra.client.CassandraConfig;
import com.garmeza.common.util.SharedDataUtils;
import com.garmeza.config.utils.WatchUtils;
import com.timgroup.statsd.NonBlockingStatsDClient;
import com.timgroup.statsd.StatsDClient;

import io.vertx.cassandra.CassandraClientOptions;
import io.vertx.config.ConfigChange;
import io.vertx.config.ConfigRetriever;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.consul.KeyValue;
import io.vertx.ext.consul.Watch;
import io.vertx.ext.consul.WatchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.function.Function;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * Wraps a Vert.x Cassandra client and rebuilds it when the retrieved config changes, or
 * when the Consul key changes if that is enabled.
 */
@Slf4j
public class CassandraClientImpl implements CassandraClient {

  private final ConfigRetriever configRetriever;
  private final List<Function<CassandraClientOptions, Object>> optionsConfigurers =
      new ArrayList<>();
  private final Vertx vertx;
  private CassandraConfig cassandraConfig;
  private io.vertx.cassandra.CassandraClient cassandraClient;
  private Watch<KeyValue> reconnectWatch;
  private final StatsDClient d11DDClient;

  private Function<JsonObject, CassandraConfig> jsonToConfigTransformer = CassandraConfig::new;

  /**
   * Constructor
   *
   * @param vertx the vertx
   * @param configRetriever the configRetriever
   */
  public CassandraClientImpl(@NonNull Vertx vertx, @NonNull ConfigRetriever configRetriever) {
    this.vertx = vertx;
    this.configRetriever = configRetriever;
    // Added first, so it runs before any caller's configurer. It turns off JMX reporting and
    // registers the Instant codec.
    this.addOptionsConfigurer(
        options ->
            options
                .dataStaxClusterBuilder()
                .withoutJMXReporting()
                .getConfiguration()
                .getCodecRegistry()
                .register(InstantCodec.instance));
    // The StatsD client comes from Vert.x shared data and feeds the reset counter.
    this.d11DDClient =
        SharedDataUtils.getInstance(
            io.vertx.reactivex.core.Vertx.newInstance(vertx), NonBlockingStatsDClient.class);
    // Listening starts at construction, before connect has been called.
    addConfigListener();
  }

  /**
   * Get the Cassandra client
   *
   * @return the client
   */
  @Override
  public io.vertx.cassandra.CassandraClient getCassandraClient() {
    return cassandraClient;
  }

  /**
   * Connect to the Cassandra server
   *
   * @param handler the handler
   */
  @Override
  public void connect(Handler<AsyncResult<Void>> handler) {
    configRetriever.getConfig(
        configResult -> {
          if (configResult.succeeded()) {
            // The config is rebuilt on every connect, so a transformer set later takes effect on
            // the next reconnect.
            cassandraConfig = jsonToConfigTransformer.apply(configResult.result());
            CassandraClientOptions cassandraClientOptions = cassandraConfig.getCassandraOptions();
            optionsConfigurers.forEach(fn -> fn.apply(cassandraClientOptions));
            cassandraClient =
                io.vertx.cassandra.CassandraClient.createNonShared(vertx, cassandraClientOptions);
            if (cassandraConfig.isUseResetConnection() && Objects.isNull(reconnectWatch)) {
              // the consul watch is registered only once
              this.reconnectWatch = registerConsulWatch();
            }
            handler.handle(Future.succeededFuture());
          } else {
            final Throwable err = configResult.cause();
            log.error("Error loading CassandraConfig", err);
            handler.handle(Future.failedFuture(err));
          }
        });
  }

  private void addConfigListener() {
    configRetriever.listen(
        (ConfigChange change) -> {
          log.debug("{}", change);

          JsonObject previousConfigJson = change.getPreviousConfiguration();
          // Both snapshots go through the same transformer, so equals compares like with like.
          // Only a real difference reconnects.
          CassandraConfig previousConfig = jsonToConfigTransformer.apply(previousConfigJson);

          JsonObject configJson = change.getNewConfiguration();
          CassandraConfig config = jsonToConfigTransformer.apply(configJson);

          if (!config.equals(previousConfig)) {
            log.info("Detected a change in config from {} to {}", previousConfig, config);
            reconnect();
          }
        });
  }

  private void reconnect() {
    // Captured before connect replaces the field, so the previous client can still be closed
    // afterwards. It is null when the config changed before the first connect.
    io.vertx.cassandra.CassandraClient oldConn = cassandraClient;
    connect(
        res -> {
          if (res.succeeded()) {
            // The old client is closed 10 ms after the new one is in place. The counter increments
            // once per successful reset.
            vertx.setTimer(
                10,
                timerId -> {
                  if (Objects.nonNull(oldConn)) {
                    oldConn.close();
                  }
                  d11DDClient.increment("cassandra_client_reset_count");
                });
          } else if (res.failed()) {
            log.error("Unable to reconnect to Cassandra");
          }
        });
  }

  /**
   * Adder to customize options
   *
   * @param configFn function applied to the client options before connecting
   */
  @Override
  public void addOptionsConfigurer(Function<CassandraClientOptions, Object> configFn) {
    this.optionsConfigurers.add(configFn);
  }

  /**
   * @deprecated builds the config from the retriever's cached config
   * @return the cassandra config
   */
  @Override
  @Deprecated
  public CassandraConfig getConfig() {
    // Uses the retriever's cached config, which can differ from the config the current client was
    // built with.
    return jsonToConfigTransformer.apply(configRetriever.getCachedConfig());
  }

  // Override the method that throws checked exception
  @Override
  public void close() {
    // Both fields are nulled, so a second close does nothing. The retriever is closed too, so no
    // later config change reconnects.
    closeConnection();
    closeWatch();
    configRetriever.close();
  }

  private void closeConnection() {
    if (Objects.nonNull(cassandraClient)) {
      cassandraClient.close();
      cassandraClient = null;
    }
  }

  private void closeWatch() {
    if (Objects.nonNull(reconnectWatch)) {
      reconnectWatch.stop();
      reconnectWatch = null;
    }
  }

  /**
   * The watch keeps the key and timeout from the config in force when it was registered.
   */
  private Watch<KeyValue> registerConsulWatch() {
    return WatchUtils.setConsulKeyWatch(
        vertx,
        this.cassandraConfig.getConsulKey(),
        this.cassandraConfig.getConsulWatchTimeout(),
        (WatchResult<KeyValue> watchResult) -> {
          if (watchResult.succeeded()) {
            // The first result has no previous value and only sets the baseline, so it does not
            // reconnect.
            if (watchResult.prevResult() != null) {
              if (watchResult.nextResult().isPresent()) {
                log.info("Change detected from consul");
                JsonObject consulConfig = new JsonObject(watchResult.nextResult().getValue());
                if (consulConfig.containsKey("maxDelaySeconds")) {
                  // maxDelaySeconds must be positive, or nextInt throws. With a value of 30, delay
                  // is 0 to 29, spreading reconnects across instances.
                  int delay = (new Random()).nextInt(consulConfig.getInteger("maxDelaySeconds"));
                  log.info(
                      "Will reconnect cassandra client after {} seconds (generated randomly)",
                      delay);
                  // Adding 1 keeps the delay at least 1 ms, which Vert.x requires. A delay of 29
                  // fires after 29001 ms.
                  vertx.setTimer(1 + (delay * 1000), timerId -> reconnect());
                } else {
                  log.info("Reconnecting to cassandra ...");
                  reconnect();
                }
              } else {
                log.info("Next result is not present");
              }
            }
          } else {
            log.error("Unable to retrieve keys from consul", watchResult.cause());
          }
        });
  }

  /**
   * @param jsonToConfigTransformer converts json to configs ( default = new CassandraConfig(json) )
   */
  @Override
  public void setJsonToConfigTransformer(
      Function<JsonObject, CassandraConfig> jsonToConfigTransformer) {
    this.jsonToConfigTransformer = jsonToConfigTransformer;
  }
}
