package com.garmeza.common.util;

import com.garmeza.config.constant.Constants;

import io.vertx.config.ConfigRetriever;
import io.vertx.config.ConfigRetrieverOptions;
import io.vertx.config.ConfigStoreOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

public final class ConfigUtils {

  private ConfigUtils() {}

  /**
   * A retriever over the HOCON file at the pattern filled in with the ENV, as a path or a classpath
   * resource. It keeps scanning the file, so that a change reaches its listeners.
   */
  public static ConfigRetriever getRetriever(Vertx vertx, String pathPattern) {
    ConfigStoreOptions store =
        new ConfigStoreOptions()
            .setType("file")
            .setFormat("hocon")
            .setConfig(new JsonObject().put("path", String.format(pathPattern, Constants.ENV)));
    return ConfigRetriever.create(vertx, new ConfigRetrieverOptions().addStore(store));
  }
}
