/*
 * Checks which of the three Spring Conditions accepts a given combination of
 * jalvirix.homekit.datasource.type and spring.datasource.url. Each CSV row fills a MockEnvironment
 * and tries the conditions in a fixed order. The simple name of the first match is compared with
 * the expected value, or "none" when nothing matches. By the rows, no settings and simpleDemo pick
 * the demo mode, and embedded types without a URL pick the embedded database. Any row with a URL,
 * except one with simpleDemo, picks the database mode.
 */
package cn.jalvirix.homekit.core.starter.autoconfig.condition;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.convert.ApplicationConversionService;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.mock.env.MockEnvironment;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * 数据源设置(jalvirix.homekit.datasource.type 与 spring.datasource.url)选择的持久化方式
 */
public class HomeKitConditionTest {

    @ParameterizedTest
    @CsvSource({
            ",,                                     SimpleDemoHomeKitCondition",
            "simpleDemo,,                           SimpleDemoHomeKitCondition",
            "embedded,,                             EmbeddedDataBaseCondition",
            "EMBEDDED_AND_FILE,,                    EmbeddedDataBaseCondition",
            "mysql, jdbc:mysql://localhost/homekit, BaseOnDatabaseHomeKitCondition",
            ", jdbc:mysql://localhost/homekit,      BaseOnDatabaseHomeKitCondition",
            "embedded, jdbc:h2:mem:homekit,         BaseOnDatabaseHomeKitCondition",
            "mysql,,                                none",
            "simpleDemo, jdbc:h2:mem:homekit,       none"
    })
    public void dataSourceSettingsPickAtMostOneMode(String type, String url, String expectedCondition) {
        MockEnvironment environment = new MockEnvironment();
        // ApplicationConversionService converts strings to enums leniently, so "EMBEDDED_AND_FILE"
        // and "embedded" both bind.
        environment.setConversionService(new ApplicationConversionService());
        // An empty CSV cell arrives as null, and skipping setProperty leaves the property absent
        // instead of empty.
        if (type != null) {
            environment.setProperty("jalvirix.homekit.datasource.type", type);
        }
        if (url != null) {
            environment.setProperty("spring.datasource.url", url);
        }
        ConditionContext context = mock(ConditionContext.class);
        when(context.getEnvironment()).thenReturn(environment);

        // The annotation metadata is passed as null, so each condition decides from the mocked
        // environment. Only the first match in this order is reported.
        assertThat(Stream.of(new SimpleDemoHomeKitCondition(), new EmbeddedDataBaseCondition(), new BaseOnDatabaseHomeKitCondition())
                .filter(condition -> condition.matches(context, null))
                .map(Condition::getClass)
                .map(Class::getSimpleName)
                .findFirst().orElse("none"))
                .isEqualTo(expectedCondition);
    }
}
