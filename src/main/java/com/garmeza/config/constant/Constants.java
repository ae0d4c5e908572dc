package com.garmeza.config.constant;

/** Deployment names, read from the environment, with plain defaults for a local run. */
public final class Constants {
  public static final String NAMESPACE = System.getenv().getOrDefault("NAMESPACE", "default");
  public static final String SERVICE_NAME =
      System.getenv().getOrDefault("SERVICE_NAME", "service");
  /** Picks the config file, as in config/cassandra/cassandra-<ENV>.conf. */
  public static final String ENV = System.getenv().getOrDefault("ENV", "dev");

  private Constants() {}
}
