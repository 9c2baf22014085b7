/*
 * Build-time Android transform that copies every compiled class directory and jar to its output,
 * first rewriting the directory classes to insert a code snippet into one class named from the
 * variant's manifest. setInfoToInject must run before the build calls transform, because transform
 * only reads the variant-to-manifest-folder map and the code text stored there. transform gets the
 * class name and kind from ManifestProcessor and turns the kind into a method signature through
 * Common. It then loads the boot classpath and all inputs into ClassInjector.POOL, injects into
 * directory inputs and copies jars unchanged.
 */
package com.baidu.mobstat

import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.SecondaryFile
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformException
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.internal.pipeline.TransformManager

import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.io.FileUtils
import org.gradle.api.Project

class PathTransform extends Transform {

    private Project project
    /**
     * Keyed by build variant name, with a manifest folder path as the value; read in transform to
     * find the manifest for the current variant.
     */
    private HashMap<String, String> variantManifestMap // default is null.
    private String injectCode = "" // default is empty.

    PathTransform(Project project) {
        this.project = project
    }

    /**
     * Values set here are read only when transform runs, so this must be called before the build
     * executes the transform.
     */
    void setInfoToInject(final HashMap<String, String> variantManifestMap,
                         final String injectCode) {
        this.variantManifestMap = variantManifestMap
        this.injectCode = injectCode
    }

    @Override
    Set<QualifiedContent.ContentType> getOutputTypes() {
        return super.getOutputTypes()
    }

    @Override
    Set<? super QualifiedContent.Scope> getReferencedScopes() {
        return super.getReferencedScopes()
    }

    @Override
    Collection<SecondaryFile> getSecondaryFiles() {
        return super.getSecondaryFiles()
    }

    @Override
    Collection<File> getSecondaryFileOutputs() {
        return super.getSecondaryFileOutputs()
    }

    @Override
    Collection<File> getSecondaryDirectoryOutputs() {
        return super.getSecondaryDirectoryOutputs()
    }

    @Override
    Map<String, Object> getParameterInputs() {
        return super.getParameterInputs()
    }

    @Override
    boolean isIncremental() {
        // Because this is false, each run gets the full inputs, and transform clears all earlier
        // outputs before writing new ones.
        return false
    }

    @Override
    void transform(Context context, Collection<TransformInput> inputs, Collection<TransformInput> referencedInputs, TransformOutputProvider outputProvider, boolean isIncremental) throws IOException, TransformException, InterruptedException {
        super.transform(context, inputs, referencedInputs, outputProvider, isIncremental)
    }

    /**
     * Returns true only when all four strings are non-null and non-empty under Groovy truth. For
     * example, an unrecognised class kind leaves injectMethodSig empty, so the check fails.
     */
    boolean checkValidEnvForInject(String injectClassName, String injectMethodSig,
                                   String injectMethod, String injectCode) {
        // null or empty values are both rejected
        if (!injectClassName ||
                !injectMethod ||
                !injectCode ||
                !injectMethodSig) {
            return false
        }

        return true
    }

    @Override
    void transform(TransformInvocation invocation) throws TransformException, InterruptedException, IOException {
        super.transform(invocation)

        // The variant name is both the lookup key into variantManifestMap and the value passed on
        // to ClassInjector.inject.
        def variantName = invocation.getContext().getVariantName()

        Logger.debug("transform build variant:" + variantName)

        // Stays empty when no map was set or the variant has no entry, and that empty path is what
        // ManifestProcessor then receives.
        def manifestFolderPath = ""
        if (variantManifestMap != null) {
            if (variantManifestMap.containsKey(variantName)) {
                manifestFolderPath = variantManifestMap.get(variantName)
            }
        }

        String classNameToInject = ""
        Integer classTypeToInject = Common.INJECT_TYPE_DEF_CODE
        def nameMap = ManifestProcessor.getClassNameToInject(manifestFolderPath)
        // If the map has several entries, the last one iterated wins. An empty map leaves the
        // class name empty, which disables injection.
        nameMap.each {
            classNameToInject = it.value
            classTypeToInject = it.key
        }

        String methodSig = ""
        // A kind matching neither case leaves methodSig empty, so checkValidEnvForInject rejects
        // injection and inputs are only copied.
        switch (classTypeToInject) {
            case Common.APPLICATION_CODE:
                methodSig = Common.getApplicationMethodSig()
                break
            case Common.ACTIVITY_CODE:
                methodSig = Common.getActivityMethodSig()
                break
        }
        String injectMethod = Common.getInjectMethod()

        boolean isIncremental = invocation.isIncremental()
        Logger.debug("transform build isIncremental:" + isIncremental)
        Collection<TransformInput> inputs = invocation.inputs
        TransformOutputProvider outputProvider = invocation.outputProvider
        // Errors while clearing old outputs are swallowed so that copying the inputs still goes
        // ahead.
        try {
            //clean
            if (!isIncremental && outputProvider) {
                outputProvider.deleteAll()
            }
        } catch (Exception ignored) {
        }

        boolean checkEnv = checkValidEnvForInject(classNameToInject, methodSig,
                injectMethod, injectCode)
        if (checkEnv) {
            // System and boot classpath entries are added to the pool only when injection will
            // happen, and only the first boot classpath entry is used.
            ClassInjector.POOL.appendSystemPath()
            def bootClasspath = project.android.bootClasspath[0]
            if (bootClasspath) {
                ClassInjector.POOL.appendClassPath(bootClasspath.toString())
            }
        } else {
            Logger.error("check env failed, skip inject baidu-mtj sdk, injectClass:"
                    + classNameToInject
                    + ", injectMethod:" + injectMethod
                    + ", injectMethodSig:" + methodSig
                    + ", injectCode:" + injectCode)
        }

        // Every input is added to the pool before any class is rewritten, so types referenced
        // across directories and jars can be resolved. This runs even when the check failed.
        inputs.each { TransformInput input ->
            input.directoryInputs.each { DirectoryInput directoryInput ->
                ClassInjector.POOL.appendClassPath(directoryInput.file.absolutePath)
            }

            input.jarInputs.each { JarInput jarInput ->
                ClassInjector.POOL.appendClassPath(jarInput.file.absolutePath)
            }
        }


        //遍历输入文件
        inputs.each { TransformInput input ->

            input.directoryInputs.each { DirectoryInput directoryInput ->
                if (checkEnv) {
                    // The classes are changed in place inside the input directory, and the copy
                    // below then carries the rewritten files to the output.
                    ClassInjector.inject(directoryInput.file.absolutePath,
                            project, classNameToInject, injectMethod,
                            injectCode, methodSig, variantName)
                }

                //获取output目录
                def dest = outputProvider.getContentLocation(directoryInput.name,
                        directoryInput.contentTypes, directoryInput.scopes,
                        Format.DIRECTORY)

                // 将input的目录复制到output指定目录
                FileUtils.copyDirectory(directoryInput.file, dest)
            }

            input.jarInputs.each { JarInput jarInput ->
                def jarName = jarInput.name
                // Appending an MD5 of the absolute path keeps outputs apart when two jars share a
                // name: two "classes.jar" inputs from different folders become "classes_" plus two
                // different hashes.
                def hexName = DigestUtils.md5Hex(jarInput.file.absolutePath)
                if (jarName.endsWith(".jar")) {
                    jarName = jarName.substring(0, jarName.length() - 4)
                }
                //生成输出路径
                def dest = outputProvider.getContentLocation(jarName + "_" + hexName,
                        jarInput.contentTypes, jarInput.scopes, Format.JAR)
                //将输入内容复制到输出
                FileUtils.copyFile(jarInput.file, dest)
            }
        }

    }

    @Override
    boolean isCacheable() {
        return super.isCacheable()
    }

    @Override
    String getName() {
        return Common.TRANSFORM_NAME
    }

    @Override
    Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS
    }

    @Override
    Set<? super QualifiedContent.Scope> getScopes() {
        // Takes class files from the whole project, so library jars pass through here too and must
        // be copied or they would be missing from the build.
        return TransformManager.SCOPE_FULL_PROJECT
    }
}
