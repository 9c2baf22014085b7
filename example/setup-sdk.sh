#!/bin/bash
# Makes the Android SDK folder that ../shared/HOST.md describes (Debian's android-sdk plus an
# android-16 platform built from the API jar on Maven Central) and points the example at it.
set -euo pipefail
cd "$(dirname "$0")"
SDK="${ANDROID_SDK_DIR:-$PWD/.android-sdk}"
PLATFORM="$SDK/platforms/android-16"
if [ ! -f "$PLATFORM/android.jar" ]; then
    rm -rf "$SDK"
    mkdir -p "$SDK"
    cp -r /usr/lib/android-sdk/build-tools /usr/lib/android-sdk/licenses "$SDK/"
    mkdir -p "$PLATFORM"
    mvn -q -B dependency:copy -Dartifact=com.google.android:android:4.1.1.4 \
        -DoutputDirectory="$PLATFORM" -Dmdep.stripVersion=true
    # That API jar lacks the java.* classes that javac and Javassist look up on the boot
    # classpath: add the running JDK's own, as a real platform jar holds them.
    JDK="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
    jimage extract --dir "$SDK/jdk" --include 'regex:/java\.base/java/.*' "$JDK/lib/modules"
    jar uf "$PLATFORM/android.jar" -C "$SDK/jdk/java.base" java
    rm -rf "$SDK/jdk"
    printf '%s\n' 'Pkg.Desc=Android SDK Platform 4.1.2' 'Pkg.Revision=5' 'AndroidVersion.ApiLevel=16' \
        'Platform.Version=4.1.2' 'Layoutlib.Api=12' 'Layoutlib.Revision=1' 'Platform.MinToolsRev=21' \
        > "$PLATFORM/source.properties"
    printf '%s\n' 'ro.build.version.sdk=16' 'ro.build.version.release=4.1.2' > "$PLATFORM/build.prop"
    : > "$PLATFORM/framework.aidl"
    cat > "$PLATFORM/package.xml" <<'XML'
<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<ns2:repository xmlns:ns2="http://schemas.android.com/repository/android/common/01"
                xmlns:ns3="http://schemas.android.com/repository/android/generic/01"
                xmlns:ns5="http://schemas.android.com/sdk/android/repo/repository2/01"
                xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
  <localPackage path="platforms;android-16" obsolete="false">
    <type-details xsi:type="ns5:platformDetailsType"><api-level>16</api-level><layoutlib api="12"/></type-details>
    <revision><major>5</major></revision>
    <display-name>Android SDK Platform 16</display-name>
  </localPackage>
</ns2:repository>
XML
fi
echo "sdk.dir=$SDK" > local.properties
