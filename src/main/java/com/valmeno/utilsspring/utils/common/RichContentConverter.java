/*
 * Converts HTML attribute values between Base64 and UTF-8 text. decodeAttributeValue and
 * encodeAttributeValue act only when the attribute has a value and its info map has mime "html",
 * in any case; otherwise the attribute is left as it is. On an IOException the stack trace is
 * printed and the value stays unchanged. Prototype scope gives each injection its own instance.
 */
package com.valmeno.utilsspring.utils.common;

import com.valmeno.utilsspring.utils.common.db.Attribute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class RichContentConverter {

	public void decodeAttributeValue(Attribute attribute) {
		String value = getValueIfHTML(attribute);
		if (value == null) {
			return;
		}
		try {
			attribute.setValue(decode(value));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String getValueIfHTML(Attribute attribute) {
		String value = attribute.getValue();
		if (value == null) {
			return null;
		}
		Map<String, Object> info = attribute.getInfo();
		if (info == null) {
			return null;
		}
		String mime = (String) info.get("mime");
		if ((mime == null) || (!mime.equalsIgnoreCase("html"))) {
			return null;
		}
		return value;
	}

	public String decode(String content) throws IOException {
		// The MIME decoder skips line breaks, so wrapped Base64 decodes too; "aGk=" gives "hi".
		InputStream inputStream = new ByteArrayInputStream(Base64.getMimeDecoder().decode(content));
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		toByteOutputStream(inputStream, outputStream);
		return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
	}

	public void encodeAttributeValue(Attribute attribute) {
		String value = getValueIfHTML(attribute);
		if (value == null) {
			return;
		}

		try {
			attribute.setValue(encode(value));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String encode(String content) throws IOException {
		InputStream inputStream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		toByteOutputStream(inputStream, outputStream);
		// The basic encoder writes no line breaks, and decode(encode(x)) returns x.
		return Base64.getEncoder().encodeToString(outputStream.toByteArray());
	}

	private void toByteOutputStream(InputStream inputStream, ByteArrayOutputStream outputStream) throws IOException {
		int bytes;
		byte[] inBytes = new byte[8192];
		try {

			while ((bytes = inputStream.read(inBytes)) != -1) {
				outputStream.write(inBytes, 0, bytes);
			}

			outputStream.flush();
		} finally {
			try {

				// Closing a ByteArrayOutputStream has no effect, so toByteArray still works
				// afterwards.
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw new IOException("Can't close output stream", e);
			}
		}

	}

}
