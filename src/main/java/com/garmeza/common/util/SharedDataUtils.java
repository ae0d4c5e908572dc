package com.garmeza.common.util;

import io.vertx.core.shareddata.LocalMap;
import io.vertx.core.shareddata.Shareable;
import io.vertx.reactivex.core.Vertx;

/** One instance of a class, shared by the application through a Vert.x instance's local data. */
public final class SharedDataUtils {

  private SharedDataUtils() {}

  /** Shares the instance under its class's name, for {@link #getInstance}. */
  public static <T> void setInstance(Vertx vertx, Class<T> clazz, T instance) {
    instances(vertx).put(clazz.getName(), new Holder(instance));
  }

  /** The instance shared for this class, or null when none is. */
  public static <T> T getInstance(Vertx vertx, Class<T> clazz) {
    Holder holder = instances(vertx).get(clazz.getName());
    return holder == null ? null : clazz.cast(holder.instance);
  }

  private static LocalMap<String, Holder> instances(Vertx vertx) {
    return vertx.getDelegate().sharedData().getLocalMap(SharedDataUtils.class.getName());
  }

  private static final class Holder implements Shareable {
    private final Object instance;

    private Holder(Object instance) {
      this.instance = instance;
    }
  }
}
