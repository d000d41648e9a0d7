package com.zalbenix.android.ioc;

import com.google.inject.Injector;

/**
 * An interface for an Application which can handle injections via Guice.
 * Used for instance-level dependency injection
 */
public interface DependencyInjectingApplication {

	/**
	 * Without this interface on the Application, InjectorUtil silently skips injection.
	 */
	Injector getInjector();

}
