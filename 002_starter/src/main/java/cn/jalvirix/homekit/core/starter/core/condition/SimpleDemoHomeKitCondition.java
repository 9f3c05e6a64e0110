/*
 * Spring condition that selects the demo-data branch when no datasource URL is set and the type is
 * SIMPLE_DEMO or not set at all.
 */
package cn.jalvirix.homekit.core.starter.core.condition;

import cn.jalvirix.homekit.core.starter.constants.DataSourceConstant;

import org.apache.logging.log4j.util.Strings;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Demo数据可用
 *
 */
public class SimpleDemoHomeKitCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // 环境变量
        Environment environment = context.getEnvironment();
        // 数据源类型
        final DataSourceConstant type = environment.getProperty("jalvirix.homekit.datasource.type", DataSourceConstant.class);
        // 数据库连接地址
        final String dataSourceUrl = environment.getProperty("spring.datasource.url", String.class);
        // A null type counts as the default, so with neither property set this matches and the
        // embedded condition does not. A blank URL with EMBEDDED goes to the embedded condition
        // instead.
        return Strings.isBlank(dataSourceUrl) && (type == null || DataSourceConstant.SIMPLE_DEMO.equals(type));
    }


}
