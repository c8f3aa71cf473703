/*
 * Marks fields with a parameter key and an optional main-value flag, kept at runtime for
 * reflection to read.
 */
package com.quanetia.trainchinese.shared.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SynchField
{
    boolean mainValue() default false;
    String parameter();
}
