/*
 * Stand-in for the platform framework's property description, which cannot be had.
 */
package com.garvalio.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PropertyDesc {

	String value() default "";

	String desc() default "";
}
