/*
 * Spring condition that passes when spring.datasource.url holds non-blank text and
 * jalvirix.homekit.datasource.type is anything other than SIMPLE_DEMO. An unset type reads as
 * null, which is not SIMPLE_DEMO, so a configured URL alone is enough.
 */
package cn.jalvirix.homekit.core.starter.core.condition;

import cn.jalvirix.homekit.core.starter.constants.DataSourceConstant;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * 包含数据源HomeKitCondition
 * <p>
 * 一般用于开发者指定数据源分支
 *
 */
public class BaseOnDatabaseHomeKitCondition implements Condition {
    private static final Logger log = LoggerFactory.getLogger(BaseOnDatabaseHomeKitCondition.class);
    /**
     * Key read from the Environment; a missing, empty or whitespace-only value makes the condition
     * fail.
     */
    public static final String DATA_SOURCE_CONFIG_PATH = "spring.datasource.url";

    /**
     * Example: a JDBC URL with type EMBEDDED still matches, because only SIMPLE_DEMO overrides a
     * configured URL.
     */
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // 获取上下文环境数据
        final Environment environment = context.getEnvironment();
        // 数据库连接地址
        final String dataSourceUrl = environment.getProperty(DATA_SOURCE_CONFIG_PATH, String.class);
        // 是否包含数据源地址
        return Strings.isNotBlank(dataSourceUrl) && !DataSourceConstant.SIMPLE_DEMO.equals(environment.getProperty("jalvirix.homekit.datasource.type", DataSourceConstant.class));
    }
}
