package com.garmeza.cassandra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.datastax.driver.core.Row;
import com.garmeza.cassandra.TestSupport;
import com.garmeza.common.util.ConfigUtils;
import com.garmeza.config.constant.Constants;

import io.vertx.core.AsyncResult;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CassandraClientTest extends TestSupport {

  @Test
  public void defaultConfigConnectsAndConfigurersRunInOrderBeforeTheClient() throws Exception {
    CassandraClient client = CassandraClient.create(vertx);
    List<String> ran = new ArrayList<>();
    // The first configurer records getCassandraClient() when it runs. The expected "first null"
    // shows configurers run before the Vert.x client exists, and the list order shows they run in
    // the order added.
    client.addOptionsConfigurer(options -> ran.add("first " + client.getCassandraClient()));
    client.addOptionsConfigurer(options -> ran.add("second"));
    assertTrue(await(client::connect).succeeded());
    assertEquals(List.of("first null", "second"), ran);

    io.vertx.cassandra.CassandraClient cql = client.getCassandraClient();
    for (String statement : new String[] {
        "CREATE KEYSPACE IF NOT EXISTS lib_test WITH replication ="
            + " {'class': 'SimpleStrategy', 'replication_factor': 1}",
        "CREATE TABLE IF NOT EXISTS lib_test.events (id int PRIMARY KEY, at timestamp)"}) {
      assertTrue(run(cql, statement).succeeded());
    }
    // The value has millisecond precision, the finest a CQL timestamp keeps, so the Instant read
    // back can equal it exactly.
    Instant at = Instant.parse("2026-12-17T10:15:30.123Z");
    assertTrue(run(cql, "INSERT INTO lib_test.events (id, at) VALUES (?, ?)", 1, at).succeeded());
    AsyncResult<List<Row>> rows = run(cql, "SELECT at FROM lib_test.events WHERE id = ?", 1);
    assertEquals(at, rows.result().get(0).get("at", Instant.class));
    client.close();
  }

  @Test
  public void configTypePicksItsFolderAndGetConfigReadsTheCachedJson() throws Exception {
    CassandraClient client = CassandraClient.create(vertx, "read");
    assertTrue(await(client::connect).succeeded());
    assertTrue(answers(client));
    // Config type "read" picks its own folder, which shows in the consul key
    // "read/cassandra.json".
    assertEquals("read/cassandra.json", client.getConfig().getConsulKey());
    client.close();
  }

  @Test
  public void missingConfigFileFailsTheConnect() throws Exception {
    CassandraClient client = CassandraClient.create(vertx, "missing");
    // A config type with no file must fail the connect and leave no Vert.x client behind.
    assertTrue(await(client::connect).failed());
    assertNull(client.getCassandraClient());
  }

  @Test
  public void callersRetrieverAndTransformerBuildTheConfig() throws Exception {
    // Nothing listens on the top-level port 1. The transformer builds the config from the nested
    // "cassandra" object, so answers() passes and getConfig reports 9042 only if the transformer's
    // result is used.
    JsonObject json =
        new JsonObject().put("port", 1).put("cassandra", new JsonObject().put("port", 9042));
    CassandraClient client = CassandraClient.create(vertx, jsonRetriever(json));
    client.setJsonToConfigTransformer(config -> new CassandraConfig(config.getJsonObject("cassandra")));
    assertTrue(await(client::connect).succeeded());
    assertTrue(answers(client));
    assertEquals(9042, (int) client.getConfig().getPort());
    client.close();
  }

  @Test
  public void changedConfigFileReconnectsAndCountsTheReset() throws Exception {
    Path dir = Files.createTempDirectory("cassandra-config");
    // The name fits the pattern passed below once ConfigUtils fills in Constants.ENV, so the
    // retriever reads this temp file.
    Path file = dir.resolve("cassandra-" + Constants.ENV + ".conf");
    Files.writeString(file, "host = \"127.0.0.1\"\nport = 9042\n");
    CassandraClient client =
        CassandraClient.create(vertx, ConfigUtils.getRetriever(vertx, dir + "/cassandra-%s.conf"));
    assertTrue(await(client::connect).succeeded());
    io.vertx.cassandra.CassandraClient first = client.getCassandraClient();

    // A change that leaves the config equal does not reconnect.
    Files.writeString(file, "host = \"127.0.0.1\"\nport = 9042\nunknown = 1\n");
    // Seven seconds is longer than the config retriever's default 5-second scan, so a reset would
    // have shown by then if the extra key had made the config differ.
    assertNull(awaitReset(7000));
    assertEquals(first, client.getCassandraClient());

    // A different consulKey makes the config differ. The client is replaced, the old one is closed
    // so a query on it fails, and one reset is counted.
    Files.writeString(file, "host = \"127.0.0.1\"\nport = 9042\nconsulKey = \"changed\"\n");
    assertEquals("cassandra_client_reset_count:1|c", awaitReset(10000));
    assertNotEquals(first, client.getCassandraClient());
    assertTrue(run(first, "SELECT now() FROM system.local").failed());
    assertTrue(answers(client));

    // The new client takes the new port, where no server listens.
    Files.writeString(file, "host = \"127.0.0.1\"\nport = 1\n");
    // The reset is still counted even though the new client cannot reach a server.
    assertEquals("cassandra_client_reset_count:1|c", awaitReset(10000));
    assertFalse(answers(client));
    client.close();
  }

  @Test
  public void closeClosesTheClientOnce() throws Exception {
    CassandraClient client = CassandraClient.create(vertx);
    assertTrue(await(client::connect).succeeded());
    io.vertx.cassandra.CassandraClient cql = client.getCassandraClient();
    client.close();
    assertNull(client.getCassandraClient());
    assertTrue(run(cql, "SELECT now() FROM system.local").failed());
    // A second close on an already closed client must return normally for the test to pass.
    client.close();
  }
}
