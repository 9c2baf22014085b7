/*
 * Reads AndroidManifest.xml from a given folder and either rewrites it so a fixed permission set
 * is declared, or inspects it to choose a class name to inject. process reads the file as UTF-8,
 * passes the text to parseXml, and overwrites the file only when parseXml returns non-empty text.
 * getClassNameToInject prefers the application's declared name and falls back to the launcher
 * activity from getMainActivityName. Both parsers disable external entity resolution.
 */
package com.baidu.mobstat

import groovy.xml.XmlUtil

class ManifestProcessor {

    /**
     * 用xmlslurper 解析, 读取权限设置, 保留原有权限设置, 增加新的权限
     */


    static def parseXml = { xml ->
        if (!xml) {
            // Null or empty input yields an empty string, which process treats as nothing to
            // write.
            return ""
        }

        def slurper = new XmlSlurper()
        // external entities are not resolved
        slurper.setFeature("http://xml.org/sax/features/external-general-entities", false)
        slurper.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        def manifest = slurper.parseText(xml).declareNamespace(
                [
                        'android': 'http://schemas.android.com/apk/res/android',
                ]
        )

        def permissionList = []
        manifest."uses-permission".each { element ->
            permissionList.add(element.@'android:name'.toString())
        }

        def desirePermissionList = ['android.permission.INTERNET',
                                    'android.permission.ACCESS_NETWORK_STATE',
                                    'android.permission.ACCESS_WIFI_STATE',
                                    'android.permission.READ_PHONE_STATE',
                                    'android.permission.WRITE_EXTERNAL_STORAGE',
                                    'android.permission.ACCESS_FINE_LOCATION',
                                    'android.permission.BLUETOOTH',
                                    'android.permission.READ_EXTERNAL_STORAGE']
        desirePermissionList.each { desirePermission ->
            // Matching is by exact string, so no permission is appended twice; e.g. if INTERNET is
            // already declared, only the other seven are added.
            if (!permissionList.contains(desirePermission)) {
                // Missing permissions are appended as children of the root manifest element, after
                // the existing children.
                // the android prefix is declared on the new node, or the serialized text leaves it unbound
                manifest.appendNode {
                    mkp.declareNamespace(android: 'http://schemas.android.com/apk/res/android')
                    "uses-permission"('android:name': desirePermission)
                }
            }
        }


        return XmlUtil.serialize(manifest)
    }

    static boolean process(def manifestFolderPath) {
        boolean flag = false
        if (!manifestFolderPath) {
            return flag
        }
        def manifestFilePath = manifestFolderPath + "/" + "AndroidManifest.xml"
        def manifestFile = new File(manifestFilePath)

        if (!manifestFile.exists()) {
            return flag
        }

        def manifestContent = manifestFile.getText("UTF-8")
        def transformedContent = parseXml(manifestContent)
        if (transformedContent) {
            PrintWriter pw = new PrintWriter(manifestFilePath, "UTF-8")
            pw.write(transformedContent)
            pw.close()
            // The flag becomes true only once the file has been rewritten.
            flag = true
        }
        return flag
    }

    static def getClassNameToInject(def manifestFolderPath) {
        HashMap classNameMap = new HashMap()

        if (!manifestFolderPath) {
            return classNameMap
        }

        def manifestFilePath = manifestFolderPath + "/" + "AndroidManifest.xml"
        def manifestFile = new File(manifestFilePath)
        // No existence check precedes this read, so a missing file makes getText throw.
        def manifestContent = manifestFile.getText("UTF-8")

        def slurper = new XmlSlurper()
        // external entities are not resolved
        slurper.setFeature("http://xml.org/sax/features/external-general-entities", false)
        slurper.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        def manifest = slurper.parseText(manifestContent).declareNamespace(
                [
                        'android': 'http://schemas.android.com/apk/res/android',
                ]
        )

        def applicationDeclaredName = ManifestProcessor.getApplicationName(manifest)
        // A missing attribute gives an empty string, which is falsy, so lookup falls through to
        // the launcher activity.
        if (applicationDeclaredName) {
            classNameMap.put(Common.APPLICATION_CODE, applicationDeclaredName)
            return classNameMap
        }

        def activityDeclaredName = ManifestProcessor.getMainActivityName(manifest)
        if (activityDeclaredName) {
            classNameMap.put(Common.ACTIVITY_CODE, activityDeclaredName)
            return classNameMap
        }

        // The map stays empty when neither an application name nor a launcher activity is found.
        return classNameMap
    }

    static def getApplicationName(def manifestContentXmlSlurper) {
        def applicationDeclaredName = manifestContentXmlSlurper.application.@'android:name'.toString()
        return applicationDeclaredName
    }

    static def getMainActivityName(def manifestContentXmlSlurper) {
        def mainActivity = ""
        def found = false
        // Activities are scanned in document order, and the first one with a matching
        // intent-filter wins; later activities are not examined.
        for (activity in manifestContentXmlSlurper.application.activity) {
            for (filter in activity."intent-filter") {
                def actionList = []
                filter.action.each {
                    actionList.add(it.@'android:name'.toString())
                }
                def categoryList = []
                filter.category.each {
                    categoryList.add(it.@'android:name'.toString())
                }
                // MAIN and LAUNCHER must appear in the same filter; MAIN in one filter and
                // LAUNCHER in another does not match.
                if (actionList.contains("android.intent.action.MAIN") && categoryList.contains("android.intent.category.LAUNCHER")) {
                    found = true
                    mainActivity = activity.@'android:name'.toString()
                }
            }
            if (found) {
                return mainActivity
            }
        }
        // If no activity matches, the result is an empty string.
        return mainActivity
    }
}
