/*
 * Issues an operating-system shutdown for a host chosen by address and platform: shutdown selects
 * a branch by platform, fills the Windows template through buildCommand, runs the resulting
 * argument array and blocks until the process ends.
 */
package cn.jalvirix.homekit.core.starter.util;

import cn.jalvirix.homekit.core.starter.constants.PlatformEnum;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 关机立即关机
 *
 */
public class ShutdownUtil {


    /**
     * windows 执行命令
     * -s 指定为关机操作
     * -t 指定多少秒后执行
     * -m 指定范围 @ip
     * -f 强制关闭打开的应用程序
     */
    private static final String WINDOWS_SHUTDOWN_COMMAND = "shutdown -s -t %d -m %s -c \"shutdown now\" -f";

    private final static Logger log = LoggerFactory.getLogger(ShutdownUtil.class);

    private ShutdownUtil() {

    }


    /**
     * 对指定服务执行关闭指令
     *
     * @param ipAddress   服务ip地址
     * @param platform    平台
     * @param timeSeconds 秒为单位,多少秒后执行
     */
    @SneakyThrows
    public static void shutdown(String ipAddress, PlatformEnum platform, long timeSeconds) {

        // A null platform throws NullPointerException here; MACOS returns doing nothing, while
        // LINUX and any other value throw.
        switch (platform) {
            case MACOS:
                break;
            case LINUX:
                throw new RuntimeException();
            case WINDOWS: {
                String[] command = buildCommand(WINDOWS_SHUTDOWN_COMMAND, timeSeconds, ipAddress);
                log.debug("command :{}", String.join(" ", command));
                // The array form starts the program without a shell; @SneakyThrows lets
                // IOException or InterruptedException escape unchecked.
                Process exec = Runtime.getRuntime().exec(command);
                // Blocks until the command exits, then prints its exit code.
                System.out.println(exec.waitFor());
                break;
            }
            default:
                throw new IllegalArgumentException();
        }

    }

    private static String[] buildCommand(String template, Object... args) {
        String[] tokens = template.trim().split("\\s+");
        int argIndex = 0;
        for (int i = 0; i < tokens.length; i++) {
            // Placeholders take args left to right, so with timeSeconds 30 "%d" becomes "30" and
            // "%s" the address; too few args throws ArrayIndexOutOfBoundsException.
            if (tokens[i].indexOf('%') >= 0) {
                tokens[i] = String.format(tokens[i], args[argIndex++]);
            }
        }
        return tokens;
    }


}
