/*
 * Opens an HTTP request through the MIDP Connector and returns the response body as a stream whose
 * close also closes the connection. Both public methods go through connect: a null body gives a
 * read-only request with the default method, and a non-null body gives a POST with an octet-stream
 * body. If the app property "Cymeza-Id" is set, it is sent as a header of the same name. The
 * connection is closed inside connect only when no input stream was obtained, and otherwise it
 * belongs to the returned wrapper.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient
{
	/* initializer */

	private HttpClient()
	{
	}

	/* methods */

	public static final InputStream openStream(String url, MidletContext app)
		throws IOException
	{
		return connect(url, null, app);
	}

	public static final InputStream openPostStream(String url, byte[] body, MidletContext app)
		throws IOException
	{
		return connect(url, body, app);
	}

	private static InputStream connect(String url, byte[] body, MidletContext app)
		throws IOException
	{
		// create connection
		final HttpConnection conn = (HttpConnection) Connector.open(
			url, (body != null) ? Connector.READ_WRITE : Connector.READ,
			true
		);

		// in stays null until openInputStream succeeds, so the finally block closes the connection
		// after any exception or rejected status and leaves it open on success.
		InputStream in = null;
		try
		{
			// send identifier header if configured
			final String anonId =
				app.getAppPropertyOr("Cymeza-Id", null);
			if (anonId != null)
			{
				System.out.println("Setting Cymeza-Id: " + anonId);
				conn.setRequestProperty("Cymeza-Id", anonId);
			}

			if (body != null)
			{
				// send request method
				conn.setRequestMethod(HttpConnection.POST);

				// send request header
				conn.setRequestProperty(
					"Content-Type", "application/octet-stream");

				// send request body
				OutputStream out = conn.openOutputStream();
				try
				{
					out.write(body);
				}
				finally
				{
					// The body stream is closed even if write fails, and before the response code
					// is read.
					out.close();
				}
			}

			// get response code
			final int st = conn.getResponseCode();
			final String stMsg =
				"HTTP " + st + " " + conn.getResponseMessage();
			System.out.println(stMsg);
			// Only statuses 200, 471 and 571 let the body through; any other, e.g. 404, throws an
			// IOException carrying the "HTTP 404 ..." text.
			switch (st)
			{
				// accepted status codes
				case 200:
				case 471:
				case 571:
					break;

				default:
					// error occurred
					throw new IOException(stMsg);
			}

			// get content stream
			in = conn.openInputStream();
		}
		finally
		{
			// close connection on error
			if (in == null)
			{
				conn.close();
			}
		}

		// save input stream
		final InputStream i = in;

		// add hook to close connection
		return new InputStream()
		{
			// Kept so close can release the connection once the body is done, which means callers
			// must close the returned stream.
			private final Connection connection = conn;
			private final InputStream stream = i;

			/* InputStream methods */

			public final int read()
				throws IOException
			{
				return stream.read();
			}

			public final int read(byte[] buf)
				throws IOException
			{
				// Routes through this wrapper's three-argument read instead of calling
				// stream.read(buf) directly.
				return read(buf, 0, buf.length);
			}

			public final int read(byte[] buf, int off, int len)
				throws IOException
			{
				return stream.read(buf, off, len);
			}

			public final long skip(long n)
				throws IOException
			{
				return stream.skip(n);
			}

			public final int available()
				throws IOException
			{
				return stream.available();
			}

			public final void close()
				throws IOException
			{
				// close subordinate stream and connection
				try
				{
					// The finally block makes connection.close run even if closing the stream
					// throws.
					stream.close();
				}
				finally
				{
					// close subordinate connection
					connection.close();
				}
			}

			public final void mark(int readLimit)
			{
				stream.mark(readLimit);
			}

			public final void reset()
				throws IOException
			{
				stream.reset();
			}

			public final boolean markSupported()
			{
				return stream.markSupported();
			}
		};
	}
}
