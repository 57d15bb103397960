/*
 * Stand-in for the platform's ApiController annotation: marks a class whose @ApiPostMapping
 * methods the API gateway (here the host stand-in ApiHost) serves under /<value>/.
 */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiController {
    String value();

    String desc() default "";
}
