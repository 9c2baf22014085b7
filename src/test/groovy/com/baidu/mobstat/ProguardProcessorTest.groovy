/*
 * Tests ProguardProcessor. process writes proguard-baidu-mtj.pro containing a keep rule for
 * com.baidu.mobstat into a folder that does not yet exist and returns its path. A second run
 * returns the same path with identical content. getExistingMtjProguardFilePath finds the file only
 * after it has been written.
 */
package com.baidu.mobstat

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

class ProguardProcessorTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    @Test
    void keepFileIsWrittenAndRewrittenOnTheNextRun() {
        // The folder is never created here, so process must create it before writing.
        File folder = new File(temp.root, 'app')
        assertEquals('', ProguardProcessor.getExistingMtjProguardFilePath(folder.absolutePath))

        String path = ProguardProcessor.process(folder.absolutePath)
        assertEquals(new File(folder, 'proguard-baidu-mtj.pro').absolutePath, path)
        String first = new File(path).text
        assertTrue(first.contains('-keep class com.baidu.mobstat.** { *; }'))

        assertEquals(path, ProguardProcessor.process(folder.absolutePath))
        assertEquals(first, new File(path).text)
        assertEquals(path, ProguardProcessor.getExistingMtjProguardFilePath(folder.absolutePath))
        // An empty folder path gives an empty result rather than a file path.
        assertEquals('', ProguardProcessor.process(''))
    }
}
