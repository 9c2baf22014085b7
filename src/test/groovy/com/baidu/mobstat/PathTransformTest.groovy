/*
 * Runs PathTransform.transform end to end, with Groovy map coercion supplying the Gradle and
 * Android transform interfaces. runTransform writes a manifest naming the application class,
 * compiles that class, builds a one-entry jar, and sends every output into a single folder. It
 * then checks the copied jar and returns the output class folder. The variant name decides whether
 * any injection happens. setInfoToInject only has a manifest for 'debug', so 'debug' gets the
 * snippet and 'release' leaves the class unchanged.
 */
package com.baidu.mobstat

import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import org.apache.commons.codec.digest.DigestUtils
import org.gradle.api.Project
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.util.jar.JarEntry
import java.util.jar.JarOutputStream

import static org.junit.Assert.*

class PathTransformTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    /** Runs the transform over one class folder and one jar, and returns the output folder. */
    File runTransform(String variantName, String className) {
        File manifestFolder = temp.newFolder()
        new File(manifestFolder, 'AndroidManifest.xml').text = """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="sample">
            <application android:name="${className}"/></manifest>"""
        File classes = ClassInjectorTest.compile(temp.newFolder(), className, 'public void onCreate() { }')
        File jar = temp.newFile('lib.jar')
        // A jar holding one empty entry is enough to check a byte-for-byte copy.
        new JarOutputStream(new FileOutputStream(jar)).withStream { it.putNextEntry(new JarEntry('a.txt')) }
        File out = temp.newFolder()

        Project project = [:] as Project
        // Adds getAndroid to the coerced Project so the transform sees a bootClasspath containing
        // only the temp root.
        project.metaClass.getAndroid = { [bootClasspath: [temp.root]] }
        def transform = new PathTransform(project)
        // The manifest map is keyed by variant name, and only 'debug' is present.
        transform.setInfoToInject([debug: manifestFolder.absolutePath], ClassInjectorTest.CODE)

        def directoryInput = [getName: { 'classes' }, getFile: { classes }, getContentTypes: { [] as Set },
                              getScopes: { [] as Set }] as DirectoryInput
        def jarInput = [getName: { 'lib.jar' }, getFile: { jar }, getContentTypes: { [] as Set },
                        getScopes: { [] as Set }] as JarInput
        def input = [getDirectoryInputs: { [directoryInput] }, getJarInputs: { [jarInput] }] as TransformInput
        // Jar outputs get '.jar' added to the requested name and directory outputs use the name as
        // given, both inside out. deleteAll does nothing.
        def outputProvider = [deleteAll: { },
                              getContentLocation: { String name, types, scopes, Format format ->
                                  new File(out, format == Format.JAR ? name + '.jar' : name)
                              }] as TransformOutputProvider
        def context = [getVariantName: { variantName }] as Context
        transform.transform([getContext: { context }, getInputs: { [input] }, getReferencedInputs: { [] }, isIncremental: { false },
                             getOutputProvider: { outputProvider }] as TransformInvocation)

        // The expected jar name is the input name without '.jar', plus an underscore and the MD5
        // hex of its absolute path. The provider then adds '.jar' again, for example lib.jar
        // becomes lib_<md5>.jar. This check runs for both variants.
        assertArrayEquals(jar.bytes, new File(out, 'lib_' + DigestUtils.md5Hex(jar.absolutePath) + '.jar').bytes)
        // The directory output is named after the directory input, 'classes'.
        new File(out, 'classes')
    }

    @Test
    void transformRewritesTheDirectoryClassAndCopiesTheJar() {
        assertEquals('sample.TransformApp', ClassInjectorTest.runOnCreate(runTransform('debug', 'sample.TransformApp'), 'sample.TransformApp'))
    }

    @Test
    void failedCheckStillCopiesEveryInput() {
        // 'release' has no manifest entry, so nothing is injected. runTransform's jar assertion
        // still proves every input was copied.
        assertNull(ClassInjectorTest.runOnCreate(runTransform('release', 'sample.PlainApp'), 'sample.PlainApp'))
    }
}
