package ru.dalvibex.ref.enkuen.free;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/////////////////////////////////////////////////////////////////////////////
/*
 * Decodes the article text of an "encrypted" dictionary: the 'descrblob'
 * column holds the article's UTF-8 text compressed with zlib.
 */

public class StringDecoder {

	public String decode(byte[] blob) {
		Inflater inflater = new Inflater();
		inflater.setInput(blob);
		ByteArrayOutputStream output = new ByteArrayOutputStream(blob.length * 4);
		byte[] buffer = new byte[4096];
		try {
			while (!inflater.finished()) {
				int count = inflater.inflate(buffer);
				if (count == 0 && inflater.needsInput()) break;
				output.write(buffer, 0, count);
			}
		} catch (DataFormatException e) {
			return "";
		} finally {
			inflater.end();
		}
		return new String(output.toByteArray(), StandardCharsets.UTF_8);
	}

}
