#!/bin/bash
# Installs what the stand-ins need (run as root): Debian's R, Rserve and cluster, and the arules
# stand-in package under stubs/arules. Skips the Debian packages already installed.
set -e
cd "$(dirname "$0")/.."

need=""
for p in r-base-core r-cran-rserve r-cran-cluster; do
	dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q "install ok installed" || need="$need $p"
done
if [ -n "$need" ]; then
	echo "installing$need"
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/tmp/mj-stubs-apt.log 2>&1 \
		|| { tail -20 /tmp/mj-stubs-apt.log; exit 1; }
fi

R CMD INSTALL stubs/arules >/tmp/mj-stubs-arules.log 2>&1 || { cat /tmp/mj-stubs-arules.log; exit 1; }
Rscript -e 'suppressMessages(library(arules))' || exit 1
echo "R, Rserve, cluster and the arules stand-in are installed"
