#!/usr/bin/env bash
# Builds the simulator and starts it, under Xvfb when no display is set; an optional class name first
# (bash run.sh com.cyvotia.heli.TcpServer) starts that program instead, with the arguments after it.
set -eu
cd "$(dirname "$0")"
main=com.cyvotia.ui.ClearViewRunner
if [[ ${1:-} =~ ^([a-z0-9_]+\.)+[A-Z][A-Za-z0-9_]*$ ]]; then main=$1; shift; fi
mvn -B -q -DskipTests package
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
if [ -z "${DISPLAY:-}" ]; then
  command -v Xvfb >/dev/null || { apt-get update -q && apt-get install -y -q xvfb x11-xserver-utils; }
  Xvfb :7 -screen 0 1024x768x24 & export DISPLAY=:7; sleep 2
fi
if [ ! -e /dev/snd ]; then
  # no sound device: OpenAL Soft's wave writer stands in for it
  printf '[wave]\nfile = %s\n' "$PWD/target/sound.wav" > target/alsoft.conf
  export ALSOFT_DRIVERS=wave ALSOFT_CONF=target/alsoft.conf
fi
exec java --patch-module jdk.unsupported=target/patch --add-exports java.desktop/com.sun.media.sound=ALL-UNNAMED \
  -Djava.library.path=target/natives \
  -cp target/classes:"$(cat target/cp.txt)" "$main" "$@"
