package gaia.cu9.object.server.commands;

/**
 * Callback that gets a message together with a response message.
 */
public interface MessageHandler {

	public void receivedMessage(Message message, Message response);

}
