#!/bin/bash
# Runs the example app's Gradle build the way a user would and checks that each of the plugin's
# jobs left its mark. Needs `mvn install` of the plugin and of stubs/, and ./setup-sdk.sh, first.
cd "$(dirname "$0")"
passed=0; failed=0
check() { # check NAME COMMAND...: one job's result
    if "${@:2}" > /dev/null 2>&1; then passed=$((passed + 1)); echo "ok: $1"
    else failed=$((failed + 1)); echo "FAILED: $1"; fi
}
has() { grep -q -- "$1" "$2"; }
permissions_once() {
    for p in INTERNET ACCESS_NETWORK_STATE ACCESS_WIFI_STATE READ_PHONE_STATE WRITE_EXTERNAL_STORAGE \
             ACCESS_FINE_LOCATION BLUETOOTH READ_EXTERNAL_STORAGE VIBRATE; do
        [ "$(grep -c "android.permission.$p\"" "$1")" = 1 ] || return 1
    done
}
injected() { # injected CLASS: the four calls stand first in its onCreate
    javap -c -cp build/intermediates/transforms/MtjTransform/debug/1 "$1" > build/javap.txt &&
        sed -n '/ onCreate(/,/return/p' build/javap.txt | grep invoke | head -4 | grep -c StatService | grep -qx 4
}
stand_in_copied() { unzip -l build/intermediates/transforms/MtjTransform/debug/*.jar | grep -q com/baidu/mobstat/StatService.class; }
MANIFEST=build/intermediates/manifests/full/debug/AndroidManifest.xml
TRANSFORM=transformClassesWithMtjTransformForDebug

rm -rf build proguard-baidu-mtj.pro && mkdir build
gradle assembleDebug > build/assemble.log 2>&1
check "assembleDebug builds" has "BUILD SUCCESSFUL" build/assemble.log
check "merged manifest has the eight permissions once, and the app's own" permissions_once $MANIFEST
check "Application.onCreate() starts with the StatService calls" injected com.example.mtj.ExampleApplication
check "SDK stand-in's jar copied by the transform" stand_in_copied
check "proguard-baidu-mtj.pro written" has "keep class com.baidu.mobstat" proguard-baidu-mtj.pro

gradle $TRANSFORM > build/again.log 2>&1
check "transform reruns on a second build" has ":$TRANSFORM$" build/again.log

gradle -PlauncherOnly $TRANSFORM > build/launcher.log 2>&1
check "without an Application, the launcher Activity's onCreate(Bundle) is injected" injected com.example.mtj.MainActivity

gradle dependencies --configuration debugCompileClasspath > build/deps.log 2>&1
check "SDK library added to implementation" has "com.baidu.mobstat:mtj-sdk-circle:latest.integration -> 1.0.0" build/deps.log

gradle --info assembleRelease > build/release.log 2>&1
check "release build's ProGuard takes proguard-baidu-mtj.pro" has "Applying ProGuard configuration file $PWD/proguard-baidu-mtj.pro" build/release.log

gradle -PmtjAppkey= help > build/noappkey.log 2>&1
check "no appkey fails the build" has "appkey invalid" build/noappkey.log

rm -rf build/intermediates/manifests
gradle -PmtjEnabled=false processDebugManifest > build/disabled.log 2>&1
check "disabled: logs and leaves the manifest alone" \
    bash -c "grep -q 'plugin disabled' build/disabled.log && ! grep -q BLUETOOTH $MANIFEST"

mkdir -p build/plain && cp gradle.properties build/plain/ && touch build/plain/settings.gradle
sed -n '/^buildscript/,/^}/p' build.gradle > build/plain/build.gradle
echo "apply plugin: 'com.baidu.mobstat'" >> build/plain/build.gradle
gradle -p build/plain help > build/plain.log 2>&1
check "a project without com.android.application is refused" has "can only be applied to project of type 'com.android.application'" build/plain.log

echo "$passed passed, $failed failed"
[ "$failed" = 0 ]
