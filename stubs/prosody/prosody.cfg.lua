-- Config for Debian's prosody, the chat server standing in for the app's XMPP service at chatservice.example.
-- Started by stubs/start.sh (prosody -F --config this file) with STUBS_RUN set to its runtime folder.
-- Encrypted clients only (STARTTLS with the self-signed certificate that stubs/start.sh makes in STUBS_RUN), on
-- loopback only; accounts are written by stubs/server/BackendServer.java at register.
local run = ENV_STUBS_RUN or "/tmp/stubs"

run_as_root = true
data_path = run .. "/prosody-data"
pidfile = run .. "/prosody.pid"
log = { info = run .. "/prosody.log" }
certificates = run

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = true
authentication = "internal_plain"
storage = "internal"

modules_enabled = { "roster", "tls", "saslauth", "disco", "offline", "blocklist", "ping", "posix" }
modules_disabled = { "s2s", "s2s_auth_certs" }

VirtualHost "chatservice.example"
