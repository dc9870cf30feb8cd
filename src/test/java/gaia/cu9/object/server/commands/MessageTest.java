/*
 * Round-trips messages through a byte buffer for the TEXT format, with NONE and GZIP as the
 * compression parameter, and for JSON and XML. Parameters must come back equal and payload blocks
 * come back as text. Consecutive messages in one stream are read one at a time, and a cut stream
 * raises EOFException. typedParameters checks the one-line cmd?key=value&key=value form.
 */
package gaia.cu9.object.server.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gaia.cu9.object.server.structures.IOType;
import gaia.cu9.object.server.utils.BufferedInputStreamReader;
import gaia.cu9.object.server.utils.compression.CompressionMethod;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MessageTest {

	/**
	 * Writer and raw stream both end in os, so output sent through either lands in the same
	 * buffer.
	 */
	static void write(Message message, IOType format, ByteArrayOutputStream os) throws IOException {
		message.writeMessage(format, new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8)), os, true);
	}

	static List<Object> payloadTexts(Message message) {
		List<Object> texts = new ArrayList<>();
		for (MessagePayloadBlock block : message.getPayload()) {
			texts.add(block.getPayload());
		}
		return texts;
	}

	@Test
	void textMessagesRoundTrip() throws IOException {
		for (CompressionMethod method : new CompressionMethod[] { CompressionMethod.NONE, CompressionMethod.GZIP }) {
			// The name value mixes a space, &, = and a comma with non-ASCII text, so it has to
			// survive the separators of the cmd?key=value&key=value form as well as UTF-8
			// encoding.
			Message sent = new Message().addParameter("cmd-id", "store").addParameter("name", "a b & c = d, grüße").addParameter("compression", method.name());
			sent.addPayloadBlock(new MessagePayloadBlock("line one\nline two"));
			sent.addPayloadBlock(new MessagePayloadBlock(42));
			sent.addPayloadBlock(new MessagePayloadBlock("raw bytes".getBytes(StandardCharsets.UTF_8)));
			sent.addPayloadBlock(new MessagePayloadBlock(new Byte[] { 'b', 'o', 'x' }));
			Message second = new Message().addParameter("cmd-id", "ping");

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			write(sent, IOType.TEXT, os);
			write(second, IOType.TEXT, os);
			BufferedInputStreamReader reader = new BufferedInputStreamReader(new ByteArrayInputStream(os.toByteArray()), "UTF-8");
			Message received = new Message().readMessage(reader);

			assertEquals(sent.getParameters(), received.getParameters(), method.name());
			// Every block comes back as text: the int 42 as "42", and both the byte[] and the
			// Byte[] as the characters they hold.
			assertEquals(List.of("line one\nline two", "42", "raw bytes", "box"), payloadTexts(received), method.name());
			// Both messages sit in one buffer, so the first read must stop at the end of the first
			// message; once the buffer is used up, a further read throws EOFException.
			assertEquals("ping", new Message().readMessage(reader).getParameterValue("cmd-id"));
			assertThrows(EOFException.class, () -> new Message().readMessage(reader));
		}
	}

	@Test
	void typedParameters() {
		Message message = new Message("ping?x=0x1F&flag=yes");
		assertEquals("ping", message.getParameterValue("cmd-id"));
		// 0x1F is read as hex, giving 31 as both Integer and Long, and "yes" gives Boolean.TRUE.
		assertEquals(31, message.getParameterValue("x", Integer.class));
		assertEquals(31L, message.getParameterValue("x", Long.class));
		assertEquals(Boolean.TRUE, message.getParameterValue("flag", Boolean.class));
		// "X" matches the stored "x" only when the second argument is true.
		assertTrue(message.hasParameter("X", true));
		assertFalse(message.hasParameter("X", false));
	}

	@Test
	void jsonAndXmlMessagesRoundTrip() throws IOException {
		for (IOType format : new IOType[] { IOType.JSON, IOType.XML }) {
			Message sent = new Message().addParameter("cmd-id", "store").addParameter("name", "a b & <c> \"quoted\"");
			sent.addPayloadBlock(new MessagePayloadBlock("line one\nline two"));
			sent.addPayloadBlock(new MessagePayloadBlock("second block"));
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			write(sent, format, os);
			if (format == IOType.JSON) {
				assertTrue(os.toString(StandardCharsets.UTF_8).contains("\",\n\t\"payload\" : [\n"));
			}
			// Half the bytes must end in EOFException; the 10-second timeout turns a reader that
			// waits for more input into a failure instead of a hang.
			byte[] cut = Arrays.copyOf(os.toByteArray(), os.size() / 2);
			assertThrows(EOFException.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(10),
					() -> new Message().readMessage(new ByteArrayInputStream(cut))), format.name());

			Message fromStream = new Message().readMessage(new ByteArrayInputStream(os.toByteArray()));
			// Neither the stream read nor the String constructor is told which format the text is
			// in.
			Message fromString = new Message(os.toString(StandardCharsets.UTF_8));
			for (Message received : new Message[] { fromStream, fromString }) {
				assertEquals(sent.getParameters(), received.getParameters(), format.name());
				assertEquals(List.of("line one\nline two", "second block"), payloadTexts(received), format.name());
			}
		}
	}
}
