/*
 * Checks the shared helper library under Robolectric: text fetched from streams in two charsets,
 * MD5 digests computed in one call and through a stream read in odd pieces, a list layout that
 * follows its adapter, and a stream wrapper whose skip keeps going when the underlying stream
 * skips nothing.
 */
package it.zalrotia.mylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ArrayAdapter;

import it.zalrotia.andlib.stream.FlushedInputStream;
import it.zalrotia.andlib.stream.MD5InputStream;
import it.zalrotia.andlib.util.MD5;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.andlib.view.ListLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndlibRulesTest {

	@Test
	public void fetchFromStreamReadsEachCharsetClosesAndToleratesNull() throws Exception {
		// Null input of either kind yields null rather than an exception.
		assertNull(Strings.fetchFromStream((InputStream) null, Strings.UTF8));
		assertNull(Strings.fetchFromStream((Reader) null));
		assertEquals("Città più", Strings.fetchFromStream(new ByteArrayInputStream("Città più".getBytes("UTF-8")), Strings.UTF8));
		// The same text encoded as ISO-8859-1 decodes identically only if the charset argument is
		// honoured.
		assertEquals("Città più", Strings.fetchFromStream(new ByteArrayInputStream("Città più".getBytes("ISO-8859-1")), Strings.ISO));
		boolean[] closed = { false };
		// Every read fails, and close records that it was called.
		InputStream failing = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("reset");
			}

			@Override
			public void close() {
				closed[0] = true;
			}
		};
		// A read error gives null, and the flag proves the stream is closed even on failure.
		assertNull(Strings.fetchFromStream(failing, Strings.UTF8));
		assertTrue(closed[0]);
	}

	@Test
	public void md5GivesTheKnownDigestInOneCallAndReadInPieces() throws Exception {
		MD5 md5 = MD5.getInstance();
		// calculate returns upper-case hex, so the byte form is compared after toLowerCase.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", md5.calculate("abc"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.hexStringFromBytes(md5.calculateHash("abc".getBytes())).toLowerCase());
		String fox = "The quick brown fox jumps over the lazy dog";
		MD5InputStream in = new MD5InputStream(new ByteArrayInputStream(fox.getBytes("US-ASCII")));
		// One single-byte read, then reads into a five-byte window at offset 3; the digest must
		// still cover every byte in order.
		in.read();
		byte[] buf = new byte[64];
		while (in.read(buf, 3, 5) != -1)
			;
		assertEquals("9E107D9D372BB6826BD81D3542A419D6", in.getHashString());
	}

	@Test
	public void listLayoutRebuildsItsRowsWhenTheAdapterDataChanges() {
		ListLayout layout = new ListLayout(RuntimeEnvironment.getApplication());
		ArrayAdapter<String> adapter = new ArrayAdapter<>(RuntimeEnvironment.getApplication(),
				android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList("Uno", "Due", "Tre")));
		layout.setAdapter(adapter);
		assertEquals("Uno\nDue\nTre\n", Harness.text(layout));
		// Removing from the adapter must refresh the rows without another setAdapter call.
		adapter.remove("Due");
		assertEquals("Uno\nTre\n", Harness.text(layout));
		layout.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1,
				new String[] { "Quattro" }));
		// After switching adapters, changes to the old one must not reach the layout, which still
		// shows only the new row.
		adapter.add("Cinque");
		assertEquals("Quattro\n", Harness.text(layout));
		// A null adapter removes every row.
		layout.setAdapter(null);
		assertEquals(0, layout.getChildCount());
	}

	@Test
	public void flushedSkipReadsOnWhenTheStreamSkipsNothing() throws Exception {
		// skip always returns 0, so any progress must come from the wrapper reading.
		InputStream slow = new ByteArrayInputStream(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }) {
			@Override
			public synchronized long skip(long n) {
				return 0;
			}
		};
		FlushedInputStream in = new FlushedInputStream(slow);
		// skip(4) consumes bytes 0 to 3, so the next read returns 4.
		assertEquals(4, in.skip(4));
		assertEquals(4, in.read());
		// Only bytes 5 to 9 remain, so skip(100) reports 5 and the stream is then at its end.
		assertEquals(5, in.skip(100));
		assertEquals(-1, in.read());
	}
}
