/*
 * Supplies the fixed strings the plugin injects with: the target method name, JVM descriptors for
 * activity and application onCreate, the Javassist source block, and a ProGuard keep rule.
 */
package com.baidu.mobstat

class Common {
    public static final int APPLICATION_CODE = 0
    public static final int ACTIVITY_CODE = 1
    public static final int INJECT_TYPE_DEF_CODE = -1

    static String TRANSFORM_NAME = "MtjTransform"

    /**
     * 注入的方法名
     */
    public static String getInjectMethod() {
        return "onCreate"
    }

    public static String getActivityMethodSig() {
        return "(Landroid/os/Bundle;)V"
    }

    public static String getApplicationMethodSig(){
        return "()V"
    }

    /**
     * Returns a braced block, which insertBefore needs for several statements; $0 is the receiving
     * object. An empty appkey yields an empty string, which ClassInjector.inject treats as nothing
     * to inject.
     */
    public static String getInjectCode(boolean debug, String appkey) {
        if (!appkey) {
            return ""
        }
        StringBuilder codeBuilder = new StringBuilder()

        codeBuilder.append("com.baidu.mobstat.StatService.setDebugOn(" + debug + ");")
        codeBuilder.append("com.baidu.mobstat.StatService.setAppKey(\"" + appkey + "\");")
        codeBuilder.append("com.baidu.mobstat.StatService.setStartType(true);")
        codeBuilder.append("com.baidu.mobstat.StatService.autoTrace(\$0);")

        return "{" + codeBuilder.toString() + "}"
    }

    public static String getProguardRule(){
        return "-keep class com.baidu.mobstat.** { *; }"
    }

}
