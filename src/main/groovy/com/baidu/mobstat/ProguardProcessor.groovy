/*
 * Writes the rule file proguard-baidu-mtj.pro into a project folder and returns its absolute path,
 * or "" when there is no folder or no file.
 */
package com.baidu.mobstat

class ProguardProcessor {

    static String process(def projectFolderPath) {
        if (!projectFolderPath) {
            return ""
        }

        def folder = new File(projectFolderPath)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        // mkdirs can fail without throwing, so existence is checked again before writing.
        if (!folder.exists()) {
            return ""
        }

        File proguardFile = new File(projectFolderPath, "proguard-baidu-mtj.pro")
        // Overwrites any earlier content with one blank line, so repeated runs don't pile up
        // rules.
        proguardFile.withWriter { out ->
            out.println("")
        }

        // Appends the rule text from Common after that blank line.
        proguardFile.withWriterAppend { out ->
            out.println(Common.getProguardRule())
        }
        return proguardFile.getAbsolutePath()
    }

    static String getExistingMtjProguardFilePath(def projectFolderPath) {
        // A null or empty path returns "", just as a missing file does.
        if (!projectFolderPath) {
            return ""
        }
        File file = new File(projectFolderPath, "proguard-baidu-mtj.pro")
        if (file.exists()) {
            return file.getAbsolutePath()
        }
        return ""
    }
}
