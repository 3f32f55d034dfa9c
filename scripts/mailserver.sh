#!/usr/bin/env bash
# Starts the local mail server that the seeded mail settings point at: GreenMail's standalone server (Maven
# Central, com.icegreen:greenmail-standalone) on 127.0.0.1 with SMTP on 3025, POP3 on 3110 and IMAP on 3143,
# accepting any sign-in and making a mailbox for each address it receives for (the help desk's is
# helpdesk@localhost). Runs in the foreground; GREENMAIL_OPTS adds options (-Dgreenmail.verbose, ...).
set -euo pipefail
cd "$(dirname "$0")/.."
VERSION=2.1.13
JAR=target/greenmail-standalone-$VERSION.jar
if [ ! -f "$JAR" ]; then
  mvn -q -B dependency:copy -Dartifact=com.icegreen:greenmail-standalone:$VERSION -DoutputDirectory=target
fi
exec java -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port=3025 -Dgreenmail.pop3.hostname=127.0.0.1 -Dgreenmail.pop3.port=3110 \
  -Dgreenmail.imap.hostname=127.0.0.1 -Dgreenmail.imap.port=3143 -Dgreenmail.auth.disabled ${GREENMAIL_OPTS:-} -jar "$JAR"
