/*
 * Gives each test a fresh Vert.x instance and a loopback UDP socket that plays the StatsD server.
 * A StatsD client aimed at that socket goes into the instance's shared data, so code that looks it
 * up there sends its counters to the test. Helpers turn callback-style calls into blocking results
 * with a 30-second cap, run CQL through a Vert.x Cassandra client, and read datagrams until a
 * reset counter line shows up. setUpVertx must run before any helper, since helpers use the socket
 * and instance it creates.
 */
package com.garmeza.cassandra;

import static java.util.concurrent.TimeUnit.SECONDS;

import com.datastax.driver.core.Row;
import com.datastax.driver.core.SimpleStatement;
import com.garmeza.cassandra.client.CassandraClient;
import com.garmeza.common.util.SharedDataUtils;
import com.timgroup.statsd.NonBlockingStatsDClient;

import io.vertx.config.ConfigRetriever;
import io.vertx.config.ConfigRetrieverOptions;
import io.vertx.config.ConfigStoreOptions;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;

/** A Vert.x instance per test, sharing a StatsD client whose datagrams the test can read. */
public abstract class TestSupport {
  protected Vertx vertx;
  private DatagramSocket statsd;

  @Before
  public void setUpVertx() throws Exception {
    vertx = Vertx.vertx();
    // Port 0 lets the system pick a free loopback port, and the StatsD client is then pointed at
    // whatever getLocalPort() reports.
    statsd = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    // The reactivex wrapper wraps the same core instance, so the entry lands in that instance's
    // local map. A null prefix sends metric names as they are, which is what awaitReset's prefix
    // match expects.
    SharedDataUtils.setInstance(
        io.vertx.reactivex.core.Vertx.newInstance(vertx),
        NonBlockingStatsDClient.class,
        new NonBlockingStatsDClient(null, "127.0.0.1", statsd.getLocalPort()));
  }

  @After
  public void tearDownVertx() {
    statsd.close();
    vertx.close();
  }

  /** A caller's own retriever, over this JSON. */
  protected ConfigRetriever jsonRetriever(JsonObject json) {
    return ConfigRetriever.create(vertx, new ConfigRetrieverOptions()
        .addStore(new ConfigStoreOptions().setType("json").setConfig(json)));
  }

  /**
   * The call gets a handler that completes a future, and the test thread blocks up to 30 seconds.
   * A failure of the call itself comes back as a failed AsyncResult, while no answer in time
   * throws a TimeoutException.
   */
  protected static <T> AsyncResult<T> await(Consumer<Handler<AsyncResult<T>>> call)
      throws Exception {
    CompletableFuture<AsyncResult<T>> result = new CompletableFuture<>();
    call.accept(result::complete);
    return result.get(30, SECONDS);
  }

  protected static AsyncResult<List<Row>> run(
      io.vertx.cassandra.CassandraClient cql, String statement, Object... values) throws Exception {
    // Values bind to the statement's ? markers in order, and a full fetch gathers every page into
    // one list.
    return await(h -> cql.executeWithFullFetch(new SimpleStatement(statement, values), h));
  }

  /** Whether the client's current Vert.x client answers a query. */
  protected static boolean answers(CassandraClient client) throws Exception {
    AsyncResult<List<Row>> rows =
        run(client.getCassandraClient(), "SELECT release_version FROM system.local");
    // system.local holds a single row for the node queried, so one row means the query reached a
    // server.
    return rows.succeeded() && rows.result().size() == 1;
  }

  /** The next reset counter datagram within the time, or null. */
  protected String awaitReset(long millis) throws Exception {
    // Each receive waits only for the time left before the deadline, and at least 1 ms, since a
    // socket timeout of 0 would wait forever. Datagrams with other metrics are skipped, and the
    // loop waits again. The match is returned as the whole line, e.g.
    // "cassandra_client_reset_count:1|c".
    long deadline = System.currentTimeMillis() + millis;
    // A datagram longer than 1024 bytes is cut to the buffer. One datagram may carry several
    // newline-separated metric lines, so each line is checked.
    byte[] buffer = new byte[1024];
    while (System.currentTimeMillis() < deadline) {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      statsd.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));
      try {
        statsd.receive(packet);
      } catch (SocketTimeoutException e) {
        return null;
      }
      String text = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
      for (String line : text.split("\n")) {
        if (line.startsWith("cassandra_client_reset_count:")) {
          return line;
        }
      }
    }
    return null;
  }
}
