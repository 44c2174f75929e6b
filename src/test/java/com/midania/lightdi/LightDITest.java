package com.midania.lightdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.midania.lightdi.annotations.Inject;
import com.midania.lightdi.annotations.Singleton;
import com.midania.lightdi.interfaces.Binder;
import com.midania.lightdi.interfaces.Injectable;

import org.junit.BeforeClass;
import org.junit.Test;

public class LightDITest {

	@Singleton
	interface Clock {
	}

	static class SystemClock implements Clock {
	}

	interface Store {
	}

	static class MemoryStore implements Store, Injectable {
		Object parent;

		@Override public void onCreate() { }
		@Override public void onInject(Object parent) { this.parent = parent; }
	}

	interface Service {
	}

	abstract static class BaseService implements Service {
		@Inject Clock clock;
	}

	static class NamedService extends BaseService implements Injectable {
		final String name;
		final int size;
		@Inject Store store;
		boolean injectedBeforeCreate;

		private NamedService(String name, int size) {
			this.name = name;
			this.size = size;
		}

		@Override public void onCreate() { injectedBeforeCreate = store != null && clock != null; }
		@Override public void onInject(Object parent) { }
	}

	interface Calculator {
	}

	@Singleton
	static class CachedCalculator implements Calculator {
	}

	interface Report {
	}

	static class TitledReport implements Report {
		TitledReport(String title) {
		}
	}

	@BeforeClass
	public static void bind() throws ClassNotFoundException {
		Binder binder = LightDI.binder();
		binder.bind(Clock.class, SystemClock.class.getName());
		binder.bind(Store.class, MemoryStore.class.getName());
		binder.bind(Service.class, NamedService.class);
		binder.bind(Calculator.class, CachedCalculator.class);
		binder.bind(Report.class, TitledReport.class);
		binder.finish();
	}

	@Test
	public void binderRejectsMissingAndWrongClasses() throws ClassNotFoundException {
		Binder binder = LightDI.binder();
		try {
			binder.bind(Clock.class, "com.midania.lightdi.NoSuchClock");
			fail("missing class bound");
		} catch (ClassNotFoundException expected) {
		}
		try {
			binder.bind(Clock.class, MemoryStore.class.getName());
			fail("wrong class bound");
		} catch (ClassCastException expected) {
		}
	}

	@Test
	public void createInstanceUsesTheFittingConstructorAndInjectsEveryField() {
		NamedService first = (NamedService) LightDI.injector().createInstance(Service.class, "first", 3);
		NamedService second = (NamedService) LightDI.injector().createInstance(Service.class, "second", 4);

		assertEquals("first", first.name);
		assertEquals(3, first.size);
		assertTrue(first.injectedBeforeCreate);
		assertSame(first, ((MemoryStore) first.store).parent);
		assertSame(first.clock, second.clock);
		assertNotSame(first.store, second.store);
		assertNull(LightDI.injector().createInstance(Service.class, 3, "first"));
	}

	@Test
	public void singletonsAreSharedUntilCleared() {
		Clock clock = LightDI.injector().getInstance(Clock.class);
		assertSame(clock, LightDI.injector().getInstance(Clock.class));
		Clock created = LightDI.injector().createInstance(Clock.class);
		assertNotSame(clock, created);
		assertSame(created, LightDI.injector().getInstance(Clock.class));
		Calculator calculator = LightDI.injector().getInstance(Calculator.class);
		assertSame(calculator, LightDI.injector().getInstance(Calculator.class));

		LightDI.injector().clearSingletons();
		assertNotNull(LightDI.injector().getInstance(Clock.class));
		assertNotSame(created, LightDI.injector().getInstance(Clock.class));
		assertNotSame(calculator, LightDI.injector().getInstance(Calculator.class));
		assertNull(LightDI.injector().getInstance(Report.class));
	}
}
