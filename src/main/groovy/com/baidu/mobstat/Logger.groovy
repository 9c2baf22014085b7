/*
 * Prints plugin messages with a fixed prefix; info, debug and warn go to standard output with a
 * newline, error to standard error without one.
 */
package com.baidu.mobstat

class Logger {

    private static def PREFIX = "[Baidu:mtj-circle-plugin] "

    /**
     * 普通日志输出-全面日志输出
     * @param msg 日志信息
     */
    def static info(def msg) {
        println(PREFIX + msg)
    }

    /**
     * debug日志输出
     * @param msg 日志信息
     */
    def static debug(def msg) {
        info(msg)
    }

    /**
     * warn日志输出
     * @param msg 日志信息
     */
    def static warn(def msg) {
        info(msg)
    }

    /**
     * 错误日志输出
     * @param msg 日志信息
     */
    def static error(def msg) {
        System.err << (PREFIX + msg)
    }

}
