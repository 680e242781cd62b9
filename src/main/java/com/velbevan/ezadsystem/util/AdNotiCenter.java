/*
 * Keeps one process-wide map from notification name to observer and method-name registrations, and
 * guards it with the instance's lock. addObserver appends a registration, and removeObserver
 * strips an observer from every name. post looks up each method by reflection only at delivery
 * time, so a wrong or non-public method shows up only as a logged error during a post.
 */
package com.velbevan.ezadsystem.util;

import com.velbevan.ezadsystem.Common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Named notifications: post(name, object) calls, on the posting thread, the public
 * one-Object-argument method of every observer registered for that name.
 */
public final class AdNotiCenter {

	private static final AdNotiCenter sharedInstance = new AdNotiCenter();

	private final Map<String, List<Registration>> observers = new HashMap<String, List<Registration>>();

	private static final class Registration {
		final Object observer;
		final String methodName;

		Registration(Object observer, String methodName) {
			this.observer = observer;
			this.methodName = methodName;
		}
	}

	private AdNotiCenter() {}

	public static AdNotiCenter instance() {
		return sharedInstance;
	}

	/**
	 * The same observer and method can be added twice for one name; they are then called twice per
	 * post. Each registration keeps a reference to its observer until it is removed.
	 */
	public synchronized void addObserver(String name, Object observer, String methodName) {
		List<Registration> list = observers.get(name);
		if (list == null) {
			list = new ArrayList<Registration>();
			observers.put(name, list);
		}
		list.add(new Registration(observer, methodName));
	}

	/** Drops every registration of the observer. */
	public synchronized void removeObserver(Object observer) {
		Iterator<List<Registration>> lists = observers.values().iterator();
		while (lists.hasNext()) {
			List<Registration> list = lists.next();
			Iterator<Registration> it = list.iterator();
			while (it.hasNext()) {
				// Observers are matched by identity, not by equals.
				if (it.next().observer == observer) it.remove();
			}
			// A name left with no registrations is dropped from the map.
			if (list.isEmpty()) lists.remove();
		}
	}

	/** One failing observer does not stop the others. */
	public void post(String name, Object object) {
		List<Registration> copy;
		synchronized (this) {
			List<Registration> list = observers.get(name);
			if (list == null) return;
			// The list is copied under the lock and called outside it. An observer may therefore
			// add or remove observers during a post without disturbing the iteration.
			copy = new ArrayList<Registration>(list);
		}
		for (Registration r : copy) {
			try {
				// getMethod finds only public methods, inherited ones included, whose single
				// parameter is declared as Object.
				Method method = r.observer.getClass().getMethod(r.methodName, Object.class);
				method.setAccessible(true);
				method.invoke(r.observer, object);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				// Logs the exception the observer itself threw, rather than the reflection
				// wrapper, when that cause is an Exception.
				Common.log((cause instanceof Exception) ? (Exception) cause : e);
			} catch (Exception e) {
				Common.log(e);
			}
		}
	}
}
