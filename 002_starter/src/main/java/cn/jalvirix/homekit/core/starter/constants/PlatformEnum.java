package cn.jalvirix.homekit.core.starter.constants;

/**
 * @description 支持的平台
 **/
public enum PlatformEnum {

    /**
     * Windows 操作系统
     */
    WINDOWS,
    /**
     * Linux 操作系统
     */
    LINUX,
    /**
     * MACOS 操作系统
     */
    MACOS
    ;

}
