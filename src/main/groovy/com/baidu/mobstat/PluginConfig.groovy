/*
 * Plugin settings: enabled by default, debug off, and an unset appkey.
 */
package com.baidu.mobstat

class PluginConfig {
    boolean enabled = true
    boolean debug = false
    String appkey
}
