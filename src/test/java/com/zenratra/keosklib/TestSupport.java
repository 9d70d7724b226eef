package com.zenratra.keosklib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * For the tests: waits on the main looper (paused under Robolectric) while the app's background work runs.
 */
public final class TestSupport
{
	/** Work done on each turn of a wait, beside the main looper's (e.g. running the services that the app started). */
	public interface Turn
	{
		void take() throws Exception;
	}

	private static final Turn NOTHING = () -> {
	};

	private TestSupport()
	{
	}

	/** Runs the main looper, its clock standing, until the condition holds (10 s at most). */
	public static void await(final BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Runs the main looper, its clock advancing 100 ms a turn, until the condition holds (20 s at most). */
	public static void awaitAsTimePasses(final BooleanSupplier condition) throws Exception
	{
		awaitAsTimePasses(condition, NOTHING);
	}

	public static void awaitAsTimePasses(final BooleanSupplier condition, final Turn eachTurn) throws Exception
	{
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
		{
			eachTurn.take();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Runs the main looper, its clock advancing 100 ms a turn, for a second. */
	public static void letTimePass() throws Exception
	{
		letTimePass(NOTHING);
	}

	public static void letTimePass(final Turn eachTurn) throws Exception
	{
		for (int i = 0; i < 10; i++)
		{
			eachTurn.take();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(30);
		}
	}
}
