/*
 * Stand-in for a local Consul agent: serves only the KV calls that a vertx-consul-client key watch
 * and a PUT make, on loopback. Run it with: java stubs/ConsulStub.java [port, default 8500]
 *
 * GET /v1/kv/<key>?index=N&wait=10m blocks until the key's index passes N or the wait ends, then
 * answers with the X-Consul-Index header and the entry as JSON (404 when the key has no value).
 * PUT /v1/kv/<key> stores the body as the key's value and wakes the waiting GETs.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class ConsulStub {
  private static final String PREFIX = "/v1/kv/";
  private final Map<String, long[]> indexes = new HashMap<>(); // key -> {createIndex, modifyIndex}
  private final Map<String, byte[]> values = new HashMap<>();
  private long lastIndex = 1;

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8500;
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    ConsulStub stub = new ConsulStub();
    server.createContext(PREFIX, stub::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    System.out.println("Consul stand-in listening on 127.0.0.1:" + port);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String key = exchange.getRequestURI().getPath().substring(PREFIX.length());
    try (exchange) {
      if ("PUT".equals(exchange.getRequestMethod())) {
        put(key, exchange.getRequestBody().readAllBytes());
        send(exchange, 200, 0, "true");
      } else if ("GET".equals(exchange.getRequestMethod())) {
        get(exchange, key);
      } else {
        send(exchange, 405, 0, "");
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private synchronized void put(String key, byte[] value) {
    lastIndex++;
    indexes.merge(key, new long[] {lastIndex, lastIndex}, (old, now) -> new long[] {old[0], now[1]});
    values.put(key, value);
    notifyAll();
  }

  private synchronized void get(HttpExchange exchange, String key)
      throws IOException, InterruptedException {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] parts = pair.split("=", 2);
      query.put(parts[0], parts.length > 1 ? parts[1] : "");
    }
    long index = Long.parseLong(query.getOrDefault("index", "0"));
    long deadline = System.currentTimeMillis() + millis(query.getOrDefault("wait", "5m"));
    long left;
    while (index > 0 && indexOf(key) <= index && (left = deadline - System.currentTimeMillis()) > 0) {
      wait(left);
    }
    long[] entry = indexes.get(key);
    if (entry == null) {
      send(exchange, 404, lastIndex, "");
      return;
    }
    String value = Base64.getEncoder().encodeToString(values.get(key));
    String json =
        String.format(
            "[{\"Key\":\"%s\",\"Value\":\"%s\",\"Flags\":0,\"CreateIndex\":%d,\"ModifyIndex\":%d,"
                + "\"LockIndex\":0}]",
            key.replace("\\", "\\\\").replace("\"", "\\\""), value, entry[0], entry[1]);
    send(exchange, 200, entry[1], json);
  }

  private long indexOf(String key) {
    long[] entry = indexes.get(key);
    return entry == null ? lastIndex : entry[1];
  }

  /** A Go duration such as 10m, 30s or 500ms. */
  private static long millis(String wait) {
    if (wait.endsWith("ms")) {
      return Long.parseLong(wait.substring(0, wait.length() - 2));
    }
    long amount = Long.parseLong(wait.substring(0, wait.length() - 1));
    switch (wait.charAt(wait.length() - 1)) {
      case 'h': return amount * 3_600_000;
      case 'm': return amount * 60_000;
      default: return amount * 1000;
    }
  }

  private static void send(HttpExchange exchange, int status, long index, String body)
      throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    if (index > 0) {
      exchange.getResponseHeaders().set("X-Consul-Index", Long.toString(index));
    }
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
  }
}
