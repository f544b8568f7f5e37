#!/usr/bin/env bash
# Compiles the whole tree (src/main/java and stubs/) with javac, ignoring the pom's pending list
# (only the files that stay out for good are left out), and prints every error, not only the first 100.
#   bash build/compile-all.sh [output file]     (default: stdout). Needs build/android.sh to have run.
# It writes its classes to a temporary folder, so it may run beside a Maven build.
set -uo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
cd "$top"
cp=$top/.android/classpath.txt
[ -s "$cp" ] || mvn -B -q dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile="$cp" >/dev/null
out=$(mktemp -d)
trap 'rm -rf "$out"' EXIT
find src/main/java stubs .android/gen -name '*.java' 2>/dev/null |
  grep -vE 'com/belsatro/sdk/R\$bool\.java|\$[12]\.java$|DataBinderMapperImpl\.java|io/realm/[^/]*RealmProxy\.java|io/realm/[^/]*_BelsatroWebControlsRealmProxyInterface\.java' > "$out/files"
javac -proc:none -nowarn -encoding UTF-8 --release 17 -Xmaxerrs 100000 -XDshould-stop.ifError=FLOW \
  -cp "$(cat "$cp")" -d "$out/classes" @"$out/files" > "${1:-/dev/stdout}" 2>&1
