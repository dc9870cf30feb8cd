/*
 * Checks MessagePair's id formatting, empty when no id is set and msg_id=<id> after an optional
 * prefix, and that CommandException text leads with its code only when given one.
 */
package gaia.cu9.object.server.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MessagePairTest {

	@Test
	void formattedIdAndExceptionText() {
		MessagePair pair = new MessagePair();
		assertEquals("", pair.getFormatedMessageId());
		assertEquals("reply msg_id=7 ", pair.setMessageId("7").getFormatedMessageId("reply "));
		assertEquals("404 Unknown command", new CommandException(404, "Unknown command").toString());
		assertEquals("Unknown command", new CommandException("Unknown command").toString());
	}
}
