#!/usr/bin/env bash
# Starts, on this machine, the servers the app talks to in place of its real ones: the replacement
# backend (stubs/server/BackendServer.java, port 8090: API, uploads, media) and Debian's prosody as
# the chat server chatservice.example (stubs/prosody/prosody.cfg.lua, port 5222).
# Runs both in the background, with PIDs, logs and data under /tmp/stubs/ (or $STUBS_RUN; not under
# target/, which mvn clean empties).
#   stubs/start.sh         start both (a running backend is left alone, and prosody with it; a new
#                          backend starts prosody afresh), wait until they answer
#   stubs/start.sh stop    stop both
set -euo pipefail
cd "$(dirname "$0")/.."
export STUBS_RUN="${STUBS_RUN:-/tmp/stubs}"
mkdir -p "$STUBS_RUN/prosody-data"

running() { [ -f "$STUBS_RUN/$1.pid" ] && kill -0 "$(cat "$STUBS_RUN/$1.pid")" 2>/dev/null; }

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

stop() {
    if running $1; then
        local pid
        pid=$(cat "$STUBS_RUN/$1.pid")
        kill "$pid"
        while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
    fi
    rm -f "$STUBS_RUN/$1.pid"
}

if [ "${1:-}" = "stop" ]; then
    stop backend
    stop prosody
    exit 0
fi

if ! running backend; then
    # a fresh backend forgets every account, so prosody starts over too (no old offline messages
    # for a reused uid)
    stop prosody
    rm -rf "$STUBS_RUN/prosody-data"
    mkdir -p "$STUBS_RUN/prosody-data"
fi
if [ ! -f "$STUBS_RUN/chatservice.example.p12" ]; then
    # the chat server's certificate (prosody finds it by name in STUBS_RUN), and a trust store
    # holding it for the tests' JVM (src/test/java/com/brinono/affair/LiveServer.java)
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=chatservice.example" \
        -addext "subjectAltName=DNS:chatservice.example" -keyout "$STUBS_RUN/chatservice.example.key" \
        -out "$STUBS_RUN/chatservice.example.crt" 2>/dev/null
    keytool -importcert -noprompt -alias chatservice.example -file "$STUBS_RUN/chatservice.example.crt" \
        -keystore "$STUBS_RUN/chatservice.example.p12" -storetype PKCS12 -storepass changeit >/dev/null
fi
if ! running prosody; then
    # prosody -F stays in the foreground; it writes its own pid file (the same PID) once up
    nohup prosody -F --config "$PWD/stubs/prosody/prosody.cfg.lua" >"$STUBS_RUN/prosody.out" 2>&1 &
    echo $! >"$STUBS_RUN/prosody.pid"
fi
if ! running backend; then
    nohup java stubs/server/BackendServer.java >"$STUBS_RUN/backend.log" 2>&1 &
    echo $! >"$STUBS_RUN/backend.pid"
fi

for i in $(seq 1 60); do
    if ! running prosody || ! running backend; then
        break
    fi
    if answers 5222 && answers 8090; then
        echo "stubs: backend on 127.0.0.1:8090, prosody on 127.0.0.1:5222 (logs in $STUBS_RUN)"
        exit 0
    fi
    sleep 0.5
done
echo "stubs: servers did not come up (ports 8090 and 5222 must be free: a system prosody started by" \
    "its package, if any, has to be stopped); see $STUBS_RUN/backend.log, prosody.out and prosody.log" >&2
exit 1
