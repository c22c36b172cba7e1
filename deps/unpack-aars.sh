#!/usr/bin/env bash
# Maven puts no AAR on a class path: unzip each copied AAR under target/aar/<name> (res/ and
# AndroidManifest.xml stay there for aapt) and its classes.jar and libs/*.jar into target/classes.
set -euo pipefail
target=$1
mkdir -p "$target/classes"
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
done
