#!/usr/bin/env bash
# Compiles each folder under src/main/jni into lib<folder>.so for this machine, so the JVM that
# runs the tests loads the app's native libraries through java.library.path. Floating point is
# not contracted into fused operations, so results match on x86 and Arm.
set -eu
out=$1 jdk=$2
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out"
for dir in "$top"/src/main/jni/*/; do
  name=$(basename "$dir")
  gcc -shared -fPIC -O2 -ffp-contract=off -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$name.so" "$dir"*.c -lm
done
