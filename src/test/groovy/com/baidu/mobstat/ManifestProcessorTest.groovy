/*
 * Tests ManifestProcessor against manifests written into temporary folders. manifestFolder writes
 * a manifest that already holds the INTERNET and CAMERA permissions and places the caller's
 * application element inside it. The tests check several things. process adds permissions without
 * duplicates across two runs and keeps non-ASCII text intact. Without a manifest it writes nothing
 * and returns false. getClassNameToInject prefers the application class over a launcher activity
 * and returns an empty map when neither exists.
 */
package com.baidu.mobstat

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

class ManifestProcessorTest {
    // Used both in the written XML and in declareNamespace, so android:name attributes can be read
    // back.
    static final String ANDROID = 'http://schemas.android.com/apk/res/android'

    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    File manifestFolder(String application) {
        File folder = temp.newFolder()
        // Written with explicit UTF-8 so the bytes match the encoding in the XML declaration.
        new File(folder, 'AndroidManifest.xml').write("""<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="${ANDROID}" package="sample">
    <uses-permission android:name="android.permission.INTERNET"/>
    <uses-permission android:name="android.permission.CAMERA"/>
    ${application}
</manifest>""", 'UTF-8')
        folder
    }

    @Test
    void processAppendsEachMissingPermissionOnceAndKeepsTheOthers() {
        // non-ASCII text stays UTF-8 whatever the default charset (the tests run with ISO-8859-1)
        File folder = manifestFolder('<application android:label="Ex\u00e4mple \u7edf\u8ba1"/>')
        // True means a manifest was found and written.
        assertTrue(ManifestProcessor.process(folder.absolutePath))
        // a second run finds them all and adds nothing
        assertTrue(ManifestProcessor.process(folder.absolutePath))

        def manifest = new XmlSlurper().parse(new File(folder, 'AndroidManifest.xml')).declareNamespace(android: ANDROID)
        def names = manifest.'uses-permission'.collect { it.@'android:name'.toString() }
        // The expected total of nine includes the two permissions that manifestFolder wrote, so
        // the originals are kept rather than replaced.
        assertEquals(9, names.size())
        // unique(false) returns a de-duplicated copy without changing names, so equality means no
        // permission appears twice.
        assertEquals(names.unique(false), names)
        assertTrue(names.containsAll(['android.permission.CAMERA', 'android.permission.INTERNET',
                                      'android.permission.BLUETOOTH', 'android.permission.READ_EXTERNAL_STORAGE']))
        // The label must come back unchanged after process rewrote the file twice.
        assertEquals('Ex\u00e4mple \u7edf\u8ba1', manifest.application.@'android:label'.toString())
    }

    @Test
    void processWithoutAManifestWritesNothing() {
        // Both a folder lacking AndroidManifest.xml and an empty path give false, and parseXml on
        // an empty path gives empty text.
        assertFalse(ManifestProcessor.process(temp.newFolder().absolutePath))
        assertFalse(ManifestProcessor.process(''))
        assertEquals('', ManifestProcessor.parseXml(''))
    }

    @Test
    void classToInjectIsTheApplicationFirstThenTheLauncherActivity() {
        // sample.Other is listed first, so picking the first activity that mentions MAIN or
        // LAUNCHER anywhere would return the wrong class.
        String launcher = '''<activity android:name="sample.Other">
                <intent-filter><action android:name="android.intent.action.MAIN"/></intent-filter>
                <intent-filter><category android:name="android.intent.category.LAUNCHER"/></intent-filter>
            </activity>
            <activity android:name="sample.Main">
                <intent-filter>
                    <action android:name="android.intent.action.MAIN"/>
                    <category android:name="android.intent.category.LAUNCHER"/>
                </intent-filter>
            </activity>'''

        def withApplication = manifestFolder("<application android:name=\"sample.App\">${launcher}</application>")
        // The result is a one-entry map keyed by Common.APPLICATION_CODE. An application
        // android:name wins even though a launcher activity is present.
        assertEquals([(Common.APPLICATION_CODE): 'sample.App'], ManifestProcessor.getClassNameToInject(withApplication.absolutePath))

        // MAIN and LAUNCHER in two filters of sample.Other don't make it the launcher
        def withActivity = manifestFolder("<application>${launcher}</application>")
        // Without an application name, the key becomes Common.ACTIVITY_CODE.
        assertEquals([(Common.ACTIVITY_CODE): 'sample.Main'], ManifestProcessor.getClassNameToInject(withActivity.absolutePath))

        // An activity with no intent filter does not count as a launcher, so the map is empty, as
        // it also is for an empty path.
        def withNeither = manifestFolder('<application><activity android:name="sample.Main"/></application>')
        assertTrue(ManifestProcessor.getClassNameToInject(withNeither.absolutePath).isEmpty())
        assertTrue(ManifestProcessor.getClassNameToInject('').isEmpty())
    }
}
