/*
 * Stand-in for TinyLine's bundled gzip decoder com.tinyline.util.a, which no registry serves: the
 * input stream the client wraps around replies it asked for with compr=g. It hands on to
 * java.util.zip.GZIPInputStream.
 */
package com.tinyline.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/** Reads the gzip-compressed stream it is given as plain bytes. */
public class a extends GZIPInputStream {

	public a(InputStream in) throws IOException {
		super(in);
	}
}
