#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that Maven fetched, puts their classes on the
# class paths (test AARs on the test one) and makes R and the resource package with aapt.
# $1: the framework resources that aapt compiles against.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for a in $t/aars/*.aar $t/test-aars/*.aar; do
  [ -f "$a" ] || continue
  out=$t/classes
  if [ "${a#$t/test-aars/}" != "$a" ]; then
    # test scope lists the runtime AARs too: only the test-only ones go on the test class path
    [ -f "$t/aars/$(basename "$a")" ] && continue
    out=$t/test-classes
  fi
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'
  done
  [ "$out" = $t/test-classes ] && continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I "$1" "${res[@]}" --extra-packages "$extra" -J $t/generated-sources/r -F $t/songwaker.ap_
