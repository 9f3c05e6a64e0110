package cn.jalvirix.homekit.core.starter.constants;

/**
 * @description 属性文件中的常量
 **/
public interface Constant {
    /**
     * 项目名称
     */
    String PROJECT_NAME = "jalvirix-project";
    /**
     * 账户
     */
    String ACCOUNT = ".account";
    /**
     * 文件系统
     */
    String FILE_SYSTEM = ".file-system";
    /**
     * 实用工具
     */
    String TOOLS = ".tools";
    /**
     * 照片站
     */
    String PHOTO_STATION = ".photo-station";
    /**
     * redis
     */
    String REDIS = "redis";
    /**
     * swagger
     */
    String SWAGGER = ".swagger";
    /**
     * Nacos 相关配置
     */
    String NACOS_CONFIG = ".nacos";
    /**
     * Awtrix
     */
    String AWTRIX = ".awtrix";
    /**
     * homekit
     */
    String HOME_KIT = ".homekit";
    /**
     * 腾讯 OAuth 2.0
     */
    String TEN_CENT_OAUTH2 = PROJECT_NAME + ".tencent-oauth2";
    /**
     * frp 客户端
     */
    String FRPC = ".frpc";
    /**
     * hadoop
     */
    String HDFS = ".hdfs";

}
