#!/usr/bin/env bash
# Stands in for Splunk, which launches the input: like Splunk it runs the jar with --scheme, then with
# --validate-arguments on one stanza's settings and, when they are accepted, with no argument, so that the
# stanza's events stream to the terminal (Splunk starts one such process per stanza).
# Usage: example/splunk.sh STANZA SETTING=VALUE...
#   e.g. example/splunk.sh iibmonfree://demo1 DemoMode=1
set -uo pipefail
jar="$(dirname "$0")/../target/iibmonfree-1.0.jar"
stanza=$1
shift
params=""
for setting in "$@"; do
	params+="<param name=\"${setting%%=*}\">${setting#*=}</param>"
done

java -jar "$jar" --scheme || exit

echo "<items><server_host>localhost</server_host><item name=\"$stanza\">$params</item></items>" |
	java -jar "$jar" --validate-arguments || exit

echo "<input><server_host>localhost</server_host><configuration><stanza name=\"$stanza\">$params</stanza>" \
	"</configuration></input>" | exec java -jar "$jar"
