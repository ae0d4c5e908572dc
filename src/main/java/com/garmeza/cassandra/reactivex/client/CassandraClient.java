package com.garmeza.cassandra.reactivex.client;

import com.garmeza.cassandra.client.CassandraConfig;

import io.reactivex.Completable;
import io.vertx.cassandra.CassandraClientOptions;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;
import io.vertx.reactivex.config.ConfigRetriever;
import io.vertx.reactivex.core.Vertx;
import io.vertx.reactivex.impl.AsyncResultCompletable;

import java.util.function.Function;

/**
 * Reactive cassandra client.
 *
 * <p/>
 * NOTE: This class has been automatically generated from the {@link com.garmeza.cassandra.client.CassandraClient original} non RX-ified interface using Vert.x codegen.
 */

@io.vertx.lang.rx.RxGen(com.garmeza.cassandra.client.CassandraClient.class)
public class CassandraClient {

  @Override
  public String toString() {
    return delegate.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    CassandraClient that = (CassandraClient) o;
    // Equality rests on the wrapped client alone, so two wrappers around the same client are
    // equal. hashCode follows the same rule.
    return delegate.equals(that.delegate);

  }

  @Override
  public int hashCode() {
    return delegate.hashCode();
  }

  /**
   * Converts in both directions between a raw client object and this wrapper. The cast throws
   * ClassCastException for any other type.
   */
  public static final io.vertx.lang.rx.TypeArg<CassandraClient> __TYPE_ARG = new io.vertx.lang.rx.TypeArg<>(    obj -> new CassandraClient((com.garmeza.cassandra.client.CassandraClient)obj),
    CassandraClient::getDelegate
  );

  private final com.garmeza.cassandra.client.CassandraClient delegate;
  
  public CassandraClient(com.garmeza.cassandra.client.CassandraClient delegate) {
    this.delegate = delegate;
  }

  /**
   * The cast fails with ClassCastException unless the argument is a
   * com.garmeza.cassandra.client.CassandraClient. A null argument is stored as is.
   */
  public CassandraClient(Object delegate) {
    this.delegate = (com.garmeza.cassandra.client.CassandraClient)delegate;
  }

  public com.garmeza.cassandra.client.CassandraClient getDelegate() {
    return delegate;
  }


  /**
   * Create and return an instance of this client.
   * <p>
   *
   * @param vertx the vertx instance
   * @param configRetriever configRetriever instance for obtaining cassandra client configs from a config source
   * @return an instance of this client
   */
  public static CassandraClient create(Vertx vertx, ConfigRetriever configRetriever) { 
    // The Rx-wrapped Vertx and ConfigRetriever are unwrapped before being passed on, and the
    // result is wrapped again.
    CassandraClient ret = CassandraClient.newInstance(com.garmeza.cassandra.client.CassandraClient.create(vertx.getDelegate(), configRetriever.getDelegate()));
    return ret;
  }

  /**
   * Create and return an instance of this client.
   * <p>
   *
   * @param vertx the vertx instance
   * @return an instance of this client
   */
  public static CassandraClient create(Vertx vertx) { 
    CassandraClient ret = CassandraClient.newInstance(com.garmeza.cassandra.client.CassandraClient.create(vertx.getDelegate()));
    return ret;
  }

  /**
   * Create and return an instance of this client.
   * <p>
   *
   * @param vertx the vertx instance
   * @param configType type of config to read
   * @return an instance of this client
   */
  public static CassandraClient create(Vertx vertx, String configType) { 
    CassandraClient ret = CassandraClient.newInstance(com.garmeza.cassandra.client.CassandraClient.create(vertx.getDelegate(), configType));
    return ret;
  }

  /**
   * Connects the client.
   *
   * @param handler notified when the connection succeeds or fails
   */
  public void connect(Handler<AsyncResult<Void>> handler) { 
    delegate.connect(handler);
  }

  /**
   * Connects the client.
   *
   * @return a {@link Completable} that completes when the connection succeeds
   */
  public Completable rxConnect() { 
    // The connection is not opened when rxConnect is called. connect runs once for each
    // subscription, so subscribing twice connects twice.
    return AsyncResultCompletable.toCompletable(handler -> {
      connect(handler);
    });
  }

  /**
   * Returns the underlying cassandra client, wrapped for RxJava.
   *
   * @return cassandraClient
   */
  public io.vertx.reactivex.cassandra.CassandraClient getCassandraClient() { 
    // Each call builds a new wrapper around the client, so compare results with equals rather than
    // ==.
    io.vertx.reactivex.cassandra.CassandraClient ret = io.vertx.reactivex.cassandra.CassandraClient.newInstance(delegate.getCassandraClient());
    return ret;
  }

  /**
   * Used to transform JSON to config for specific type
   *
   * @param transformer function to transform jsonObject to config
   */
  public void setJsonToConfigTransformer(Function<JsonObject, CassandraConfig> transformer) { 
    delegate.setJsonToConfigTransformer(transformer);
  }

  /**
   * Used to add non-standard configurations by adding a function which will receive {@link io.vertx.cassandra.CassandraClientOptions} object for configuration
   *
   * @param configFn configuration function
   */
  public void addOptionsConfigurer(Function<CassandraClientOptions, Object> configFn) { 
    delegate.addOptionsConfigurer(configFn);
  }

  /**
   * Returns the config object used in the client
   *
   * @return config
   */
  @Deprecated()
  public CassandraConfig getConfig() { 
    CassandraConfig ret = delegate.getConfig();
    return ret;
  }

  /**
   * Closes the client.
   */
  public void close() { 
    delegate.close();
  }


  public static CassandraClient newInstance(com.garmeza.cassandra.client.CassandraClient arg) {
    // A null client yields null instead of a wrapper, so the create methods return null whenever
    // the underlying factory does.
    return arg != null ? new CassandraClient(arg) : null;
  }
}
