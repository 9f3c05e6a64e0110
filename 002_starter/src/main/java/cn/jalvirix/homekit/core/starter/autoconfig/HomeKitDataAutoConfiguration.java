/*
 * Chooses how pairing data is stored, using condition classes on the data source settings. A demo
 * auth-info bean is created under one condition. A repository-backed bean is created when a
 * datasource URL or an embedded database is selected. For embeddedAndFile it also supplies a
 * file-based H2 DataSource. The class runs before Spring Boot's DataSource auto-configuration, so
 * that bean already exists when defaults are considered. It enables HomeKitProperties and
 * registers the starter package, which JPA uses to find entities and repositories.
 */
package cn.jalvirix.homekit.core.starter.autoconfig;

import cn.jalvirix.homekit.core.starter.autoconfig.condition.BaseOnDatabaseHomeKitCondition;
import cn.jalvirix.homekit.core.starter.autoconfig.condition.EmbeddedDataBaseCondition;
import cn.jalvirix.homekit.core.starter.autoconfig.condition.SimpleDemoHomeKitCondition;
import cn.jalvirix.homekit.core.starter.autoconfig.properties.HomeKitProperties;
import cn.jalvirix.homekit.core.starter.core.auth.impl.BaseOnDataBaseHomeKitAuthInfoImpl;
import cn.jalvirix.homekit.core.starter.core.auth.impl.SimpleDemoHomeKitAuthInfoImpl;
import cn.jalvirix.homekit.core.starter.repository.HomeKitAuthInfoRepository;
import cn.jalvirix.homekit.core.starter.repository.HomeKitUserRepository;

import javax.sql.DataSource;

import org.hibernate.cfg.AvailableSettings;
import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.AnyNestedCondition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernatePropertiesCustomizer;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * 按数据源类型(jalvirix.homekit.datasource.type 与 spring.datasource.url)选择配对信息的持久化方式
 */
@Configuration(proxyBeanMethods = false)
@AutoConfigurationPackage(basePackages = "cn.jalvirix.homekit.core.starter")
@AutoConfigureBefore(DataSourceAutoConfiguration.class)
@EnableConfigurationProperties(HomeKitProperties.class)
public class HomeKitDataAutoConfiguration {

    /**
     * embeddedAndFile 使用的文件数据库(位于工作目录)
     */
    private static final String EMBEDDED_AND_FILE_URL = "jdbc:h2:file:./jalvirix-homekit";

    /**
     * Created only under the demo condition. It needs no repositories.
     */
    @Bean
    @Conditional(SimpleDemoHomeKitCondition.class)
    public SimpleDemoHomeKitAuthInfoImpl simpleDemoHomeKitAuthInfo() {
        return new SimpleDemoHomeKitAuthInfoImpl();
    }

    /**
     * Created when either nested condition of DataBaseCondition matches. Both repositories come
     * from the package registered above.
     */
    @Bean
    @Conditional(DataBaseCondition.class)
    public BaseOnDataBaseHomeKitAuthInfoImpl baseOnDataBaseHomeKitAuthInfo(HomeKitAuthInfoRepository homeKitAuthInfoRepository,
                                                                           HomeKitUserRepository homeKitUserRepository) {
        return new BaseOnDataBaseHomeKitAuthInfoImpl(homeKitAuthInfoRepository, homeKitUserRepository);
    }

    /**
     * embedded 使用 Spring Boot 默认的内存数据库, embeddedAndFile 使用文件数据库
     */
    @Bean
    @Conditional(EmbeddedDataBaseCondition.class)
    @ConditionalOnProperty(name = "jalvirix.homekit.datasource.type", havingValue = "embeddedAndFile")
    public DataSource embeddedAndFileDataSource() {
        // Requires both the embedded condition and the exact type embeddedAndFile. For plain
        // embedded, no bean is defined here, and Spring Boot's in-memory default applies. The user
        // is sa with no password set.
        return DataSourceBuilder.create().url(EMBEDDED_AND_FILE_URL).username("sa").build();
    }

    /**
     * 非内存数据库时 Spring Boot 默认不建表, 此处在未配置时按实体更新表结构
     */
    @Bean
    public HibernatePropertiesCustomizer homeKitHibernatePropertiesCustomizer() {
        // Registered in every mode. putIfAbsent keeps any hbm2ddl.auto value already configured
        // and only fills in "update" when none is set.
        return properties -> properties.putIfAbsent(AvailableSettings.HBM2DDL_AUTO, "update");
    }

    /**
     * 使用数据库(embedded / embeddedAndFile / spring.datasource.url)
     */
    public static class DataBaseCondition extends AnyNestedCondition {

        DataBaseCondition() {
            // Evaluated when beans are registered. The condition matches as soon as any nested
            // class's condition matches.
            super(ConfigurationPhase.REGISTER_BEAN);
        }

        /**
         * Matches when a datasource URL is configured.
         */
        @Conditional(BaseOnDatabaseHomeKitCondition.class)
        static class OnDataSourceUrl {
        }

        /**
         * Matches when the embedded data source type is chosen.
         */
        @Conditional(EmbeddedDataBaseCondition.class)
        static class OnEmbeddedDataBase {
        }
    }
}
