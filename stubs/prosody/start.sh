#!/usr/bin/env bash
# Starts the messenger's stand-in XMPP server (prosody, stubs/prosody/prosody.cfg.lua) in the
# background on 127.0.0.1:5222 with its data, pid and log under a temp dir (first argument, or
# $PROSODY_RUN, or /tmp/zalvitec-prosody), and registers the mail stand-in's users. Idempotent:
# this server already running is left running; users are registered again with their passwords.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
export PROSODY_RUN="${1:-${PROSODY_RUN:-/tmp/zalvitec-prosody}}"
cfg="$here/prosody.cfg.lua"
mkdir -p "$PROSODY_RUN/data" "$PROSODY_RUN/certs"
# The users of stubs/mailserver/users.txt: "user | address | password | name".
grep '^user' "$here/../mailserver/users.txt" | while IFS='|' read -r _ address password _; do
	address="$(echo $address)"; password="$(echo $password)"
	prosodyctl --config "$cfg" register "${address%@*}" "${address#*@}" "$password" </dev/null
done
up() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
ours() { [ -f "$PROSODY_RUN/prosody.pid" ] && kill -0 "$(cat "$PROSODY_RUN/prosody.pid")" 2>/dev/null; }
if up && ours; then
	echo "prosody already listening on 127.0.0.1:5222"
	exit 0
fi
if up; then
	# Another server holds the port, e.g. the packaged prosody that apt-get started with its own
	# configuration: it is stopped so this one can take the port.
	prosodyctl stop || true
	for _ in $(seq 1 50); do up || break; sleep 0.2; done
fi
nohup prosody -F --config "$cfg" >"$PROSODY_RUN/stdout.log" 2>&1 &
for _ in $(seq 1 50); do
	if up; then
		echo "prosody started on 127.0.0.1:5222 (run dir $PROSODY_RUN)"
		exit 0
	fi
	sleep 0.2
done
echo "prosody did not start; see $PROSODY_RUN/prosody.log" >&2
exit 1
