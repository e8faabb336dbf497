/*
 * Stand-in for the platform framework's REST description, which cannot be had.
 */
package com.garvalio.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RestDesc {

	String value();

	String[] params() default {};
}
