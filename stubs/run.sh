#!/bin/sh
# Starts the CMDB stand-in (127.0.0.1:8089/src/jsonrpc.php) and the licence stand-in (127.0.0.1:8090)
# and prints their URLs; Ctrl-C stops both. Ports: CMDB_PORT and LICENCE_PORT.
cd "$(dirname "$0")" || exit 1
java CmdbServer.java "${CMDB_PORT:-8089}" cmdb-seed.json & cmdb=$!
java LicenceServer.java "${LICENCE_PORT:-8090}" & licence=$!
trap 'kill $cmdb $licence 2>/dev/null' INT TERM EXIT
wait
