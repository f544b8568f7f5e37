#!/usr/bin/env bash
# Starts the stand-in content server (standin.ContentServer) on loopback: bash stubs/server/start.sh [port]
set -euo pipefail
top=$(cd "$(dirname "$0")/../.." && pwd)
gson=$(ls ~/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar)
out=$(mktemp -d)
javac -nowarn -d "$out" -cp "$gson" "$top/stubs/server/src/standin/ContentServer.java"
cd "$top" && exec java -cp "$out:$gson" standin.ContentServer "$@"
