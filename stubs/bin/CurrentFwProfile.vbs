#!/bin/sh
# Stand-in for the collector's CurrentFwProfile.vbs, run through cscript: prints one node with the
# stand-in machine's current firewall profile (profile.txt in $WINDOWS_MACHINE, else
# stubs/windows) as ActiveProfile=.
machine=${WINDOWS_MACHINE:-$(dirname "$0")/../windows}
profile=$(cat "$machine/profile.txt" 2>/dev/null) || { echo "The current firewall profile could not be read." >&2; exit 1; }
printf '[CurrentProfile]\nActiveProfile=%s\n' "$profile"
