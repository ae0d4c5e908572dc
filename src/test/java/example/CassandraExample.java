/*
 * Registers a StatsD client for localhost:8125 in shared data and connects a CassandraClient with
 * the default config. It then runs the command-line statements one at a time, each started from
 * the previous one's callback, so they run in order. After the last one it waits for Enter when
 * the config watches a Consul key, then closes the client and ends the JVM. A failed connect exits
 * with status 1.
 */
package example;

import com.garmeza.cassandra.client.CassandraClient;
import com.garmeza.common.util.SharedDataUtils;
import com.timgroup.statsd.NonBlockingStatsDClient;

import io.vertx.core.Vertx;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Scanner;

/** Connects with the default config and runs each CQL statement given on the command line. */
public class CassandraExample {

  public static void main(String[] args) {
    Vertx vertx = Vertx.vertx();
    SharedDataUtils.setInstance(
        io.vertx.reactivex.core.Vertx.newInstance(vertx),
        NonBlockingStatsDClient.class,
        new NonBlockingStatsDClient("example", "localhost", 8125));
    CassandraClient client = CassandraClient.create(vertx);
    client.connect(
        connected -> {
          if (connected.failed()) {
            System.out.println("Connect failed: " + connected.cause());
            exit(vertx, 1);
            return;
          }
          run(vertx, client, Arrays.asList(args).iterator());
        });
  }

  private static void run(Vertx vertx, CassandraClient client, Iterator<String> statements) {
    if (!statements.hasNext()) {
      // Reading stdin blocks, so it runs through executeBlocking off the event loop. ordered=false
      // means it need not queue behind other blocking tasks from this context.
      vertx.<Void>executeBlocking(
          keepOpen -> {
            // Without useResetConnection no watch needs time to run, so the client closes right
            // away.
            if (client.getConfig().isUseResetConnection()) {
              System.out.println("Watching the Consul key; press Enter to close");
              new Scanner(System.in).nextLine();
            }
            keepOpen.complete();
          },
          false,
          done -> {
            client.close();
            System.out.println("Closed");
            exit(vertx, 0);
          });
      return;
    }
    String cql = statements.next();
    client
        .getCassandraClient()
        .executeWithFullFetch(
            cql,
            rows -> {
              if (rows.failed()) {
                // A failed statement is reported, and the remaining statements still run.
                System.out.println(cql + " failed: " + rows.cause().getMessage());
              } else {
                System.out.println(cql);
                rows.result().forEach(row -> System.out.println("  " + row));
              }
              // Recursing from the result callback starts the next statement only after this one's
              // rows arrive.
              run(vertx, client, statements);
            });
  }

  /** The driver's cluster threads outlive the closed client, so the example ends the JVM. */
  private static void exit(Vertx vertx, int status) {
    // System.exit runs only once Vert.x has finished closing.
    vertx.close(closed -> System.exit(status));
  }
}
