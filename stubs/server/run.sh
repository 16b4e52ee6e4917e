#!/bin/sh
# Part of the stand-in for the app's server, which can't be had.
# Compiles the stand-in into target/stub-server and starts it (JDK 17, nothing else needed).
# Usage: stubs/server/run.sh [port [dataFolder]]   (defaults 8765 and stubs/server/data)
set -e
cd "$(dirname "$0")/../.."
rm -rf target/stub-server
mkdir -p target/stub-server
javac -encoding UTF-8 -d target/stub-server $(find stubs/server/src -name '*.java')
exec java -cp target/stub-server stubserver.StubServer "$@"
