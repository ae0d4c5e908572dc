package com.garmeza.config.utils;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.ext.consul.ConsulClientOptions;
import io.vertx.ext.consul.KeyValue;
import io.vertx.ext.consul.Watch;
import io.vertx.ext.consul.WatchResult;

public final class WatchUtils {

  private WatchUtils() {}

  /** Starts a watch of the key on the local Consul agent, each request timing out after so long. */
  public static Watch<KeyValue> setConsulKeyWatch(
      Vertx vertx, String key, long timeoutSeconds, Handler<WatchResult<KeyValue>> handler) {
    ConsulClientOptions options = new ConsulClientOptions().setTimeout(timeoutSeconds * 1000);
    return Watch.key(key, vertx, options).setHandler(handler).start();
  }
}
