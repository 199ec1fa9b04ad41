#!/usr/bin/env bash
# React Native 0.63.4 is not on Maven Central: its AAR ships inside the npm package react-native@0.63.4
# (android/com/facebook/react/react-native/0.63.4/). Install it once into the local Maven repository,
# where pom.xml's com.facebook.react:react-native:0.63.4 (aar) finds it.
set -euo pipefail
repo="${HOME}/.m2/repository/com/facebook/react/react-native/0.63.4"
[ -f "$repo/react-native-0.63.4.aar" ] && exit 0
tmp="$(mktemp -d)"
trap 'rm -rf "$tmp"' EXIT
(cd "$tmp" && npm pack --silent react-native@0.63.4 >/dev/null \
  && tar xzf react-native-0.63.4.tgz package/android/com/facebook/react/react-native/0.63.4/react-native-0.63.4.aar)
mvn -B -ntp -q install:install-file -Dfile="$tmp/package/android/com/facebook/react/react-native/0.63.4/react-native-0.63.4.aar" \
  -DgroupId=com.facebook.react -DartifactId=react-native -Dversion=0.63.4 -Dpackaging=aar -DgeneratePom=true
