/*
 * Exercises the reactivex CassandraClient wrapper over the core Vert.x instance from TestSupport.
 * It covers the default config with rxConnect and an rx query, and the named "read" config through
 * the callback connect. It also covers a caller's retriever wrapped with
 * ConfigRetriever.newInstance, whose port 1 shows in getConfig.
 */
package com.garmeza.cassandra.reactivex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garmeza.cassandra.TestSupport;

import io.vertx.core.json.JsonObject;
import io.vertx.reactivex.config.ConfigRetriever;
import io.vertx.reactivex.core.Vertx;

import org.junit.Test;

public class RxCassandraClientTest extends TestSupport {

  @Test
  public void createsConnectAndQueryThroughTheRxWrapper() throws Exception {
    Vertx rxVertx = Vertx.newInstance(vertx);
    CassandraClient client = CassandraClient.create(rxVertx);
    // blockingAwait throws if connecting fails, so the test stops here on a failed connect.
    client.rxConnect().blockingAwait();
    assertEquals(
        1,
        client.getCassandraClient()
            .rxExecuteWithFullFetch("SELECT release_version FROM system.local")
            .blockingGet()
            .size());

    CassandraClient read = CassandraClient.create(rxVertx, "read");
    assertTrue(await(read::connect).succeeded());
    assertEquals("read/cassandra.json", read.getConfig().getConsulKey());

    ConfigRetriever retriever =
        ConfigRetriever.newInstance(jsonRetriever(new JsonObject().put("port", 1)));
    CassandraClient own = CassandraClient.create(rxVertx, retriever);
    // The test passes only if connect completes with port 1 configured, since a failed connect
    // would throw.
    own.rxConnect().blockingAwait();
    assertEquals(1, (int) own.getConfig().getPort());
    for (CassandraClient each : new CassandraClient[] {client, read, own}) {
      each.close();
    }
  }
}
