/*
 * Starts the stub Consul server from stubs/ as a child JVM on port 8500 for the whole class, and
 * writes key values with plain HTTP PUTs. It checks that a client with useResetConnection watches
 * its consulKey. Each value change after the first reply replaces the Vert.x client and sends one
 * reset count, and close stops the watch.
 */
package com.garmeza.cassandra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garmeza.cassandra.TestSupport;

import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9, against the Consul stand-in in stubs/ on the port the watch uses by default. */
public class ConsulReconnectTest extends TestSupport {
  private static final String KEY = "test/cassandra.json";
  private static Process consul;

  @BeforeClass
  public static void startConsul() throws Exception {
    // Uses the running JVM's own launcher, so the single-file source launch gets this Java
    // version; it falls back to "java" on the PATH.
    String java = ProcessHandle.current().info().command().orElse("java");
    consul = new ProcessBuilder(java, "stubs/ConsulStub.java").redirectErrorStream(true).start();
    // The stub prints one line once it listens, so this read blocks until then and the first PUT
    // does not race the start.
    new BufferedReader(new InputStreamReader(consul.getInputStream())).readLine();
  }

  @AfterClass
  public static void stopConsul() {
    consul.destroy();
  }

  private static void put(String value) throws Exception {
    HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create("http://127.0.0.1:8500/v1/kv/" + KEY))
            .PUT(HttpRequest.BodyPublishers.ofString(value)).build(),
        HttpResponse.BodyHandlers.discarding());
  }

  @Test
  public void keyChangeReconnectsAndCloseStopsTheWatch() throws Exception {
    // The key gets a value before connect, so the watch's first reply carries an entry rather than
    // the stub's 404.
    put("{}");
    JsonObject config = new JsonObject().put("useResetConnection", true).put("consulKey", KEY);
    CassandraClient client = CassandraClient.create(vertx, jsonRetriever(config));
    assertTrue(await(client::connect).succeeded());
    io.vertx.cassandra.CassandraClient first = client.getCassandraClient();
    // The first watch result only sets the baseline.
    assertNull(awaitReset(1500));

    put("{\"version\": 2}");
    assertEquals("cassandra_client_reset_count:1|c", awaitReset(5000));
    assertNotEquals(first, client.getCassandraClient());
    assertTrue(answers(client));

    // Any changed value counts as a change, whatever its contents.
    put("{\"maxDelaySeconds\": 1}");
    assertEquals("cassandra_client_reset_count:1|c", awaitReset(5000));

    client.close();
    put("{\"version\": 3}");
    // After close, a key change must not bring a client back. The pause leaves time for a watch
    // reply to arrive if one were still running.
    Thread.sleep(1500);
    assertNull(client.getCassandraClient());
  }
}
