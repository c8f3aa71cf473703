package com.quanetia.trainchinese.shared.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Attach this to a field to give the range of versions it applies to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface VersionField {
    // The range is inclusive by default from 0 to 10000; a field with no explicit bounds applies
    // to every version in that range.
    int maxVersion() default 10000;
    int minVersion() default 0;
}
