/*
 * Runs a client and a server on one loopback connection. The server thread reads each TEXT
 * message, passes it to EchoHandler and writes back the reply, or an error reply for a
 * CommandException, until the client closes. The client writes two requests and reads each reply.
 * It records both messages, with an id and timing, in a MessagePair and prints it.
 */
package gaia.cu9.object.server.example;

import gaia.cu9.object.server.commands.CommandException;
import gaia.cu9.object.server.commands.Message;
import gaia.cu9.object.server.commands.MessageHandler;
import gaia.cu9.object.server.commands.MessagePair;
import gaia.cu9.object.server.commands.MessagePayloadBlock;
import gaia.cu9.object.server.structures.IOType;
import gaia.cu9.object.server.utils.BufferedInputStreamReader;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * An example of the library's caller: a server on a loopback socket hands each request to an
 * {@link EchoHandler}, and a client sends two requests and prints each reply, paired with its request.
 */
public class RequestReplyExample {

	/**
	 * Echoes the payload of an <tt>echo</tt> request; any other command is unknown.
	 */
	static class EchoHandler implements MessageHandler {

		/**
		 * Copies each request block into a new block of the response, so an echo reply carries the
		 * same payloads under cmd-id echo.
		 */
		@Override
		public void receivedMessage(Message message, Message response) {
			String command = message.getParameterValue("cmd-id");
			if (!command.equals("echo")) {
				throw new CommandException(404, "Unknown command: " + command);
			}
			response.addParameter("cmd-id", command);
			for (MessagePayloadBlock block : message.getPayload()) {
				response.addPayloadBlock(new MessagePayloadBlock(block.getPayload()));
			}
		}
	}

	/**
	 * Serves a single connection; the loop is left through the EOFException that readMessage
	 * throws once the client closes its socket.
	 */
	static void serve(ServerSocket server, MessageHandler handler) throws IOException {
		try (Socket socket = server.accept()) {
			BufferedInputStreamReader reader = new BufferedInputStreamReader(socket.getInputStream(), "UTF-8");
			OutputStream os = socket.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

			while (true) {
				Message request = new Message().readMessage(reader);
				Message reply = new Message();
				try {
					handler.receivedMessage(request, reply);
				} catch (CommandException e) {
					// Turns the handler's exception into reply parameters, so the client gets
					// error-code and error-message instead of a dropped connection; for the launch
					// request these carry 404 and the unknown-command text.
					reply.addParameter("cmd-id", request.getParameterValue("cmd-id"))
						.addParameter("error-code", e.getErrorCode())
						.addParameter("error-message", e.getMessage());
				}
				// Exactly one reply per request keeps the client's write-then-read loop in step.
				reply.writeMessage(IOType.TEXT, writer, os, true);
			}
		} catch (EOFException e) {
			// the client has closed the connection
		}
	}

	static void print(MessagePair pair) {
		Message reply = pair.getReplyMessage();
		// With id 1 and a 3 ms round trip this prints "reply msg_id=1 to echo (3 ms)".
		System.out.println(pair.getFormatedMessageId("reply ") + "to " + pair.getRequestMessage().getParameterValue("cmd-id")
				+ " (" + pair.getProcessingDuration() + " ms)");
		for (String key : reply.getParameters().keySet()) {
			System.out.println("\t" + key + " = " + reply.getParameterValue(key));
		}
		if (reply.hasPayload()) {
			for (MessagePayloadBlock block : reply.getPayload()) {
				System.out.println("\tpayload: " + block.getPayload());
			}
		}
		if (pair.getProcessingException() != null) {
			System.out.println("\terror: " + pair.getProcessingException());
		}
	}

	public static void main(String[] args) throws Exception {
		// Port 0 lets the system pick a free port, read back through getLocalPort; the backlog is
		// 1 because only one client connects.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread serverThread = new Thread(() -> {
				try {
					serve(server, new EchoHandler());
				} catch (IOException e) {
					e.printStackTrace();
				}
			});
			serverThread.start();

			try (Socket socket = new Socket(server.getInetAddress(), server.getLocalPort())) {
				BufferedInputStreamReader reader = new BufferedInputStreamReader(socket.getInputStream(), "UTF-8");
				OutputStream os = socket.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

				Message[] requests = {
						new Message().addParameter("cmd-id", "echo").addParameter("compression", "GZIP")
							.addPayloadBlock(new MessagePayloadBlock("hello, hello, compressed hello")),
						new Message().addParameter("cmd-id", "launch") };
				int id = 0;
				for (Message request : requests) {
					MessagePair pair = new MessagePair().setRequestMessage(request).setMessageId(Integer.toString(++id));
					// Start is flagged before the write and end after the reply is read, so the
					// duration covers the whole round trip.
					pair.flagStartProcessing();
					request.writeMessage(IOType.TEXT, writer, os, true);
					Message reply = new Message().readMessage(reader);
					pair.setReplyMessage(reply);
					pair.flagEndProcessing();
					if (reply.hasParameter("error-code")) {
						// error-code was added as an int and travels as text, so the typed getter
						// converts it back before the CommandException is rebuilt.
						pair.setProcessingException(new CommandException((Integer) reply.getParameterValue("error-code", Integer.class),
								reply.getParameterValue("error-message")));
					}
					print(pair);
				}
			}
			// The client socket is already closed here, which ends serve through EOFException;
			// joining before that close would wait forever.
			serverThread.join();
		}
	}
}
