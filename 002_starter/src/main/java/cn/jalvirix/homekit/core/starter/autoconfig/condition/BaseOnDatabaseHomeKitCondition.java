/*
 * Spring condition that holds when an external database is configured: spring.datasource.url is
 * non-blank and the homekit datasource type is anything but SIMPLE_DEMO, with an unset type also
 * passing. The other two conditions require that URL to be blank, so this one never matches
 * alongside them.
 */
package cn.jalvirix.homekit.core.starter.autoconfig.condition;

import cn.jalvirix.homekit.core.starter.constants.DataSourceConstant;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * @description 确定当前环境是否使用数据库
 * 如果使用 {@link DataSourceConstant}
 * 中的简单示例，那么则不能使用基于数据库的自动配置方法
 **/
public class BaseOnDatabaseHomeKitCondition implements Condition {

    private static final Logger log = LoggerFactory.getLogger(BaseOnDatabaseHomeKitCondition.class);

    /**
     * The other two conditions use this same key, so all three agree on what counts as having an
     * external database.
     */
    public static final String DATA_SOURCE_CONFIG_PATH = "spring.datasource.url";

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Environment environment = context.getEnvironment();
        // 如果 jdbcUrl 不为空，并且 DataSourceType 不是简单示例（没有连接数据库）
        return !Strings.isBlank(environment.getProperty(DATA_SOURCE_CONFIG_PATH, String.class)) &&
                !DataSourceConstant.SIMPLE_DEMO.equals(environment.getProperty("jalvirix.homekit.datasource.type", DataSourceConstant.class));
    }

}
