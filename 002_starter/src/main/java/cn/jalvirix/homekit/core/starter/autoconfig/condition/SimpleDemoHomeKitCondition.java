/*
 * Spring condition for the simple demo mode. It holds when no datasource URL is set and the
 * homekit datasource type is SIMPLE_DEMO or absent, which makes it the default when nothing is
 * configured.
 */
package cn.jalvirix.homekit.core.starter.autoconfig.condition;

import cn.jalvirix.homekit.core.starter.constants.DataSourceConstant;

import org.apache.logging.log4j.util.Strings;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * @description 是否是 SimpleDemo 的 {@link DataSourceConstant}
 * 简单示例使用文件对数据进行持久化
 * 并且没有配置 {@value BaseOnDatabaseHomeKitCondition#DATA_SOURCE_CONFIG_PATH}
 **/
public class SimpleDemoHomeKitCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Environment environment = context.getEnvironment();
        DataSourceConstant type = environment.getProperty("jalvirix.homekit.datasource.type", DataSourceConstant.class);
        // Strings.isBlank treats null, empty and whitespace-only values as blank, so a URL of only
        // spaces still counts as unset. For example, with neither property set, both checks pass
        // and this returns true.
        return Strings.isBlank(environment.getProperty(BaseOnDatabaseHomeKitCondition.DATA_SOURCE_CONFIG_PATH, String.class)) &&
                (type == null || DataSourceConstant.SIMPLE_DEMO.equals(type));
    }

}
