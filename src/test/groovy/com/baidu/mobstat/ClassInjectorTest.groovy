/*
 * Tests ClassInjector by compiling a small Java class with the system compiler, injecting code
 * into its output folder, then loading the rewritten class and calling onCreate. The injected
 * snippet records a class name in a system property, so a non-null property shows the code was
 * inserted and ran. The same folder is injected twice: first with a descriptor that matches no
 * method, then with one that does. A second test checks that Common.getInjectCode gives empty text
 * when there is no app key.
 */
package com.baidu.mobstat

import org.gradle.api.Project
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import javax.tools.ToolProvider

import static org.junit.Assert.*

class ClassInjectorTest {
    // Stores the class name of $0 in the mtj.injected property, which runOnCreate clears before
    // the call and reads back after it.
    static final String CODE = '{ System.setProperty("mtj.injected", $0.getClass().getName()); }'

    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    /** Compiles one class into a new folder, as javac leaves it for the transform. */
    static File compile(File folder, String className, String body) {
        // The last dot splits package from simple name, for example 'sample.App' gives package
        // sample, class App and source sample/App.java. A name without a dot makes substring(0,
        // -1) throw.
        int dot = className.lastIndexOf('.')
        File source = new File(folder, className.replace('.', '/') + '.java')
        source.parentFile.mkdirs()
        source.text = "package ${className.substring(0, dot)}; public class ${className.substring(dot + 1)} { ${body} }"
        // Zero means javac succeeded. With -d, the class file is written under the folder in a
        // path that mirrors the package.
        assertEquals(0, ToolProvider.systemJavaCompiler.run(null, null, null, '-d', folder.absolutePath, source.absolutePath))
        source.delete()
        folder
    }

    static Object runOnCreate(File folder, String className) {
        System.clearProperty('mtj.injected')
        // A null parent and a new loader on each call make the class come freshly from the folder,
        // so the rewritten bytes are used rather than a cached or test-classpath copy.
        def loader = new URLClassLoader([folder.toURI().toURL()] as URL[], (ClassLoader) null)
        loader.loadClass(className).newInstance().onCreate()
        System.getProperty('mtj.injected')
    }

    @Test
    void injectInsertsTheCodeOnlyWhenTheDescriptorMatches() {
        Project project = [:] as Project
        File folder = compile(temp.newFolder(), 'sample.App', 'public void onCreate() { }')
        ClassInjector.POOL.appendClassPath(folder.absolutePath)

        // The compiled onCreate takes no arguments, so this Bundle descriptor matches nothing and
        // the property stays null.
        ClassInjector.inject(folder.absolutePath, project, 'sample.App', 'onCreate', CODE, '(Landroid/os/Bundle;)V', 'debug')
        assertNull(runOnCreate(folder, 'sample.App'))

        // With the signature from Common the method matches, so the snippet runs and reports
        // sample.App.
        ClassInjector.inject(folder.absolutePath, project, 'sample.App', 'onCreate', CODE, Common.getApplicationMethodSig(), 'debug')
        assertEquals('sample.App', runOnCreate(folder, 'sample.App'))
    }

    @Test
    void noAppkeyGivesNoCode() {
        assertEquals('', Common.getInjectCode(true, ''))
        assertEquals('', Common.getInjectCode(true, null))
        assertTrue(Common.getInjectCode(false, 'key').contains('setAppKey("key")'))
    }
}
