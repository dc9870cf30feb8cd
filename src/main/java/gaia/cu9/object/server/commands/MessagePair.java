package gaia.cu9.object.server.commands;

import java.util.HashMap;

public class MessagePair
{
	private Message requestMessage;
	private Message replyMessage;
	private String msg_id;
	
	private long reply_startProcessingTime = 0;
	private long reply_endProcessingTime = 0;
	
	private long reply_startHandlingTime = 0;
	private long reply_endHandlingTime = 0;
	
	private HashMap<String, Object> auxData;
	
	
	private CommandException reply_processingException;
	
	public MessagePair()
	{
		reply_processingException = null;
		msg_id = null;
		requestMessage = null;
		replyMessage = null;
		auxData = null;
	}
	
	public void addAuxData(String key, Object value)
	{
		if(auxData == null)
		{
			auxData = new HashMap<String, Object>();
		}
		auxData.put(key, value);
	}
	
	public String getMessageId()
	{
		return msg_id;
	}
	
	public MessagePair setMessageId(String id)
	{
		msg_id = id;
		return this;
	}
	
	/**
	 * Gets a pre-formated message id. It outputs something like
	 * <em>msg_id=0123466 </em>, terminated with an space.
	 * If {@link #msg_id} is NULL, an empty string ("") is returned instead.
	 * 
	 * @return A pre-formatted message id (ends with space).
	 */
	public String getFormatedMessageId()
	{
		return getFormatedMessageId("");
	}
	
	/**
	 * Gets a pre-formated message id. It outputs something like
	 * <em>msg_id=0123466 </em>, terminated with an space.
	 * If {@link #msg_id} is NULL, an empty string ("") is returned instead.
	 * 
	 * @param prefix Arbitrary contents to be pre-pended.
	 * @return A pre-formatted message id (ends with space).
	 */
	public String getFormatedMessageId(String prefix)
	{
		if(msg_id == null) return "";
		return new StringBuilder(prefix).append("msg_id=").append(msg_id).append(" ").toString();
	}
	
	/**
	 * Gets the data identified by <tt>key</tt> (identifier) associated to
	 * the <u>private</u> heap of extra information managed by each of the
	 * {@link MessagePair}s.<br><br>If no data is found,
	 * returns <u>null</u>.
	 * 
	 * @param key The identifier (unique to the kind of data).
	 * @return The associated data or null (if data is not found).
	 */
	public Object getAuxData(String key)
	{
		if(auxData == null) return null;
		return auxData.get(key);
	}
	
	/**
	 * Removes the data identified by <tt>key</tt> (identifier) associated to
	 * the <u>private</u> heap of extra information managed by each of the
	 * {@link MessagePair}s.<br><br>
	 * If no data is found, returns <u>null</u>.<br>
	 * The operation of removal can be reverted, by re-adding the same object.
	 * 
	 * @param key The identifier (unique to the kind of data).
	 * @return The removed data (<u>null</u> if non-existent).
	 */
	public Object removeAuxData(String key)
	{
		if(auxData == null) return null;
		return auxData.remove(key);
	}
	
	/**
	 * Checks if the private heap of extra information managed by each of the
	 * {@link MessagePair}s contains a record associated to the specified key.
	 * 
	 * @param key The identifier (unique) of the object.
	 * @return <u>true</u> if it is present, <u>false</u> otherwise.
	 */
	public boolean hasAuxData(String key)
	{
		if(auxData == null) return false;
		return auxData.containsKey(key);
	}
	
	public Message getRequestMessage()
	{
		return requestMessage;
	}
	
	public MessagePair setRequestMessage(Message msg)
	{
		requestMessage = msg;
		return this;
	}
	
	public Message getReplyMessage()
	{
		return replyMessage;
	}
	
	public MessagePair setReplyMessage(Message msg)
	{
		replyMessage = msg;
		return this;
	}
	
	public void flagStartProcessing()		{reply_startProcessingTime = System.currentTimeMillis();}
	public void flagEndProcessing()			{reply_endProcessingTime = System.currentTimeMillis();}
	public void flagStartHandling()			{reply_startHandlingTime = System.currentTimeMillis();}
	public void flagEndHandling()			{reply_endHandlingTime = System.currentTimeMillis();}
	public long getProcessingDuration()		{return reply_endProcessingTime - reply_startProcessingTime;}
	public long getHandlingDuration()		{return reply_endHandlingTime - reply_startHandlingTime;}
	public CommandException getProcessingException() {return reply_processingException;}
	public void setProcessingException(CommandException exception)
	{
		reply_processingException = exception;
	}
}
