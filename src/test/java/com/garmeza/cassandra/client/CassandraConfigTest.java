/*
 * Checks CassandraConfig's JSON handling. Unknown keys are ignored and wrong-typed values keep the
 * defaults. toJson feeds back into an equal config, and the driver options carry host and port as
 * one contact point.
 */
package com.garmeza.cassandra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.vertx.cassandra.CassandraClientOptions;
import io.vertx.core.json.JsonObject;

import java.util.List;

import org.junit.Test;

public class CassandraConfigTest {

  @Test
  public void fromJsonSkipsUnknownKeysAndKeepsDefaultsForWrongTypes() {
    CassandraConfig config = new CassandraConfig(new JsonObject()
        .put("host", "10.1.2.3").put("port", "9043").put("useResetConnection", "yes")
        .put("consulWatchTimeout", 5).put("other", true));
    assertEquals("10.1.2.3", config.getHost());
    // Port "9043" and useResetConnection "yes" are strings, the wrong types, so 9042 and false
    // remain. The integer 5 still reads as a long watch timeout.
    assertEquals(9042, (int) config.getPort());
    assertFalse(config.isUseResetConnection());
    assertEquals(5L, (long) config.getConsulWatchTimeout());
    // With no consulKey given, the default has four path segments after d11 and ends in
    // cassandra.json.
    assertTrue(config.getConsulKey().matches("d11/[^/]+/[^/]+/[^/]+/cassandra\\.json"));
  }

  @Test
  public void toJsonAndDriverOptions() {
    CassandraConfig config = new CassandraConfig(new JsonObject().put("host", "127.0.0.2").put("port", 9142));
    JsonObject json = config.toJson();
    assertEquals(config, new CassandraConfig(json));
    assertEquals(false, json.getBoolean("useResetConnection"));
    CassandraClientOptions options = config.getCassandraOptions();
    // The contact point reads as an InetSocketAddress string; an IP literal has no host name
    // before the slash.
    assertEquals(List.of("/127.0.0.2:9142"), options.getContactPoints());
  }
}
