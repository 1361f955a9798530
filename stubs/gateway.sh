#!/usr/bin/env bash
# Starts and stops the gateway stand-in (GatewayStandIn.java beside this script) so that the
# manager reaches it the way it reaches a real gateway:
#  - UDP: the stand-in runs in a network namespace of its own, joined to this host by a veth
#    pair, at GATEWAY_STANDIN_ADDRESS (also named GATEWAY_STANDIN_HOST in /etc/hosts), port 2226;
#  - serial: socat links a pseudo-terminal as GATEWAY_STANDIN_PORT (a name SerialPortList lists)
#    and carries it to the stand-in; the manager runs with libmodemlines.so (modemlines.c)
#    preloaded, the stand-in for the adapter's modem-control lines.
# Needs root, iproute2, socat, gcc and a JDK.
#   bash stubs/gateway.sh start   # prints the settings to export, LD_PRELOAD among them
#   bash stubs/gateway.sh stop
#   bash stubs/gateway.sh test    # start, run the build and its tests under Xvfb, stop
set -u
here=$(cd "$(dirname "$0")" && pwd)
state=${GATEWAY_STANDIN_DIR:-/tmp/gateway-standin}
host_address=${GATEWAY_STANDIN_HOST_ADDRESS:-10.226.0.1}
address=${GATEWAY_STANDIN_ADDRESS:-10.226.0.2}
host_name=${GATEWAY_STANDIN_HOST:-gateway-standin}
port=${GATEWAY_STANDIN_PORT:-/dev/ttyUSB9}
namespace=gwstandin
marker="# gateway stand-in"

stop() {
	for pid_file in "$state/socat.pid" "$state/standin.pid"; do
		[ -f "$pid_file" ] && kill -CONT -- "-$(cat "$pid_file")" 2>/dev/null
		[ -f "$pid_file" ] && kill -- "-$(cat "$pid_file")" 2>/dev/null
		rm -f "$pid_file"
	done
	ip netns del "$namespace" 2>/dev/null
	ip link del gwsi-host 2>/dev/null
	if grep -q "$marker" /etc/hosts; then
		hosts=$(grep -v "$marker" /etc/hosts)
		printf '%s\n' "$hosts" > /etc/hosts
	fi
	rm -rf "$state"
	return 0
}

start() {
	stop
	mkdir -p "$state"
	gcc -shared -fPIC -O2 -o "$state/libmodemlines.so" "$here/modemlines.c" -ldl || return 1
	ip netns add "$namespace" &&
		ip link add gwsi-host type veth peer name gwsi-gw &&
		ip link set gwsi-gw netns "$namespace" &&
		ip addr add "$host_address/24" dev gwsi-host &&
		ip link set gwsi-host up &&
		ip netns exec "$namespace" ip addr add "$address/24" dev gwsi-gw &&
		ip netns exec "$namespace" ip link set gwsi-gw up &&
		ip netns exec "$namespace" ip link set lo up || return 1
	echo "$address $host_name $marker" >> /etc/hosts
	setsid ip netns exec "$namespace" java "$here/GatewayStandIn.java" --data "$here" --dir "$state/fs" \
		--serial "$state/serial.sock" > "$state/standin.log" 2>&1 &
	echo $! > "$state/standin.pid"
	for _ in $(seq 1 100); do
		grep -q "stand-in ready" "$state/standin.log" 2>/dev/null && break
		sleep 0.2
	done
	grep -q "stand-in ready" "$state/standin.log" || { cat "$state/standin.log"; return 1; }
	# A process that holds the pty's other side open, as a plugged adapter does, keeps socat (and
	# the line to the stand-in) up while the manager closes and opens the port
	setsid bash -c "socat pty,raw,echo=0,link='$port' UNIX-CONNECT:'$state/serial.sock' &
		for _ in \$(seq 1 50); do [ -e '$port' ] && break; sleep 0.1; done
		exec sleep infinity <> '$port'" > "$state/socat.log" 2>&1 &
	echo $! > "$state/socat.pid"
	for _ in $(seq 1 50); do
		[ -e "$port" ] && break
		sleep 0.1
	done
	echo "export GATEWAY_STANDIN_DIR=$state GATEWAY_STANDIN_ADDRESS=$address GATEWAY_STANDIN_HOST=$host_name" \
		"GATEWAY_STANDIN_PORT=$port LD_PRELOAD=$state/libmodemlines.so"
}

case "${1:-}" in
start) start ;;
stop) stop ;;
test)
	settings=$(start) || { stop; exit 1; }
	eval "$settings"
	(cd "$here/.." && xvfb-run -a -s "-screen 0 1280x1024x24" mvn -B verify)
	result=$?
	stop
	exit $result
	;;
*)
	echo "usage: $0 start|stop|test" >&2
	exit 2
	;;
esac
