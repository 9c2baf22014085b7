/*
 * Inserts Java source at the start of one method of one compiled class inside a directory, using
 * Javassist. It walks the directory and turns each file path into a dotted name. The file whose
 * name equals the directory plus the class name is loaded from the shared pool, checked against
 * the method descriptor, rewritten in place and detached.
 */
package com.baidu.mobstat

import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod
import org.gradle.api.Project

/**
 * Description: register baidu mtj service class
 */
class ClassInjector {

    /**
     * One pool is shared by every call; detach at the end drops the cached class so a later call
     * loads it again.
     */
    public static final ClassPool POOL = ClassPool.getDefault()

    /**
     * write code 2 class in specified path
     * @param path class where the injected class is located
     * @param injectClass class name to be injected, example: android.support.v4.app.Fragment
     * @param injectMethod method name, write code at the beginning of method, example: onResume
     * @param injectCode code to be insert, java
     * @param methodSig method signature, java
     */
    public static void inject(String path, Project project, String injectClass, String injectMethod, String injectCode, String methodSig, String variantName) {
        // Any missing argument makes the call do nothing, so an empty code string from
        // Common.getInjectCode skips injection.
        if (!project) {
            return
        }

        if (!injectClass) {
            return
        }

        if (!injectMethod) {
            return
        }

        if (!injectCode) {
            return
        }

        if (!methodSig) {
            return
        }

        boolean processed = false
        File dir = new File(path)
        if (dir.isDirectory()) {
            dir.eachFileRecurse { File file ->

                if (processed) {
                    return
                }

                if (!file.isFile()) {
                    return
                }

                // For example, dir/android/support/v4/app/Fragment.class flattens to
                // dir.android.support.v4.app.Fragment.class, the same form desirePath is built in.
                def transformedPath = file.absolutePath.replace("/", ".")
                transformedPath = transformedPath.replace("\\", ".")
                if (!transformedPath.contains(injectClass)) {
                    return
                }

                def dirPath = dir.getAbsolutePath()
                def desirePath = null
                if (dirPath) {
                    desirePath = dirPath + "." + injectClass + ".class"
                } else {
                    desirePath = injectClass + ".class"
                }
                desirePath = desirePath.replace("/", ".")
                desirePath = desirePath.replace("\\", ".")

                if (transformedPath && transformedPath.equals(desirePath)) {
                    CtClass ctClass = POOL.getCtClass(injectClass)
                    // A class that was written before is frozen, and Javassist refuses to change
                    // it until it is defrosted.
                    if (ctClass.isFrozen()) {
                        ctClass.defrost()
                    }
                    CtMethod ctMethod = ctClass.getDeclaredMethods(injectMethod).find { it.getSignature() == methodSig } ?: ctClass.getDeclaredMethod(injectMethod)
                    def sig = ctMethod.getSignature()
                    // On a descriptor mismatch nothing is written, but the class still counts as
                    // processed.
                    if (methodSig.equals(sig)) {
                        ctMethod.insertBefore(injectCode)
                        ctClass.writeFile(path)
                        Logger.debug("inject success; class:" + injectClass + ", method:" + injectMethod + ", code:" + injectCode)
                    }

                    ctClass.detach()
                    processed = true
                }
            }
        }
    }

}
