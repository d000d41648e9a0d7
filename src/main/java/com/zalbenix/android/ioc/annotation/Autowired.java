package com.zalbenix.android.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation for injecting dependencies at the instance level
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({
	// Fields only; InjectorUtil fills a marked field only while it is still null.
	ElementType.FIELD
})
public @interface Autowired {
}
