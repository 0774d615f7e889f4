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
  case "$a" in $t/test-aars/*) [ -f "$t/aars/$(basename "$a")" ] && continue;; esac
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  out=$t/classes
  case "$a" in $t/test-aars/*) out=$t/test-classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'
  done
  case "$a" in $t/test-aars/*) continue;; esac
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I "$1" "${res[@]}" --extra-packages "$extra" -J $t/generated-sources/r -F $t/songwaker.ap_
