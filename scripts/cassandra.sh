#!/usr/bin/env bash
# Starts (start) or stops (stop) a one-node Cassandra 5.0 for the tests and the example, CQL on
# 127.0.0.1:9042. Its jars come from Maven Central, on a classpath of their own.
set -eu
cd "$(dirname "$0")/.."
dir=target/cassandra
case "${1:-start}" in
  stop)
    [ -f "$dir/pid" ] || exit 0
    pid=$(cat "$dir/pid") && rm -f "$dir/pid"
    kill "$pid" 2>/dev/null || exit 0
    while kill -0 "$pid" 2>/dev/null; do sleep 1; done
    exit 0 ;;
esac
mkdir -p "$dir/data"
cat > "$dir/pom.xml" <<'POM'
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
  <groupId>local</groupId><artifactId>cassandra-server</artifactId><version>1</version>
  <dependencies><dependency><groupId>org.apache.cassandra</groupId>
    <artifactId>cassandra-all</artifactId><version>5.0.9</version></dependency></dependencies>
</project>
POM
mvn -q -B -f "$dir/pom.xml" dependency:build-classpath -Dmdep.outputFile=classpath.txt
cat > "$dir/cassandra.yaml" <<'YAML'
cluster_name: local
num_tokens: 1
partitioner: org.apache.cassandra.dht.Murmur3Partitioner
endpoint_snitch: SimpleSnitch
commitlog_sync: periodic
commitlog_sync_period: 10000ms
seed_provider:
  - class_name: org.apache.cassandra.locator.SimpleSeedProvider
    parameters:
      - seeds: "127.0.0.1:7000"
listen_address: 127.0.0.1
rpc_address: 127.0.0.1
start_native_transport: true
native_transport_port: 9042
YAML
flags=""
for p in java.io java.lang java.lang.module java.lang.reflect java.math java.net java.nio java.util \
    java.util.concurrent java.util.concurrent.atomic jdk.internal.loader jdk.internal.math \
    jdk.internal.misc jdk.internal.module jdk.internal.ref jdk.internal.reflect jdk.internal.util.jar \
    sun.nio.ch; do
  flags="$flags --add-opens java.base/$p=ALL-UNNAMED --add-exports java.base/$p=ALL-UNNAMED"
done
flags="$flags --add-exports java.rmi/sun.rmi.registry=ALL-UNNAMED --add-exports java.rmi/sun.rmi.server=ALL-UNNAMED
  --add-exports java.management.rmi/com.sun.jmx.remote.internal.rmi=ALL-UNNAMED
  --add-exports java.sql/java.sql=ALL-UNNAMED --add-opens jdk.management/com.sun.management.internal=ALL-UNNAMED"
# shellcheck disable=SC2086
java -Xmx512m $flags -Dcassandra.config="file://$PWD/$dir/cassandra.yaml" \
  -Dcassandra.storagedir="$PWD/$dir/data" -Dcassandra-foreground=yes \
  -cp "$(cat "$dir/classpath.txt")" org.apache.cassandra.service.CassandraDaemon > "$dir/log.txt" 2>&1 &
echo $! > "$dir/pid"
for _ in $(seq 180); do
  if (exec 3<>/dev/tcp/127.0.0.1/9042) 2>/dev/null; then echo "Cassandra is up on 127.0.0.1:9042"; exit 0; fi
  kill -0 "$(cat "$dir/pid")" 2>/dev/null || break
  sleep 1
done
echo "Cassandra did not start; see $dir/log.txt" >&2
tail -30 "$dir/log.txt" >&2
exit 1
