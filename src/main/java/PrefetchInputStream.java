/*
 * Wraps another input stream behind a 1024-byte buffer: fillBuffer refills it from the source only
 * after every buffered byte is used, and read, skip and drainTo take bytes from bufferPos on, with
 * bufferedCount holding how many remain. Once the source reports end of stream, eof is set and
 * reads return -1. close drops the source and buffer, and any later fill throws.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PrefetchInputStream extends InputStream 
{
	private InputStream source;
	private boolean eof, closed;
	private int bufferPos, bufferedCount;
	private byte[] buffer;

	public PrefetchInputStream(InputStream in)
	{
		source = in;
		buffer = new byte[1024];
	}

	private void fillBuffer()
		throws IOException
	{
		if (closed)
			throw new IOException("InputStream closed");
		if (eof)
			return;
		// Loops because source.read may return 0; it retries until bytes arrive, or -1 ends the
		// loop and sets eof.
		do
		{
			if (bufferedCount != 0)
				return;
			bufferPos = 0;
			bufferedCount = source.read(buffer, 0, 1024);
		}
		while (bufferedCount != -1);
		bufferedCount = 0;
		eof = true;
	}

	public final int read()
		throws IOException
	{
		fillBuffer();
		if (eof)
			return -1;
		bufferedCount--;
		return buffer[bufferPos++] & 0xff;
	}

	public final int read(byte[] buf)
		throws IOException
	{
		return read(buf, 0, buf.length);
	}

	public final int read(byte[] buf, int off, int len)
		throws IOException
	{
		fillBuffer();
		if (eof)
			return -1;
		// Gives at most what is already buffered, so one call never reads the source twice; e.g.
		// len 4096 with 300 buffered returns 300.
		int i = Math.min(len, bufferedCount);
		System.arraycopy(buffer, bufferPos, buf, off, i);
		bufferedCount -= i;
		bufferPos += i;
		return i;
	}

	public final long skip(long n)
		throws IOException
	{
		long start = n;
		int i;
		// Each pass takes up to what is buffered and refills as needed; at end of stream the loop
		// stops, so the result counts only bytes really skipped.
		for (; n > 0L; n -= i)
		{
			fillBuffer();
			i = (int)Math.min(n, bufferedCount);
			bufferedCount -= i;
			bufferPos += i;
			if (eof)
				break;
		}
		return start - n;
	}

	public final int available()
		throws IOException
	{
		// Counts only bytes already in the buffer, not what the source could still give.
		return bufferedCount;
	}

	public final void close()
		throws IOException
	{
		closed = true;
		if (source != null)
		{
			source.close();
			source = null;
		}
		buffer = null;
	}

	public final synchronized void mark(int i)
	{
	}

	public final synchronized void reset()
	{
	}

	public final boolean markSupported()
	{
		return false;
	}

	public final int drainTo(OutputStream outputstream)
		throws IOException
	{
		fillBuffer();
		if (eof)
			return -1;
		int i = bufferedCount;
		if (i > 0)
		{
			outputstream.write(buffer, bufferPos, i);
			bufferedCount = 0;
			bufferPos = 0;
		}
		return i;
	}
}
