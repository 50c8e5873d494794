#!/usr/bin/env bash
# Builds the MIDlet, starts the stand-in servers of stubs/ on this machine (the ports the JAD names)
# and opens the MIDlet from its JAD and jar in MicroEmulator's window (under Xvfb when there is no display).
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
CP="target/portal.jar:target/lib/*"
java -cp "$CP" PortalServer 8080 &
java -cp "$CP" IcqServer 5190 stubs/icq-accounts.txt &
java -cp "$CP" ChatServer 8081 &
java -cp "$CP" LjServer 8082 alice:secret bob:pw &
java -cp "$CP" MambaSite 8083 &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
RUN="java -Dfile.encoding=ISO-8859-1 -cp $CP org.microemu.app.Main --appclassloader system target/portal.jad"
if [ -z "$DISPLAY" ]; then RUN="xvfb-run -a -s '-screen 0 1024x768x24' $RUN"; fi
eval "$RUN"
