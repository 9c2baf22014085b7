/*
 * Wires an Android application build so that, when the MtjCirclePluginConfig extension is enabled
 * and has an appkey, compiled classes and merged manifests are rewritten. While variants are
 * configured it adds a generated proguard file to each minified build type, records every
 * variant's name and manifest output folder, and hooks manifest rewriting onto each
 * processManifest task. Before dependencies resolve it adds an SDK library to implementation. A
 * custom task, run after each variant's javac compile, hands the recorded manifest folders and the
 * generated inject code to the registered PathTransform. The transform tasks are then forced to
 * run on every build.
 */
package com.baidu.mobstat

import com.android.build.gradle.AppExtension
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.DependencyResolutionListener
import org.gradle.api.artifacts.ResolvableDependencies

class MainPlugin implements Plugin<Project> {
    private PathTransform pathTransform
    /**
     * Capitalized variant names, e.g. variant "debug" is stored as "Debug", so they can be spliced
     * into task names such as compileDebugJavaWithJavac; filled during variant configuration and
     * read in afterEvaluate and taskGraph.whenReady.
     */
    private Set<String> buildTypeSet = new HashSet<String>()
    /**
     * Keyed by the uncapitalized variant name; with several outputs per variant the last output's
     * folder wins, and the whole map is passed to pathTransform by the custom task.
     */
    private HashMap<String, String> variantManifestMap = new HashMap<>()
    /**
     * Keeps proguard file generation to one run per build even though many variants are
     * configured; each minified variant still adds the file to its own build type.
     */
    private boolean isProguardProcessed = false

    @Override
    void apply(Project project) {
        Logger.debug("NOTE: To build faster, only gradle plugin version >= 3.0.0+ supported; " +
                             "lower version would throw error, please upgrade")

        // 创建配置扩展对象, 用于用户在gradle中配置
        project.extensions.create("MtjCirclePluginConfig", PluginConfig)

        // 首先检查是否是android工程
        boolean appPlugin = project.plugins.hasPlugin("com.android.application")
        // Fails fast because applicationVariants and AppExtension, used below, only exist on
        // application projects.
        if (!appPlugin) {
            throw new GradleException("plugin can only be applied to project of type 'com.android.application', " +
                                              "will not work, failed")
        }

        // 创建pathTransform
        pathTransform = new PathTransform(project)

        // manifest处理
        project.android.applicationVariants.all { variant ->
            // proguard处理, 多个variant只执行一次
            // proguard放在最开头执行

            if (variant.getBuildType().isMinifyEnabled()) {
                if (!isProguardProcessed) {
                    ProguardProcessor.process(project.projectDir.getAbsolutePath())
                    isProguardProcessed = true
                }

                // Looked up for every minified variant, not only the first, so each build type
                // gets the file added.
                def path = ProguardProcessor.getExistingMtjProguardFilePath(project.projectDir.getAbsolutePath())
                if (path) {
                    File file = new File(path)
                    if (file.exists()) {
                        variant.getBuildType().buildType.proguardFiles(file)
                        Logger.debug("apply proguard config success, variant:${variant.name}, file:" + file.getName())
                    } else {
                        Logger.error("apply proguard config failed, variant:${variant.name}, file:" + file.getName())
                    }
                } else {
                    Logger.error("generate proguard config failed")
                }
            }

            variant.outputs.each { output ->
                // 记录每个variant对应的buildTypeSet和manifest路径，用于后面添加tasks
                buildTypeSet.add(variant.name.capitalize())
                def declaredManifestFolderPath = output.processManifest.manifestOutputDirectory.getAbsolutePath()
                variantManifestMap.put(variant.name, declaredManifestFolderPath)

                // Runs after the manifest merge, so edits land on the merged output; the config is
                // checked here at execution time because the build script fills the extension only
                // after apply returns.
                output.processManifest.doLast {
                    // if disabled, ignore
                    if (!project.MtjCirclePluginConfig.enabled) {
                        return null
                    }

                    // if appkey is not configured, return null
                    if (!project.MtjCirclePluginConfig.appkey) {
                        return null
                    }

                    def manifestFolderPath = output.processManifest.manifestOutputDirectory.getAbsolutePath()
                    def result = ManifestProcessor.process(manifestFolderPath)
                    if (result == true) {
                        Logger.debug("transform AndroidManifest.xml success")
                    } else {
                        Logger.error("transform AndroidManifest.xml failed")
                    }


                    // The instant run manifest folder is rewritten too, but its result is not
                    // checked or logged.
                    def instantManifestFolderPath = output.processManifest.instantRunManifestOutputDirectory.getAbsolutePath()
                    ManifestProcessor.process(instantManifestFolderPath)
                }
            }
        }

        // 手动添加依赖aar
        project.getGradle().addListener(new DependencyResolutionListener() {
            @Override
            void beforeResolve(ResolvableDependencies resolvableDependencies) {
                // if disabled, ignore
                if (!project.MtjCirclePluginConfig.enabled) {
                    return
                }

                // if appkey is not configured, ignore
                if (!project.MtjCirclePluginConfig.appkey) {
                    return
                }

                // Must happen in beforeResolve, since a configuration's dependencies can no longer
                // change once it has been resolved.
                def compileDeps = project.getConfigurations().getByName("implementation").getDependencies()
                compileDeps.add(project.getDependencies().create("com.baidu.mobstat:mtj-sdk-circle:latest.integration"))
                Logger.debug("add dependency 'com.baidu.mobstat:mtj-sdk-circle:latest.integration' success")

                // Unregisters after the first successful add so the dependency is added once,
                // although beforeResolve fires for every configuration resolved; while disabled or
                // without appkey the listener stays and rechecks on each resolution.
                project.getGradle().removeListener(this)
            }

            @Override
            void afterResolve(ResolvableDependencies resolvableDependencies) {
            }
        })

        // 添加自定义task，将需要注入的信息交给pathTransform
        Task task = project.task("baiduMtjCirclePluginTask") {
            doLast {
                // if disabled, ignore
                if (!project.MtjCirclePluginConfig.enabled) {
                    return null
                }

                // if appkey is not configured, return null
                if (!project.MtjCirclePluginConfig.appkey) {
                    return null
                }

                String injectCode = Common.getInjectCode(project.MtjCirclePluginConfig.debug, project.MtjCirclePluginConfig.appkey)
                return pathTransform.setInfoToInject(variantManifestMap, injectCode)
            }
        }

        // By afterEvaluate the build script has set the extension, so here a disabled plugin only
        // logs, while a missing appkey aborts the build.
        project.afterEvaluate {
            if (!project.MtjCirclePluginConfig.enabled) {
                Logger.error("plugin disabled, will not work, exit")
                return null
            }

            if (!project.MtjCirclePluginConfig.appkey) {
                throw new GradleException("baidu mtj appkey invalid, will not work, failed; " +
                                                  "please configure in gradle")
            }


            buildTypeSet.each {
                // The false flag limits the lookup to this project, excluding subprojects.
                def compileTasks = project.getTasksByName("compile${it}JavaWithJavac", false)
                compileTasks.each {
                    // Makes the custom task run whenever javac for that variant runs, so
                    // pathTransform receives the manifest map and inject code in the same build.
                    it.finalizedBy(task)
                }
            }
        }
        // 添加transform
        def android = project.extensions.getByType(AppExtension)
        // Registered during apply, since transforms have to be known before the Android plugin
        // creates its tasks.
        android.registerTransform(pathTransform)

        /*
         * 针对instantRun场景的特殊任务，强制执行transform任务
         */
        project.getGradle().taskGraph.whenReady { taskGraph ->
            if (!project.MtjCirclePluginConfig.enabled) {
                return null
            }

            if (!project.MtjCirclePluginConfig.appkey) {
                return null
            }

            def tasks = taskGraph.getAllTasks()
            tasks.each { eachTask ->
                def taskName = eachTask.getName()
                buildTypeSet.each {
                    // Matches the Android transform task name, e.g. variant "Debug" gives
                    // transformClassesWith<TRANSFORM_NAME>ForDebug.
                    if (taskName == "transformClassesWith${Common.TRANSFORM_NAME}For${it}") {
                        Logger.debug("find task ${taskName}")
                        // Forcing onlyIf true and never up-to-date makes the transform rerun on
                        // every build, including incremental instant run builds where it could
                        // otherwise be skipped.
                        eachTask.setOnlyIf { true }
                        eachTask.outputs.upToDateWhen { false }
                    }
                }
            }
        }
    }
}
