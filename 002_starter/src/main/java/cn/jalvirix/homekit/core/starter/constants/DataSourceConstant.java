/*
 * Lists the data source modes the project can run in, from no database connection to MySQL
 * persistence, each carrying a string value read through getValue.
 */
package cn.jalvirix.homekit.core.starter.constants;

/**
 * @description 工程使用数据源类型
 **/
public enum DataSourceConstant {

    /**
     * 简单示例，不进行数据库连接
     */
    SIMPLE_DEMO("simpleDemo"),

    /**
     * 使用内嵌数据库
     */
    EMBEDDED("embedded"),

    /**
     * 使用内嵌数据库并进行文件持久化
     */
    EMBEDDED_AND_FILE("embeddedAndFile"),

    /**
     * 使用 MYSQL 进行数据持久化
     */
    MYSQL("mysql")
    ;

    public String getValue() {
        return value;
    }

    /**
     * Set once by the constructor to the camel-case string the constant was declared with.
     */
    private final String value;

    DataSourceConstant(final String value){
        this.value = value;
    }
}
