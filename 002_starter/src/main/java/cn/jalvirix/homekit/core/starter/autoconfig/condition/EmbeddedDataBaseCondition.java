/*
 * Spring condition for the embedded database: it holds only when spring.datasource.url is blank or
 * missing and the homekit datasource type is EMBEDDED or EMBEDDED_AND_FILE.
 */
package cn.jalvirix.homekit.core.starter.autoconfig.condition;

import cn.jalvirix.homekit.core.starter.constants.DataSourceConstant;

import org.apache.logging.log4j.util.Strings;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * 使用内嵌数据库
 **/
public class EmbeddedDataBaseCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Environment environment = context.getEnvironment();
        // This is null when the property is absent, and null equals neither constant, so an unset
        // type never selects the embedded database.
        DataSourceConstant dataSourceType = environment.getProperty("jalvirix.homekit.datasource.type", DataSourceConstant.class);
        return Strings.isBlank(environment.getProperty(BaseOnDatabaseHomeKitCondition.DATA_SOURCE_CONFIG_PATH, String.class)) &&
                // 如果开启嵌入式数据库或文件记录数据库
                (DataSourceConstant.EMBEDDED.equals(dataSourceType) || DataSourceConstant.EMBEDDED_AND_FILE.equals(dataSourceType));
    }

}
