/*
 * Wraps an InputStream in a BufferedInputStream and adds line reading on top of byte reads.
 * readLineAsBytes pulls 512-byte chunks through read and cuts them at the first LF, CR or CR LF.
 * Any bytes after the terminator are parked in buffer. read, skip and available use or count those
 * parked bytes before going to the wrapped stream, so line reads and byte reads can be mixed.
 * readLine decodes a line with the chosen charset, and every read method is synchronized because
 * buffer is shared between them.
 */
package gaia.cu9.object.server.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * <p>
 * BufferedInputStream equivalent to BufferedReader (kind of...).
 * </p>
 */
public class BufferedInputStreamReader extends InputStream
{
	public static final int DEFAULT_BUFFER_SIZE = 8192;
	/**
	 * Chunk size readLineAsBytes reads at a time.
	 */
	public static final int DEFAULT_RCV_BUFFER_SIZE = 512;
	
	/**
	 * Bytes read past a line terminator and not yet handed out, held between position and limit;
	 * limit 0 means empty.
	 */
	protected volatile ByteBuffer buffer;
	protected BufferedInputStream bis;
	protected Charset charset;
	
	/**
	 * Specification line-feed character.
	 */
	protected static final byte LF = 0xA;
	
	/**
	 * Specification carriage-return character.
	 */
	protected static final byte CR = 0xD;
	
	/**
	 * Indicates that the stream has been invalidated.
	 */
	protected static final int INVALIDATED = -2;
	
	/**
	 * Indicates the stream is not marked.
	 */
	protected static final int UNMARKED = -1;
	
	/**
	 * Marked position
	 */
	protected int markedChar = UNMARKED;
	
	/**
	 * Read-ahead limit
	 */
	protected int readAheadLimit = 0;
	
	/**
	 * Buffer for read()
	 */
	protected byte[] readBuffer = new byte[1];
	
	/**
	 * Flag indicating whether the next line-feed should be skipped.
	 */
	protected boolean skipLF = false;
	
	/**
	 * Flag indicating whether the next line-feed should be skipped for this mark.
	 */
	protected boolean markedSkipLF = false;
	
	protected static int defaultCharBufferSize = 8192;
	protected static int defaultExpectedLineLength = 128;
	
	public BufferedInputStreamReader(InputStream in, Charset charset, int size)
	{
		if(size <= 0) throw new IllegalArgumentException("Buffer size <= 0");
		
		if(!(in instanceof BufferedInputStream))
			bis = new BufferedInputStream(in, size);
		else
			bis = (BufferedInputStream)in;
		
		this.charset = charset;
		
		buffer = ByteBuffer.allocate(size);
		// Limit 0 starts buffer empty, so hasRemaining is false until readLineAsBytes parks
		// leftover bytes.
		buffer.limit(0);
	}
	
	public BufferedInputStreamReader(InputStream in, String charsetName, int size)
	{
		this(in, size);
		// The default charset set by delegation is replaced here; a null name throws before
		// Charset.forName is reached.
		if(charsetName == null) throw new NullPointerException("charsetName");
		charset = Charset.forName(charsetName);
	}
	
	public BufferedInputStreamReader(InputStream in, int size)
	{
		this(in, Charset.defaultCharset(), size);
	}
	
	public BufferedInputStreamReader(InputStream in, String charsetName)
	{
		this(in, charsetName, DEFAULT_BUFFER_SIZE);
	}
	
	public BufferedInputStreamReader(InputStream in, Charset charset)
	{
		this(in, charset, DEFAULT_BUFFER_SIZE);
	}
	
	public BufferedInputStreamReader(InputStream in)
	{
		this(in, Charset.defaultCharset(), DEFAULT_BUFFER_SIZE);
	}
	
	@Override
	public synchronized int read() throws IOException
	{
		readBuffer[0] = -1;
		
		// Masking with 0xFF returns the byte 0xFF as 255, so it cannot be mistaken for the -1 end
		// marker.
		if(read(readBuffer, 0, 1) == -1)
			return -1;
		else
			return readBuffer[0] & 0xFF;
	}
	
	@Override
	public synchronized int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}
	
	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException
	{
	    // ORing the values gives a negative number if any of them is negative, which also catches
	    // off + len overflowing int.
	    if((off | len | (off + len) | (b.length - (off + len))) < 0)
	    {
	        throw new IndexOutOfBoundsException();
	    }
	    else if(len == 0)
	    {
	        return 0;
	    }
	    
	    if(buffer.hasRemaining())
	    {
	    	// Parked bytes are copied first, up to len; with 3 parked and len 10, 3 are copied and
	    	// up to 7 more are asked of the wrapped stream.
	    	int toGet = buffer.limit() - buffer.position();
	    	if(toGet > len) toGet = len;
	    	byte[] buffered = new byte[toGet];
	    	
	    	buffer.get(buffered);
	    	
	    	int n = 0;
	    	for(int i = off; i < off + toGet; i++)
	    	{
	    		b[i] = buffered[n++];
	    	}
	    	
	    	if(buffer.position() == buffer.limit())
	    	{
	    	    buffer.clear();
	    	    buffer.limit(0);
	    	}
	    	
	    	// When parked bytes already filled len this asks for 0 bytes; an end-of-stream -1 is
	    	// ignored so the parked count is still returned.
	    	int more = bis.read(b, off + n, len - n);
	    	if(more > 0) n += more;
	    	return n;
	    }
	    else
	    	return bis.read(b, off, len);
	}
	
	public synchronized byte[] readLineAsBytes() throws IOException
	{
		byte[] buf  = new byte[DEFAULT_RCV_BUFFER_SIZE];
		ByteBuffer bbuf = ByteBuffer.wrap(buf);
		ByteArrayOutputStream cbuf = new ByteArrayOutputStream();
		boolean found = false;
		int terminatorEnd = 0, lineEnd = 0;
		byte b;
		
		int bufStart = buffer.position();
		
		if(buffer.hasRemaining())
		{
			int i = bufStart;
			while(i < buffer.limit())
			{
				b = buffer.get(i);
                
                if((b == LF || b == CR))
                {
                    // A CR followed by LF is one terminator: lineEnd stays on the CR and i moves
                    // to the LF, so for "ab\r\ncd" the line is "ab", lineEnd 2 and terminatorEnd
                    // 3.
                    if(b == CR && i + 1 < buffer.limit() && (buffer.get(i + 1) == LF))
                    {
                        lineEnd = i;
                        i++;
                    }
                    else
                    {
                        lineEnd = i;
                    }
                    
                    found = true;
                    terminatorEnd = i;
                    break;
                }
                
                i++;
			}
			
			if(found)
			{
                byte[] line = Arrays.copyOfRange(buffer.array(), bufStart, lineEnd);
                
                if(terminatorEnd + 1 < buffer.limit()) //bytes follow the line terminator
                {
                	// Moves the bytes after the terminator to the start of buffer, leaving
                	// position 0 and limit equal to their count ("cd" in the example above).
                	byte[] rest = Arrays.copyOfRange(buffer.array(), terminatorEnd + 1, buffer.limit());
                	int newLimit = buffer.limit() - (terminatorEnd + 1);
                	buffer.clear();
                	buffer.limit(newLimit);
                	buffer.put(rest, 0, rest.length);
                	buffer.rewind();
                }
                else
                {
                	buffer.clear();
                    buffer.limit(0);
                }
                
                return line;
			}
			else
			{
				// No terminator among the parked bytes, so they start the line and buffer is
				// emptied before the stream is read.
				cbuf.write(buffer.array(), bufStart, buffer.limit() - bufStart);
				buffer.clear();
				buffer.limit(0);
			}
		}
		
		bufStart = 0;
		
		int n = 0;
		// buffer holds no pending bytes here, so read takes each chunk straight from the wrapped
		// stream.
		while((n = read(buf)) != -1)
		{
			bbuf.limit(n);
			
            found = false;
            int i = 0;
            while(i < bbuf.limit())
            {
                b = bbuf.get(i);
                
                if((b == LF || b == CR))
                {
                    if(b == CR && i + 1 < bbuf.limit() && (bbuf.get(i + 1) == LF))
                    {
                        lineEnd = i;
                        i++;
                    }
                    else
                    {
                        lineEnd = i;
                    }
                    
                    found = true;
                    terminatorEnd = i;
                    break;
                }
                
                i++;
            }
			
            if(found == false) terminatorEnd = bbuf.limit();
			
			if(found == false)
			{
				cbuf.write(bbuf.array(), 0, bbuf.limit());
				bbuf.clear();
				continue; // read more line chars
			}
			else
			{
                cbuf.write(bbuf.array(), 0, lineEnd);
                
                /* Keep the data following the line terminator */
                if(terminatorEnd + 1 < bbuf.limit())
                {
                    // Leftover bytes go into the empty buffer; they can number up to 511
                    // (terminator at the first byte of a full chunk), so buffer needs at least
                    // that capacity.
                    int restLength = bbuf.limit() - (terminatorEnd + 1);
                    bbuf.rewind();
                    buffer.rewind();
                    buffer.limit(restLength);
                    buffer.put(bbuf.array(), terminatorEnd + 1, restLength);
                    buffer.rewind();
                }
                
                break;
			}
		}
		
		// null comes only when the stream ended with nothing collected; a blank line gives an
		// empty array, and a last line without a terminator is still returned.
		if(n == -1 && cbuf.size() == 0) return null; // end of stream
		
		byte[] output = cbuf.toByteArray();
		cbuf.close();
		
		return output;
	}
	
	public synchronized String readLine() throws IOException
	{
		byte[] line = readLineAsBytes();
		if(line == null) return null;

		CharBuffer cbuf = charset.decode(ByteBuffer.wrap(line));
		cbuf.rewind();
		
		// The decoded CharBuffer's backing array can be longer than its content, so only up to the
		// limit is used.
		return new String(cbuf.array(), 0, cbuf.limit());
	}
	
	@Override
	public synchronized long skip(long n) throws IOException
	{
		// Clamps n between 0 and the parked count and skips those first; n 10 with 4 parked skips
		// 4 from buffer and asks the stream for 6.
		int buffered = (int)Math.min(Math.max(n, 0), buffer.remaining());
		buffer.position(buffer.position() + buffered);
		return buffered + bis.skip(n - buffered);
	}
	
	@Override
	public synchronized int available() throws IOException
	{
		return buffer.remaining() + bis.available();
	}
	
	@Override
	public synchronized void mark(int	readlimit)
	{
		// Only the wrapped stream is marked; bytes parked in buffer are not covered by mark or
		// reset.
		bis.mark(readlimit);
	}
	
	@Override
	public synchronized void reset() throws IOException
	{
		bis.reset();
	}
	
	@Override
	public boolean markSupported()
	{
		return bis.markSupported();
	}
	
	@Override
	public void close() throws IOException
	{
		bis.close();
	}
}
