package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.Header;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpEntity;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.message.BasicHeader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;

/**
 * This is used both for local files and for network-delivered resources
 * (where it was not escaped using a one-shot encoded data: style URI)
 */

class ResourceEntity implements HttpEntity
{
	/* Cached content length, -1 until computed */
	private long contentLengthCache = -1;

	/* Items for file-based work */
	private File file;
	private String url;

	/* The Content-Type header */
	protected Header contentType = null;

	/* A header describing any receive-side content encoding like "gzip" */
	protected Header contentEncoding = null;

	/* Some common headers in regular predefined usage */
	private static final Header GZIP_ENCODING_HEADER = new BasicHeader("Content-Encoding", "gzip");
	private static final Header PLAIN_TEXT_TYPE_HEADER = new BasicHeader("Content-Type", "text/plain;charset=UTF-8");

	/** The stream from which our entity will read its data */
	InputStream contentStream = null;

	/**
	 * For subclasses that supply their own content.
	 */
	protected ResourceEntity()
	{
	}

	/**
	 * Local file.
	 */
	ResourceEntity(File file, ResultFormat format) throws IOException
	{
		this.file = file;
		url = null;
		initHeaders(format, file.getName());
	}

	/** Use file or URL to fetch resource, guessing details as we go. */
	ResourceEntity(RequestContext context, String source, ResultFormat format) throws IOException
	{
		URI uri = null;
		try
		{
			// The source is resolved through the context. A file: scheme becomes a local file; any
			// other scheme keeps the original source string as the URL.
			uri = context.getResourceURL(source).toURI();
		}
		catch(URISyntaxException e)
		{
			throw PhoenixError.buildError(null, e, PhoenixError.ERROR_CODE_9905);
		}

		String scheme = uri.getScheme();
		if("file".equals(scheme))
		{
			this.file = new File(uri.getSchemeSpecificPart());
			this.url = null;
		}
		else
		{
			this.file = null;
			this.url = source;
		}

		String effectivePath = uri.getPath();
		initHeaders(format,
			(effectivePath != null) ? effectivePath :
				TextUtils.substringBeforeChar(uri.getSchemeSpecificPart(), '?'));
	}

	/** Decide and store Content-Type headers, etc */
	protected void initHeaders(ResultFormat format, String path) throws IOException
	{
		this.contentType = detectContentType(format, path);
		this.contentEncoding = encodingFor(path);
	}

	File getFile()
	{
		return(file);
	}

	/** Find Content-Type, based on examining the content or its path name. */
	protected Header detectContentType(ResultFormat format, String path) throws IOException
	{
		String mime = format.getMimeType();
		if(mime != null)
		{
			// An explicit format mime wins, and no content is read.
			return new BasicHeader("Content-Type", mime + ";charset=UTF-8");
		}

		/* Sniff file content to see if we think it is a JSON object, XML, or plain */
		boolean gzip = false;
		InputStream contents = openStream();
		int limit = 5;
		int firstByte = contents.read();
		// Looks at up to six bytes from the start, skipping bytes that are neither '{', '[' nor
		// '<'. A gzip magic byte (31) restarts the count on the unzipped stream, but a second gzip
		// layer stops the sniffing.
		while((limit >= 0) && (firstByte != -1))
		{
			switch(firstByte)
			{
				case '{':
				case '[':
				{
					/* JSON */
					contents.close();
					return TextUtils.CONTENT_TYPE_JSON;
				}
				case '<':
				{
					/* XML */
					contents.close();
					return TextUtils.CONTENT_TYPE_XML;
				}
				/* gzip wrapper if sniffed directly */
				case 31:
				{
					/* A second gzip header ends the sniffing */
					if(gzip)
					{
						limit = -1;
						/* DOES NOT fall through into the next cases */
						break;
					}

					/* Wrap and test again */
					contents = new GZIPInputStream(new SequenceInputStream(
						new ByteArrayInputStream(new byte[] {31}), contents));
					gzip = true;
					firstByte = contents.read();
					limit = 5;
					/* DOES NOT fall through into the next cases */
					break;
				}
				default:
				{
					firstByte = contents.read();
					limit--;
					break;
				}
			}
		}

		/* Close any stream we read above */
		contents.close();

		/* Guess based on extensions */
		if(path != null)
		{
			// ".gz" is removed first, so "a.json.gz" is typed as json while encodingFor still
			// marks it gzip.
			if(path.endsWith(".gz"))
			{
				path = path.substring(0, path.length() - 3);
			}

			/* Get the suffix */
			path = path.substring(path.lastIndexOf('.') + 1);
			switch(path)
			{
				case "json":
				{
					return TextUtils.CONTENT_TYPE_JSON;
				}
				case "xml":
				{
					return TextUtils.CONTENT_TYPE_XML;
				}
				case "yaml":
				{
					return TextUtils.CONTENT_TYPE_YAML;
				}
			}
		}

		/* Ultimately, we accepted contents but didn't know them */
		return PLAIN_TEXT_TYPE_HEADER;
	}

	/** "gzip" encoding if ".gz" was the last extension on the path */
	protected Header encodingFor(String path)
	{
		if((path != null) && path.endsWith(".gz"))
		{
			return GZIP_ENCODING_HEADER;
		}
		else
		{
			return null;
		}
	}

	/** True, no major deal if they ask us to repeat ourselves */
	@Override
	public boolean isRepeatable()
	{
		return true;
	}

	/** False, the content is not chunked */
	@Override
	public boolean isChunked()
	{
		return false;
	}

	/** Length of file on disk if ours, otherwise, compute once and cache result. */
	@Override
	public long getContentLength()
	{
		/* Return the last value, if we already computed it. */
		if(contentLengthCache != -1)
		{
			return(contentLengthCache);
		}

		if(file != null)
		{
			contentLengthCache = file.length();
			return(contentLengthCache);
		}

		// Without a file, the length is found by reading through the remote stream. Since the
		// result is cached, the resource is fetched only once for this.
		contentLengthCache = 0;
		
		InputStream contentStream = RequestContext.findResourceStream(
			null, null, url);
		if(contentStream == null)
		{
			return(contentLengthCache);
		}
		
		do
		{
			try
			{
				long toSkip = contentStream.skip(Long.MAX_VALUE);
				if(toSkip <= 0) break;
				
				contentLengthCache += toSkip;
			}
			catch(IOException e)
			{
				throw PhoenixError.buildError(null, e, PhoenixError.ERROR_CODE_9905);
			}
		}
		while(true);
		
		TextUtils.closeQuietly(contentStream);

		return contentLengthCache;
	}

	/** The Content-Type header decided at construction */
	@Override
	public Header getContentType()
	{
		return contentType;
	}

	/** Only "gzip" encoding if the file name ends with ".gz" */
	@Override
	public Header getContentEncoding()
	{
		return(contentEncoding);
	}

	/** Read from file if ours, or fetch remote on sequential calls if not. */
	protected InputStream openStream() throws IOException
	{
		if(file == null)
		{
			return RequestContext.findResourceStream(
				null, null, url);
		}

		return new FileInputStream(file);
	}

	@Override
	public final InputStream getContent() throws IOException
	{
		/* Open once, then keep reusing the same stream */
		if(contentStream == null)
		{
			contentStream = openStream();
		}
		return(contentStream);
	}

	/** Copy the content to the output stream in blocks */
	@Override
	public void writeTo(OutputStream output) throws IOException
	{
		InputStream stream = getContent();
		// Copies in blocks of at most 2 MiB (2097152 bytes), and in smaller blocks when the known
		// length is less than that.
		long blockSize = 2097152L;

		/* We might not compute this if the ultimate source cannot say its size */
		if((contentLengthCache == -1) && (file != null))
		{
			contentLengthCache = file.length();
		}

		/* We might not have a length if it is from a non-file network GET */
		if(contentLengthCache > -1)
		{
			blockSize = Math.min(blockSize, contentLengthCache);
		}

		// A known length of 0 writes nothing and leaves the stream unread.
		if(blockSize == 0)
		{
			return;
		}

		byte[] block = new byte[(int)blockSize];
		int readCount = 0;
		while((readCount = stream.read(block)) > 0)
		{
			output.write(block, 0, readCount);
		}
	}

	/** True since the content is read from a stream. */
	@Override
	public boolean isStreaming()
	{
		return true;
	}

	/** Close quietly. */
	@Override
	public void consumeContent() throws IOException
	{
		TextUtils.closeQuietly(contentStream);
		// Clearing the field lets the next getContent() open a fresh stream, which is what
		// isRepeatable relies on.
		contentStream = null;
	}
}
