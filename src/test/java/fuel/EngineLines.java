/*
 * Copies everything printed to System.out during a test into a buffer while still printing it.
 * Tests use it to count the engine's call lines or to wait for one. before swaps the stream in and
 * after puts the previous one back.
 */
package fuel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.rules.ExternalResource;

/**
 * Collects the lines that the engine stand-in prints to System.out during a test, and still
 * prints them.
 */
public class EngineLines extends ExternalResource
{
	/**
	 * Written by any thread that prints and read by count and await, so all access goes through
	 * this object's lock or the stream's synchronized writes.
	 */
	private final ByteArrayOutputStream seen = new ByteArrayOutputStream();
	private PrintStream original;

	@Override
	protected void before()
	{
		original = System.out;
		// Auto-flush is on, so each println reaches the buffer as soon as it is called.
		System.setOut(new PrintStream(new OutputStream()
		{
			@Override
			public synchronized void write(int b)
			{
				seen.write(b);
				original.write(b);
			}

			@Override
			public synchronized void write(byte[] b, int off, int len)
			{
				seen.write(b, off, len);
				original.write(b, off, len);
			}
		}, true));
	}

	@Override
	protected void after()
	{
		System.setOut(original);
	}

	/**
	 * How many times the engine received this call, written as the stand-in prints it, such as
	 * "receivedDelete()".
	 */
	public synchronized int count(String call)
	{
		// The search restarts one character past each match, so every occurrence is counted, even
		// overlapping ones.
		String text = seen.toString();
		int count = 0;
		for (int at = text.indexOf("[engine stand-in] " + call); at != -1; at = text.indexOf("[engine stand-in] " + call, at + 1))
		{
			count++;
		}
		return count;
	}

	/**
	 * Runs the main looper until the engine receives a call starting with this text, for up to ten
	 * seconds, and returns that line from the call on, or null.
	 */
	public String await(String call) throws InterruptedException
	{
		// 1000 rounds of 10 ms gives the ten seconds. Idling the main looper each round runs
		// posted work such as AsyncTask results.
		for (int i = 0; i < 1000; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (this)
			{
				String text = seen.toString();
				int at = text.indexOf("[engine stand-in] " + call);
				if (at != -1)
				{
					// The result drops the prefix and keeps the text up to the end of that line.
					return text.substring(at + "[engine stand-in] ".length(), text.indexOf('\n', at));
				}
			}
			Thread.sleep(10);
		}
		return null;
	}
}
