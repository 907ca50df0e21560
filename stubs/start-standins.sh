#!/usr/bin/env bash
# Starts the stand-ins for a run of the app: the product API server (stubs/servers/stubs/ApiServer.java)
# and the network label printer (stubs/servers/stubs/NetworkPrinter.java), in the background.
# Usage: stubs/start-standins.sh        start both, print their addresses, write their PIDs
#        stubs/start-standins.sh stop   stop the two started here
# Settings (environment): API_PORT (8080), PRINTER_HOST (127.0.0.2), PRINTER_UDP (3000), PRINTER_TCP (9100).
set -euo pipefail
cd "$(dirname "$0")/.."
PIDS="${TMPDIR:-/tmp}/wyqr-standins.pids"
LOGS="${TMPDIR:-/tmp}"

if [ "${1:-}" = stop ]; then
  [ -f "$PIDS" ] && kill $(cat "$PIDS") 2>/dev/null || true
  rm -f "$PIDS"
  exit 0
fi

java stubs/servers/stubs/ApiServer.java 127.0.0.1 "${API_PORT:-8080}" stubs/servers/products.json \
  > "$LOGS/wyqr-apiserver.log" 2>&1 &
echo $! > "$PIDS"
java stubs/servers/stubs/NetworkPrinter.java "${PRINTER_HOST:-127.0.0.2}" "${PRINTER_UDP:-3000}" "${PRINTER_TCP:-9100}" \
  > "$LOGS/wyqr-printer.log" 2>&1 &
echo $! >> "$PIDS"

# Each prints one line with its address once it listens.
for log in wyqr-apiserver.log wyqr-printer.log; do
  for _ in $(seq 60); do
    grep -q '^\(ApiServer\|NetworkPrinter\):' "$LOGS/$log" && break
    sleep 0.5
  done
  head -n 1 "$LOGS/$log"
done
echo "PIDs in $PIDS (stop: stubs/start-standins.sh stop); logs: $LOGS/wyqr-apiserver.log, $LOGS/wyqr-printer.log"
