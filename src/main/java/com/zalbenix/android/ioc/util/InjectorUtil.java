/*
 * Fills @Autowired fields of Android activities, fragments, views and services from the Guice
 * Injector that their application supplies. Each entry point reaches the application and, only if
 * it implements DependencyInjectingApplication, hands its injector to the reflective walk;
 * otherwise the object is left untouched. The walk visits the object's runtime class and then each
 * superclass up to Object.
 */
package com.zalbenix.android.ioc.util;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.inject.Injector;
import com.zalbenix.android.ioc.DependencyInjectingApplication;
import com.zalbenix.android.ioc.annotation.Autowired;

import java.lang.reflect.Field;

/**
 * Utility class for dependency injection
 */
public class InjectorUtil {

	/**
	 * Injection of an activity
	 */
	public static void inject(final Activity activity) {
		if (activity.getApplication() instanceof DependencyInjectingApplication) {
			inject(((DependencyInjectingApplication)activity.getApplication()).getInjector(), activity);
		}
	}


	/**
	 * Injection of a fragment
	 */
	public static void inject(final Fragment fragment) {
		// The fragment must be attached, since getActivity() returns null before attachment.
		final Activity activity = fragment.getActivity();
		if (activity.getApplication() instanceof DependencyInjectingApplication) {
			inject(((DependencyInjectingApplication)activity.getApplication()).getInjector(), fragment);
		}
	}

	/**
	 * Injection of a view
	 */
	public static void inject(final View view) {
		// The application context is reached from any context, an Activity or a wrapper of one.
		final Object application = view.getContext().getApplicationContext();
		if (application instanceof DependencyInjectingApplication) {
			inject(((DependencyInjectingApplication)application).getInjector(), view);
		}
	}

	/**
	 * Injection of a service
	 */
	public static void inject(final Service service) {
		final Object application = service.getApplication();
		if (application instanceof DependencyInjectingApplication) {
			final Injector injector = ((DependencyInjectingApplication)application).getInjector();
			inject(injector, service);
		}
	}

	public static void inject(final Injector injector, final Object injectee) {
		inject(injector, injectee, injectee.getClass());
	}

	/**
	 * Recursive injection implementation
	 */
	public static void inject(final Injector injector, final Object injectee, final Class<?> clazz) {
		for (final Field field : clazz.getDeclaredFields()) {
			try {
				field.setAccessible(true);
				// Fields that already hold a value are skipped, so a second inject call keeps the
				// existing instances.
				if (field.get(injectee) == null) {
					if (field.getAnnotation(Autowired.class) != null) {
						// The instance is looked up by the raw field type, so a List<String> field
						// asks the injector for List.
						field.set(injectee, injector.getInstance(field.getType()));
					}
				}
			} catch (final IllegalAccessException ex) {
			
			} 
		}
		// Object is still walked, having no declared fields, and stops the recursion before
		// getSuperclass() would return null.
		if (!clazz.equals(Object.class)) {
			inject(injector, injectee, clazz.getSuperclass());
		}
	}
}
