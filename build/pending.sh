#!/usr/bin/env bash
# Rewrites the pom's pending list: the first-commit files that don't compile yet. It compiles the tree
# without the files out for good, leaves out each file that javac finds an error in, and repeats
# until the rest compiles. Needs build/android.sh to have run.
set -uo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
cd "$top"
cp=$top/.android/classpath.txt
[ -s "$cp" ] || mvn -B -q dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile="$cp" >/dev/null
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
find src/main/java stubs .android/gen -name '*.java' 2>/dev/null |
  grep -vE 'com/belsatro/sdk/R\$bool\.java|\$[12]\.java$|DataBinderMapperImpl\.java|io/realm/[^/]*RealmProxy\.java|io/realm/[^/]*_BelsatroWebControlsRealmProxyInterface\.java' | sort > "$work/all"
: > "$work/pending"
while :; do
  grep -vxFf "$work/pending" "$work/all" > "$work/files"
  rm -rf "$work/classes"
  javac -proc:none -nowarn -encoding UTF-8 --release 17 -Xmaxerrs 100000 -XDshould-stop.ifError=FLOW \
    -cp "$(cat "$cp")" -d "$work/classes" @"$work/files" > "$work/log" 2>&1 && break
  grep -oE '^[^ :]+\.java' "$work/log" | sort -u > "$work/bad"
  grep -q '^src/main/java/' "$work/bad" || { cat "$work/log"; echo "pending.sh: errors outside the first commit's files" >&2; exit 1; }
  grep '^src/main/java/' "$work/bad" >> "$work/pending"
  sort -u -o "$work/pending" "$work/pending"
done
n=$(wc -l < "$work/pending")
python3 - "$work/pending" <<'PY'
import re, sys
files = [l.strip()[len('src/main/java/'):] for l in open(sys.argv[1]) if l.strip()]
body = ''.join(f'            <exclude>{f}</exclude>\n' for f in files)
pom = open('pom.xml').read()
pom = re.sub(r'(<!--PENDING-->\n).*?(          </excludes>)', lambda m: m.group(1) + body + m.group(2), pom, count=1, flags=re.S)
open('pom.xml', 'w').write(pom)
PY
echo "pending: $n files"
