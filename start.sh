#!/bin/sh
# Builds the mod with its stand-ins, then runs one stand-in Minecraft session on a game dir and prints its report.
# Usage: ./start.sh [gameDir (default: run)] [--shaderPack] [--vulkanmod]
set -e
cd "$(dirname "$0")"
GAME_DIR="${1:-run}"
[ $# -gt 0 ] && shift
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
# The stubs jar is also the Fabric Loader stand-in's java agent: it finds the mods and applies their mixins
exec "$JAVA" -javaagent:stubs/target/stubs-1.0.0.jar -cp "customglint/target/classes:$(cat customglint/target/classpath.txt)" \
	net.minecraft.client.main.Main --gameDir "$GAME_DIR" "$@"
