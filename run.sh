#!/usr/bin/env bash
# Starts everything: memcached (when nothing listens on 127.0.0.1:11211), the stand-in servers
# (stubs.StubServers), then the web app under Jetty on http://localhost:8080/.
set -e
cd "$(dirname "$0")"
if ! (exec 3<>/dev/tcp/127.0.0.1/11211) 2>/dev/null; then
    memcached -d -u nobody -l 127.0.0.1 -p 11211
fi
mvn -q -DskipTests package
java -cp "target/credits-frontend/WEB-INF/classes:target/credits-frontend/WEB-INF/lib/*" stubs.StubServers &
stubs=$!
trap 'kill $stubs' EXIT
mvn jetty:run
