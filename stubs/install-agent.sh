#!/usr/bin/env bash
# Stand-in for the agent's installer, which is not among these files. It makes an agent home from
# the templates in src/main/agent inside the folder it is given, laid out so that
# GenericUtilities.validateFilePath accepts every configured path (all lie under the folder two
# levels above the agent home):
#   <folder>/Servers/Agent             the agent home (ICLAGENT_HOME)
#   <folder>/LKS/bin                   SERVER_INSTALLATION_LOCATION, with the .lks marker and the
#                                      license server stand-in (flexnet-standin.py) as lmutil and lmgrd
#   <folder>/LKS/license.dat           LICENSE_FILES_LOCATION, empty
#   <folder>/LKS/logs/lks_agent.log    LOG_FILE_PATH
# It sets the first password of LKSAdmin through the agent's own GenericUtilities.generatePassword
# (SetUserPassword.java) and makes the container's TLS keystore, <agent home>/conf/keystore.p12.
#
# Usage: install-agent.sh <folder> <LKSAdmin password> [LKS|ELM_FLOATING|ELM_AUTHORIZED]
# AGENT_CLASSPATH, when set, is the classpath of the built agent; otherwise Maven builds it.
# KEYSTORE_PASSWORD is the keystore's password (default changeit, as the container's jetty-agent.xml).
set -euo pipefail
project=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$1"
folder=$(cd "$1" && pwd)
home=$folder/Servers/Agent
lks=$folder/LKS
if [ -e "$home" ]; then echo "An agent is already installed in $home" >&2; exit 1; fi

mkdir -p "$home/Data/Reporting/Conversion" "$home/Data/Reporting/LMSTAT" "$lks/bin" "$lks/logs"
cp -R "$project/src/main/agent/." "$home/"
touch "$lks/license.dat" "$lks/bin/.lks" "$lks/logs/lks_agent.log"
install -m 755 "$project/stubs/flexnet-standin.py" "$lks/bin/lmutil"
install -m 755 "$project/stubs/flexnet-standin.py" "$lks/bin/lmgrd"
sed -i -e "s|^LOG_FILE_TYPE=.*|LOG_FILE_TYPE=${3:-LKS}|" \
	-e "s|^LOG_FILE_PATH=.*|LOG_FILE_PATH=$lks/logs/lks_agent.log|" \
	-e "s|^LICENSE_FILES_LOCATION=.*|LICENSE_FILES_LOCATION=$lks/license.dat|" \
	-e "s|^SERVER_INSTALLATION_LOCATION=.*|SERVER_INSTALLATION_LOCATION=$lks/bin|" \
	"$home/conf/AgentConfiguration.properties"

if [ -z "${AGENT_CLASSPATH:-}" ]; then
	mvn -q -B -f "$project/pom.xml" compile org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath \
		-Dmdep.outputFile="$project/target/classpath.txt"
	AGENT_CLASSPATH=$project/target/classes:$(cat "$project/target/classpath.txt")
fi
java -DICLAGENT_HOME="$home" -cp "$AGENT_CLASSPATH" "$project/stubs/SetUserPassword.java" LKSAdmin "$2"
test -s "$home/Data/Users/LKSAdmin_Cipher.bin"

keytool -genkeypair -alias iclagent -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
	-ext SAN=dns:localhost -storetype PKCS12 -keystore "$home/conf/keystore.p12" \
	-storepass "${KEYSTORE_PASSWORD:-changeit}" 2>/dev/null
echo "Agent home: $home"
