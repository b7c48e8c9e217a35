#!/bin/bash
# Starts, in the background, the stand-ins for the outside servers and Rserve; installs nothing
# (stubs/install.sh does). Each one already listening on its port is left as it is. Ports come
# from src/main/resources/config.properties. Logs go to /tmp/mj-stub-*.log; what the stand-ins
# receive (log uploads, SMS, mail) is kept under stubs/data/. Waits until every port answers.
cd "$(dirname "$0")/.."
CONF=src/main/resources/config.properties
DATA=stubs/data

port_of() { # key default: the port of a host:port setting
	local v
	v=$(sed -n "s/^$1=//p" "$CONF" | tr -d '\r' | tail -1)
	case "$v" in *:*) echo "${v##*:}" ;; *) echo "$2" ;; esac
}
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

ADMIN_PORT=$(port_of admin.host 8091)
SMS_PORT=$(port_of sms.host 8092)
DECODE_PORT=$(port_of decode.host 8093)
SMTP_PORT=25
RSERVE_PORT=6311
mkdir -p "$DATA"

start_java() { # name port args...
	local name=$1 port=$2
	shift 2
	if listening "$port"; then
		echo "$name: already listening on $port"
		return
	fi
	nohup java "$@" >"/tmp/mj-stub-$name.log" 2>&1 </dev/null &
	echo "$name: started on $port (pid $!, log /tmp/mj-stub-$name.log)"
}

start_java admin "$ADMIN_PORT" stubs/AdminServer.java "$ADMIN_PORT" "$DATA/logs"
start_java sms "$SMS_PORT" stubs/SmsGateway.java "$SMS_PORT" "$DATA/sms.log"
start_java decode "$DECODE_PORT" stubs/DecodeApi.java "$DECODE_PORT"
start_java smtp "$SMTP_PORT" stubs/SmtpServer.java "$SMTP_PORT" "$DATA/mail"

if listening "$RSERVE_PORT"; then
	echo "rserve: already listening on $RSERVE_PORT"
else
	RSERVE_BIN=$(Rscript -e 'cat(system.file("libs", "Rserve", package = "Rserve"))' 2>/dev/null)
	if [ -z "$RSERVE_BIN" ]; then
		echo "rserve: Rserve is not installed (run stubs/install.sh)" >&2
		exit 1
	fi
	# Rserve goes to the background by itself; it accepts local connections only
	LANG=C.UTF-8 LC_ALL=C.UTF-8 R CMD "$RSERVE_BIN" --no-save --RS-port "$RSERVE_PORT" --RS-encoding utf8 \
		>/tmp/mj-stub-rserve.log 2>&1 </dev/null
	echo "rserve: started on $RSERVE_PORT (log /tmp/mj-stub-rserve.log)"
fi

fail=0
for p in "$ADMIN_PORT" "$SMS_PORT" "$DECODE_PORT" "$SMTP_PORT" "$RSERVE_PORT"; do
	for _ in $(seq 1 120); do
		listening "$p" && break
		sleep 0.5
	done
	listening "$p" || { echo "port $p does not answer" >&2; fail=1; }
done
# Rserve greets each connection with its protocol id, "Rsrv..."
greeting=$(timeout 5 bash -c "exec 3<>/dev/tcp/127.0.0.1/$RSERVE_PORT; head -c 4 <&3" 2>/dev/null)
[ "$greeting" = Rsrv ] || { echo "Rserve on $RSERVE_PORT does not answer" >&2; fail=1; }
[ $fail = 0 ] && echo "stand-ins and Rserve are up"
exit $fail
