#!/usr/bin/env bash
# Starts the app the way its host runs it here: MainActivity under Robolectric, with the backend
# stand-in running. Prints the texts on the screen and saves target/screen.png.
# Optional: -Dstart.email=E -Dstart.password=P -Dstart.role=admin|distributor|dealer|customer
# makes that account in the stand-ins and signs in through the login screen.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/aars.sh
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@"
