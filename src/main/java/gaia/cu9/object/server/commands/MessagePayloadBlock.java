/*
 * Wraps one message payload (a String, Number, byte[] or Byte[]) together with its byte form, its
 * length in bytes and the compression method that applies to it. Setting a payload, through a
 * constructor or setPayload, has calculatePayloadSize fill payloadBytes and size first.
 * resolveCompression then detects the method from those bytes, unless a method is passed in.
 * compressPayload and decompressPayload later overwrite payloadBytes and size with compressed or
 * expanded bytes.
 */
package gaia.cu9.object.server.commands;

import gaia.cu9.object.server.utils.compression.CompressionMethod;
import gaia.cu9.object.server.utils.compression.CompressionUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class MessagePayloadBlock
{
	protected Object payload;
	protected long size;
	protected CompressionMethod compression;
	/**
	 * Raw bytes right after a payload is set, compressed bytes after compressPayload, expanded
	 * bytes after decompressPayload; null for other payload types.
	 */
	protected byte[] payloadBytes;
	
	public MessagePayloadBlock()
	{
		this(null);
	}
	
	public MessagePayloadBlock(Object payload)
	{
		this(payload, null);
	}
	
	public MessagePayloadBlock(Object payload, CompressionMethod method)
	{
		this.payload = payload;
		payloadBytes = null;
		// Size is worked out before the method because calculatePayloadSize fills payloadBytes,
		// which resolveCompression then inspects instead of converting the payload again.
		size = calculatePayloadSize();
		compression = (method != null) ? method : resolveCompression();
	}
	
	public long length()
	{
		return size;
	}
	
	public CompressionMethod getCompressionMethod()
	{
		return compression;
	}
	
	public byte[] getPayloadAsByteArray()
	{
		return payloadBytes;
	}
	
	public Object getPayload()
	{
		return payload;
	}
	
	public MessagePayloadBlock setPayload(Object payload)
	{
		return setPayload(payload, null);
	}
	
	public MessagePayloadBlock setPayload(Object payload, CompressionMethod method)
	{
		this.payload = payload;
		payloadBytes = null;
		size = calculatePayloadSize();
		compression = (method != null) ? method : resolveCompression();
		
		return this;
	}
	
	public MessagePayloadBlock compressPayload(CompressionMethod method)
	{
		if(payload == null) return this;
		payloadBytes = null;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStream os = null;
			
			if(payload instanceof String)
			{
				// Level 3 is passed to the compressor, and closing it before toByteArray makes it
				// write out its remaining data.
				os = CompressionUtils.compress(baos, method, 3);
				os.write(((String)payload).getBytes("UTF-8"));
				os.close();
				payloadBytes = baos.toByteArray();
				compression = method;
			}
			else if(payload instanceof Number)
			{
				os = CompressionUtils.compress(baos, method, 3);
				os.write(((Number)payload).toString().getBytes("UTF-8"));
				os.close();
				payloadBytes = baos.toByteArray();
				compression = method;
			}
			else if(payload instanceof Byte[] || payload instanceof byte[])
				payloadBytes = toByteArray(payload);
			
			baos.close();
		}
		catch(IOException e)
		{e.printStackTrace();}
		
		// Size changes only when bytes were produced, so an unsupported type or an IOException
		// keeps the previous size.
		if(payloadBytes != null) size = payloadBytes.length;
		
		return this;
	}
	
	public MessagePayloadBlock decompressPayload()
	{
		return decompressPayload(false);
	}
	
	/**
	 * Expands payloadBytes with the stored method and, when decompress returns data, rebuilds the
	 * payload as a UTF-8 String, so a Number or byte-array payload comes back as text. Size
	 * becomes the expanded length.
	 */
	public MessagePayloadBlock decompressPayload(boolean discardByteData)
	{
		if(payloadBytes == null)
		{
			return this;
		}
		
		try
		{
			byte[] decompressedData = CompressionUtils.decompress(payloadBytes, compression);
			
			if(decompressedData != null)
			{
				size = decompressedData.length;
				payload = new String(decompressedData, Charset.forName("UTF-8"));
				
				if(discardByteData)
				{
					payloadBytes = null;
				}
				else
				{
					payloadBytes = decompressedData;
				}
			}
			System.gc();
		}
		catch(IOException e)
		{e.printStackTrace();}
		
		return this;
	}
	
	protected long calculatePayloadSize()
	{
		// Also writes the size field. For example "héllo" gives 6, as é takes two UTF-8 bytes, and
		// the Number 42 gives 2 from its text "42".
		size = 0;
		
		if(payload == null) return size;
		
		payloadBytes = null;
		
		try
		{
			if(payload instanceof String)
				payloadBytes = ((String)payload).getBytes("UTF-8");
			else if(payload instanceof Number)
				payloadBytes = ((Number)payload).toString().getBytes("UTF-8");
			else if(payload instanceof Byte[] || payload instanceof byte[])
				payloadBytes = toByteArray(payload);
		}
		catch(UnsupportedEncodingException e)
		{e.printStackTrace();}
		
		if(payloadBytes != null) size = payloadBytes.length;
		
		return size;
	}
	
	/**
	 * @return the bytes of a <tt>byte[]</tt> or <tt>Byte[]</tt> payload.
	 */
	private static byte[] toByteArray(Object payload)
	{
		// A byte[] is returned as the same array, so payload and payloadBytes share it; a Byte[]
		// is unboxed element by element.
		if(payload instanceof byte[]) return (byte[])payload;
		
		Byte[] boxed = (Byte[])payload;
		byte[] bytes = new byte[boxed.length];
		for(int i = 0; i < boxed.length; i++) bytes[i] = boxed[i];
		
		return bytes;
	}
	
	protected CompressionMethod resolveCompression()
	{
		// Numbers and unsupported types get NONE; strings and byte arrays are checked by
		// CompressionUtils, using payloadBytes when already computed.
		CompressionMethod method = CompressionMethod.NONE;
		if(payload == null) return method;
		
		try
		{
			if(payload instanceof Number)
				method = CompressionMethod.NONE;
			else if(payload instanceof Byte[] || payload instanceof byte[])
				method = CompressionUtils
					.resolveCompressionUsed(payloadBytes != null? payloadBytes : toByteArray(payload));
			else if(payload instanceof String)
				method = CompressionUtils
					.resolveCompressionUsed(payloadBytes != null?
							payloadBytes : ((String)payload).getBytes("UTF-8"));
		}
		catch(UnsupportedEncodingException e)
		{e.printStackTrace();}
		
		return method;
	}
}
