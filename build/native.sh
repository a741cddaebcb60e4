#!/usr/bin/env bash
# Builds the stand-ins for the native libraries that the code loads (stubs/native/NAME.c ->
# target/native/libNAME.so); the tests and the start command put target/native on
# java.library.path. Usage: build/native.sh JAVA_HOME
set -euo pipefail
cd "$(dirname "$0")/.."
jdk=${1:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
mkdir -p target/native
for src in stubs/native/*.c; do
  [ -f "$src" ] || continue
  name=$(basename "$src" .c)
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" "$src" -o "target/native/lib$name.so"
done
