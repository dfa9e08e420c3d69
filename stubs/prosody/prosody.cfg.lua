-- Stand-in XMPP server for the messenger: Debian's prosody on loopback, for runs and tests only; start it with stubs/prosody/start.sh.
-- Users are those of the mail stand-in (stubs/mailserver/users.txt): the app signs in with the mail
-- login as its Jabber id, so the virtual host is the mail domain. The app connects without TLS
-- and Smack 3.2.1 has no SCRAM, so plain authentication is allowed unencrypted. Data, pid and log
-- go under the directory start.sh gives in PROSODY_RUN.

-- CI runs as root.
run_as_root = true
pidfile = ENV_PROSODY_RUN .. "/prosody.pid"
data_path = ENV_PROSODY_RUN .. "/data"
log = { info = ENV_PROSODY_RUN .. "/prosody.log" }
certificates = ENV_PROSODY_RUN .. "/certs"

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
proxy65_ports = { 5000 }
proxy65_interfaces = { "127.0.0.1" }

modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "vcard"; "private"; "groups"; "posix" }
-- No offline storage: a message to a signed-out user is not handed to a later run.
modules_disabled = { "s2s"; "offline" }

authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

-- The company directory: everyone sees everyone in it, paths split by "\" as the address book reads them.
groups_file = "groups.txt"

VirtualHost "mail.example"

Component "conference.mail.example" "muc"
	restrict_room_creation = false

Component "proxy.mail.example" "proxy65"
	proxy65_address = "127.0.0.1"
