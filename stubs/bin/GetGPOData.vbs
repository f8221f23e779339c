#!/bin/sh
# Stand-in for the collector's GetGPOData.vbs, run through cscript: prints what the group policy
# objects of the stand-in machine (gpo.txt in $WINDOWS_MACHINE, else stubs/windows; rows of
# "GPO id<TAB>key<TAB>value name<TAB>data") set under a policy key.
# Usage: GetGPOData.vbs <key, backslashes doubled> [E|L] [N]. E (or neither) takes the values of
# that key, L those of its subkeys too. Unless N is given, a node GPO comes first, one property per
# GPO that set a value there; then a node per such GPO, named by its id, with one property
# "key||value name=data" per value.
machine=${WINDOWS_MACHINE:-$(dirname "$0")/../windows}
[ -r "$machine/gpo.txt" ] || { echo "The group policy data could not be read." >&2; exit 1; }
key=$1; shift
mode=E; gponode=yes
for arg in "$@"; do
  case $arg in
    L) mode=L ;;
    N) gponode=no ;;
  esac
done
KEY=$key MODE=$mode GPONODE=$gponode awk -F '\t' '
BEGIN {
  key = ENVIRON["KEY"]
  while ((p = index(key, "\\\\")) > 0) key = substr(key, 1, p) substr(key, p + 2)
  key = tolower(key); n = 0
}
{ sub(/\r$/, "") }
NF >= 4 {
  k = tolower($2)
  if (k != key && !(ENVIRON["MODE"] == "L" && index(k, key "\\") == 1)) next
  if (!($1 in props)) { ids[++n] = $1; props[$1] = "" }
  props[$1] = props[$1] $2 "||" $3 "=" $4 "\n"
}
END {
  if (ENVIRON["GPONODE"] == "yes") {
    print "[GPO]"
    for (i = 1; i <= n; i++) print ids[i] "=" ids[i]
  }
  for (i = 1; i <= n; i++) printf "[%s]\n%s", ids[i], props[ids[i]]
}' "$machine/gpo.txt"
