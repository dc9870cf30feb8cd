/*
 * Models one protocol message as a map of named parameters plus an optional list of payload
 * blocks, written and read in three wire formats: TEXT, JSON and XML. Writing is split into
 * header, per-block and footer calls that writeMessage drives in that order; the header and footer
 * agree through the has-payload parameter that writeMessage sets first. readMessage detects the
 * format from the first line and, for JSON and XML, gathers the whole message before handing it to
 * readParametersAndPayload. Parameter values are stored URL-encoded and decoded on every read, so
 * callers pass and receive plain text. Send and receive timestamps are recorded around these
 * calls.
 */
package gaia.cu9.object.server.commands;

import gaia.cu9.object.server.structures.IOType;
import gaia.cu9.object.server.utils.BufferedInputStreamReader;
import gaia.cu9.object.server.utils.compression.CompressionMethod;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Message {

    /**
     * Values are held in their URL-encoded form, as written by addParameter; a null value is
     * stored as null. HashMap order decides the order in which the headers list parameters.
     */
    protected HashMap<String, String> parameters = new HashMap<>();

    /**
     * Stays null until a block is added, set or read; hasPayload treats null and empty alike.
     */
    protected ArrayList<MessagePayloadBlock> payload = null;

    protected MessageHandler handler = null;

    /**
     * JSON_BLOCK ends the data at a newline plus two tabs and a closing brace, exactly what
     * writeMessagePayloadBlock writes after JSON data. XML_PARAMETER's back-reference only matches
     * a line whose open and close tags agree, so the message and payload lines are skipped. The
     * CDATA wrapper in XML_BLOCK is optional because already tagged data is written bare.
     */
    private static final Pattern JSON_PARAMETER = Pattern.compile("^\\s*\"([^\"]+)\" : \"(.*)\",?$", Pattern.MULTILINE),
    	JSON_BLOCK = Pattern.compile("\"number\" : \\d+,\\s*\"length\" : \\d+,\\s*\"compression\" : \"(\\w+)\",\\s*\"data\" : (.*?)\n\t\t\\}", Pattern.DOTALL),
    	XML_PARAMETER = Pattern.compile("^\\s*<([^<>/\\s]+)>(.*)</\\1>$", Pattern.MULTILINE),
    	XML_BLOCK = Pattern.compile("<block number=\"\\d+\" length=\"\\d+\" compression=\"(\\w+)\">(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</block>", Pattern.DOTALL);

    /**
     * All times come from System.nanoTime, so they only mean something as differences between one
     * another; a zero send or receive time means that step has not happened yet.
     */
    protected long creationTime = System.nanoTime();
    protected long sndTimeStart = 0l,
                   sndTimeEnd = 0l,
                   rcvTimeStart = 0l,
                   rcvTimeEnd = 0l;

    
    public Message() {
        this(null);
    }
    
    /**
     * Parses the given text as a whole message with format detection; a null source leaves an
     * empty message, and I/O errors are printed, keeping whatever was parsed up to then.
     */
    public Message(String source) {

    	if (source != null) {
        	try {
        		// readLine needs a line end to return the last line, so one is added if it is
        		// missing.
        		if (!source.endsWith("\n")) {
        			source += "\n";
        		}
    			ByteArrayInputStream bais = new ByteArrayInputStream(source.getBytes("UTF-8"));
    			readMessage(bais);
    			bais.close();
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	
    }
    
    
    public MessageHandler getMessageHandler() {
        return this.handler;
    }

    public Message setMessageHandler(MessageHandler handler) {
        this.handler = handler;
        return this;
    }

    public boolean hasParameter(String parameter) {
    	return hasParameter(parameter, true);
    }
    
    /**
     * The case-insensitive check lowercases each key and compares it ignoring case.
     * getParameterValue looks keys up exactly, so "CMD-ID" can pass this check while the lookup of
     * "cmd-id" returns null.
     */
    public boolean hasParameter(String parameter, boolean caseInsensitive) {
    	
    	if (!caseInsensitive) {
    		return this.parameters.containsKey(parameter);
    	}
    	for (String key : this.parameters.keySet()) {
    		if (key.toLowerCase(Locale.ENGLISH).equalsIgnoreCase(parameter)) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    public Message addParameter(String parameter, Object value) {

        if (value != null) {
            return addParameter(parameter, value.toString());
        } else {
            return addParameter(parameter, (String) null);
        }

    }

    /**
     * The value is URL-encoded as UTF-8 before it is stored, so "a b&c" is kept as "a+b%26c", and
     * a later put under the same key replaces the earlier value.
     */
    public Message addParameter(String parameter, String value) {

    	if (value != null) {
    		
    		try {
				value = URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// fall back to stripping everything that is not URL-safe
				value = value.replaceAll("[^0-9a-zA-Z\\.\\-\\~\\_\\ ]*", "");
				value = value.replaceAll(" ", "%20");
			}
    	}
        this.parameters.put(parameter, value);

        return this;
    
    }

    public String getParameterValue(String parameter, String defaultValue) {

        String value = getParameterValue(parameter);

        if (value != null) {
            return value;
        } else {
            return defaultValue;
        }

    }

    /**
     * Returns null for a missing key or a null value; otherwise it undoes the encoding that
     * addParameter applied.
     */
    public String getParameterValue(String parameter) {
    	
    	String value = this.parameters.get(parameter);
    	if (value != null) {
    		
    		try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
    	
    	}
    	
    	return value;
    	
    }

    /**
     * Converts the decoded value to the requested wrapper type; array types, null and unlisted
     * types get the plain string. A missing or unparsable value maps to a sentinel instead of
     * null: false, NaN, the type's MIN_VALUE, or the character '\0'.
     */
    public Object getParameterValue(String parameter, Class<?> returnType) {
    	
    	String value = getParameterValue(parameter);
    	if (returnType != null && !returnType.isArray()) {

    		if (returnType.equals(String.class)) {
    			return value;
    		} else if (returnType.equals(Boolean.class)) {
    			
    			if (value == null) {
    				return Boolean.FALSE;
    			}
    			
    			String lowerCase = value.toLowerCase(Locale.ENGLISH);
    			// Only "1", "on", "yes" or anything starting with "t" count as true, in any case,
    			// so "True" and "t" are true while "no", "0" and "" are false.
    			return (lowerCase.equals("1") || lowerCase.startsWith("t") || lowerCase.equals("on") || lowerCase.equals("yes"));
    		
    		} else if (returnType.equals(Double.class)) {
    			
    			if (value == null) {
    				return Double.NaN;
    			}
    			
    			try {
    				return Double.parseDouble(value);
    			} catch (NumberFormatException e) {
    				return Double.NaN;
    			}
    			
    		} else if (returnType.equals(Float.class)) {
    			
    			if (value == null) {
    				return Float.NaN;
    			}

    			try {
    				return Float.parseFloat(value);
    			} catch (NumberFormatException e) {
    				return Float.NaN;
    			}
    			
    		} else if (returnType.equals(Long.class)) {
    			
    			if (value == null) {
    				return Long.MIN_VALUE;
    			}
    			
    			try {
    				value = value.toLowerCase(Locale.ENGLISH);
    				// A leading "x" or "0x" switches to hexadecimal and drops everything up to the
    				// x: "0x1F" is lowercased to "0x1f", parsed as "1f" in radix 16 and gives 31.
    				// Values out of range, such as "300" for Byte, fall into the catch.
    				int radix = (value.startsWith("x") || value.startsWith("0x")) ? 16 : 10;
    				return Long.parseLong(radix == 16 ? value.substring(value.indexOf('x') + 1) : value, radix);
    			} catch (NumberFormatException e) {
    				return Long.MIN_VALUE;
    			}
    			
    		} else if (returnType.equals(Integer.class)) {
    			
    			if (value == null) {
    				return Integer.MIN_VALUE;
    			}
    			
    			try {
    				value = value.toLowerCase(Locale.ENGLISH);
    				int radix = (value.startsWith("x") || value.startsWith("0x")) ? 16 : 10;
    				return Integer.parseInt(radix == 16 ? value.substring(value.indexOf('x') + 1) : value, radix);
    			} catch (NumberFormatException e) {
    				return Integer.MIN_VALUE;
    			}
    			
    		} else if (returnType.equals(Short.class)) {
    			
    			if (value == null) {
    				return Short.MIN_VALUE;
    			}
    			
    			try {
    				value = value.toLowerCase(Locale.ENGLISH);
    				int radix = (value.startsWith("x") || value.startsWith("0x")) ? 16 : 10;
    				return Short.parseShort(radix == 16 ? value.substring(value.indexOf('x') + 1) : value, radix);
    			} catch (NumberFormatException e) {
    				return Short.MIN_VALUE;
    			}
    			
    		} else if (returnType.equals(Byte.class)) {
    			
    			if (value == null) {
    				return Byte.MIN_VALUE;
    			}
    			
    			try {
    				value = value.toLowerCase(Locale.ENGLISH);
    				int radix = (value.startsWith("x") || value.startsWith("0x")) ? 16 : 10;
    				return Byte.parseByte(radix == 16 ? value.substring(value.indexOf('x') + 1) : value, radix);
    			} catch (NumberFormatException e) {
    				return Byte.MIN_VALUE;
    			}
    			
    		} else if (returnType.equals(Character.class)) {
    			
    			if (value == null || value.isEmpty()) {
    				return '\0';
    			}
    		
    			return value.charAt(0);
    		}
    	
    	}
    	
    	return value;
    }

    /**
     * The default only applies when the typed lookup yields null, which happens only with String
     * or unlisted types; Boolean, the numeric types and Character get their sentinels instead.
     */
    public Object getParameterValue(String parameter, Class<?> returnType, Object defaultValue) {

    	Object value = getParameterValue(parameter, returnType);
    	if (value != null) {
    		return value;
    	} else {
    		return defaultValue;
    	}
    	
    }
    
    /**
     * Returns the live map, so changes show in the message and values come back URL-encoded.
     */
    public Map<String, String> getParameters() {
        return this.parameters;
    }

    public boolean hasPayload() {
        return (this.payload != null && !this.payload.isEmpty());
    }

    public Collection<MessagePayloadBlock> getPayload() {
        return this.payload;
    }

    /**
     * Replaces the contents but keeps this message's own list, copying the given blocks into it.
     */
    public Message setPayload(Collection<MessagePayloadBlock> payload) {

        if (this.payload == null) {
            this.payload = new ArrayList<>();
        }
        this.payload.clear();
        this.payload.addAll(payload);

        return this;

    }

    public Message addPayloadBlock(MessagePayloadBlock block) {

        if (this.payload == null) {
            this.payload = new ArrayList<>();
        }

        this.payload.add(block);

        return this;
    }

    public Message clearPayload() {

        if (this.payload != null) {
        	this.payload.clear();
        }

        return this;

    }

    public Message readMessage(InputStream is) throws IOException {
        return readMessage(IOType.UNDEFINED, is);
    }
    
    
    private int numberOfMatches(String needle, String haystack) {
    	return numberOfMatches(needle, haystack, false);
    }
    /**
     * Counts matches that may overlap, because the search restarts one character after each hit:
     * "aa" in "aaa" counts 2. A null argument or a haystack shorter than the needle counts 0.
     */
    private int numberOfMatches(String needle, String haystack, boolean caseInsensitive) {
    	
    	if (needle == null || haystack == null || haystack.length() < needle.length()) {
    		return 0;
    	}
    	
    	int count = 0;
    	if (caseInsensitive) {
    		haystack = haystack.toLowerCase(Locale.ENGLISH);
    		needle = needle.toLowerCase(Locale.ENGLISH);
    	}
    	
    	int pos = haystack.indexOf(needle);
    	while (pos > -1) {
    		++count;
    		pos = haystack.indexOf(needle, pos + 1);
    	}
    	
    	return count;
    }
    
    /**
     * Replaces this message's parameters and payload with the next message read from the stream.
     * It throws EOFException when the stream ends before or inside a message. An UNDEFINED format
     * is resolved from the first line.
     */
    public Message readMessage(IOType ifmt, InputStream is) throws IOException {

    	BufferedInputStreamReader reader = null;
    	// An existing BufferedInputStreamReader is used as is rather than wrapped again, so
    	// successive calls on one stream share its buffer.
    	if (is instanceof BufferedInputStreamReader) {
    		reader = (BufferedInputStreamReader) is;
    	} else {
    		reader = new BufferedInputStreamReader(is, "UTF-8");
    	}
        
    	// Clearing first makes a reused Message hold only what this read delivers.
    	this.parameters.clear();
    	if (this.payload != null) {
    	    this.payload.clear();
    	}

        String line = reader.readLine();
        if (line == null) {
        	throw new EOFException("The stream ended before a message");
        }
    	// Taken after the first line arrives, so the time spent waiting for a message is not
    	// counted as receive time.
    	this.rcvTimeStart = System.nanoTime();

        boolean complete = false,
        	header = true;

        // The trimmed first line decides the format: "{" means JSON, "<?xml" means XML, and
        // anything else is TEXT.
        if (ifmt == IOType.UNDEFINED) {

        	if (line.trim().startsWith("{")) {
        		ifmt = IOType.JSON;
        	} else if (line.trim().startsWith("<?xml")) {
        		ifmt = IOType.XML;
        	} else {
        		ifmt = IOType.TEXT;
        	}
        }
        
        switch (ifmt) {
        
        	case TEXT:

        		if (header) {

        			// For "status?a=1&b=2", paramIdx is 6, so a and b are added and cmd-id becomes
        			// "status". For "a=1" there is no '?', so the whole line is parsed as
        			// parameters and also becomes the cmd-id. For "?a=1", paramIdx is 0, so the
        			// cmd-id is the whole line as well.
        			int paramIdx = line.indexOf('?');
        			if (paramIdx >= 0 || line.indexOf('=') > 0) {

        				String parameters = line.substring(paramIdx + 1);		
        				String[] parameterPairs = parameters.split("&");
        				
        				String key, value;
        				String[] kv;
        				for (String pair : parameterPairs) {
        					
        					kv = pair.split("=");
        					key = kv[0];
        					// The value is decoded here and encoded again by addParameter; a pair
        					// without '=' is stored with a null value.
        					value = (kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : null);
        					
        					addParameter(key, value);
        				}
        			}

        			// An explicit cmd-id parameter on the line takes precedence over the command
        			// name before '?'.
        			if (!hasParameter("cmd-id")) {
        				addParameter("cmd-id", line.substring(0, paramIdx > 0 ? paramIdx : line.length()));
        			}

        			header = false;
        		}

        		// Only a value that Boolean.parseBoolean accepts ("true" in any case) announces
        		// blocks; otherwise the message ends with this line.
        		if (hasParameter("has-payload") && (Boolean.parseBoolean(getParameterValue("has-payload")))) {

        			// Without block-count, expectedBlocks is -2, so no block number equals
        			// expectedBlocks - 1 and the loop ends only by the EOFException. The list's
        			// starting capacity is capped at 10.
        			int expectedBlocks = hasParameter("block-count") ? Integer.parseInt(getParameterValue("block-count")) : -2;

        			if (this.payload == null) {
        				this.payload = new ArrayList<MessagePayloadBlock>(expectedBlocks > 0 ? Math.min(expectedBlocks, 10) : 10);
        			}

        			int blockIndex = 0;
        			while (!complete) {

        				line = reader.readLine();
        				if (line == null) {
        					throw new EOFException("The stream ended inside a message");
        				}

        				int pos = line.indexOf('?');
        				int blockNumber = -1;
        				int blockLength = 0;
        				CompressionMethod blockCompression = CompressionMethod.NONE;

        				MessagePayloadBlock block = new MessagePayloadBlock();
        				
        				// A block header looks like "BLOCK?number=0&length=5&compression=NONE".
        				// Something must stand before the '?', keys match ignoring case, and
        				// unknown keys are reported on stderr.
        				if (pos > 0) {

        					String parameters = line.substring(pos + 1);

        					String[] parameterPairs = parameters.split("&");
        					for (String pair : parameterPairs) {
        						String[] kv = pair.split("=");

        						if (kv[0].equalsIgnoreCase("number")) {
        							blockNumber = Integer.parseInt(kv[1]);
        						} else if (kv[0].equalsIgnoreCase("length")) {
        							blockLength = Integer.parseInt(kv[1]);
        						} else if (kv[0].equalsIgnoreCase("compression")) {
        							blockCompression = CompressionMethod.fromString(kv[1]);
        						} else {
        							System.err.println("Unknown Payload header/value: " + kv[0] + "=" + kv[1]);
        						}
        					}
        				}
        				// Reads exactly blockLength raw bytes in chunks of at most the reader's
        				// buffer size, stopping early only at the end of the stream; each read is
        				// capped by the bytes still missing, so the following data stays unread.
        				if (blockLength > 0) {
        				    ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(blockLength, BufferedInputStreamReader.DEFAULT_BUFFER_SIZE));
        				    byte[] chunk = new byte[Math.min(blockLength, BufferedInputStreamReader.DEFAULT_BUFFER_SIZE)];

        				    int n = 0,
        				        p = 0;
        				    
        				    while (p < blockLength && (n = reader.read(chunk, 0, Math.min(chunk.length, blockLength-p))) != -1) {
        				    	received.write(chunk, 0, n);
        				    	p += n;
        				    }
        				    byte[] dataBlock = received.toByteArray();
        				    
        					// On a short read the block is still added, but without data, and the
        					// trailing newline is not consumed.
        					if (p != blockLength) {
        					    System.err.println("Unexpected number of bytes received, expected " + blockLength + " but received " + p);
        					} else {
        					    block.setPayload(dataBlock, blockCompression);
        						block.decompressPayload(true);

        						// read the final newline which should be irrelevant
        						if (reader.read() != '\n') {
        							System.err.println("Was expecting a newline after a data block...");
        						}
        					}
        				    this.addPayloadBlock(block);
        				    
        				} else {
        					// A block of length 0 (or with no length) only has its newline
        					// consumed and is not added to the payload.
        					if (reader.read() != '\n') {
        						System.err.println("Was expecting a newline after a data block...");
        					}
        				}

        				// A header without a number counts by position from 0.
        				if (blockNumber == -1) {
        					blockNumber = blockIndex;
        				}

        				// After the block numbered block-count - 1, the writer's footer sends byte
        				// 23 (ETB); reading it ends the message. Any other byte is reported, and
        				// the loop goes on to read another block line.
        				if (blockNumber == expectedBlocks - 1) {

        					if (reader.read() != 23) {
        						System.err.println("Was expecting an ETB character after the last data block...");
        					} else {
        						complete = true;
        						break;
        					}
        				}
        				++blockIndex;

        			}

        		} else {
        			complete = true;
        		}


        	break;
        	case JSON :

        		StringBuilder buf = new StringBuilder(512);
        	
        		buf.append(line).append('\n');

        		int nestingDepth = 0;
        		// Counts every brace on each line, including any inside values or data, until
        		// openings and closings balance; the first line "{" gives depth 1, and the final
        		// "}" brings it back to 0.
        		if (line.indexOf("{") >= 0) {
        			nestingDepth += numberOfMatches("{", line);
        		}
        		if (line.indexOf("}") >= 0) {
        			nestingDepth -= numberOfMatches("}", line);
        			if (nestingDepth == 0) {
        				complete = true;
        			}
        		}

        		while (!complete) {

        			line = reader.readLine();
        			if (line == null) {
        				throw new EOFException("The stream ended inside a message");
        			}
        			buf.append(line).append('\n');

        			nestingDepth += numberOfMatches("{", line);
        			nestingDepth -= numberOfMatches("}", line);

        			if (nestingDepth == 0) {
        				complete = true;
        			}
        		}
        		// Parameters are taken from the text before the payload array and blocks from the
        		// text after it.
        		readParametersAndPayload(buf.toString(), "\"payload\" : [", JSON_PARAMETER, JSON_BLOCK);

        	break;
        	case XML :

        		buf = new StringBuilder(512);
        	
        		buf.append(line).append('\n');

        		nestingDepth = 0;
        		// The "<?xml" line holds no message tag, so depth stays 0 without completing; the
        		// "<message>" line raises it to 1, and "</message>" ends the message.
        		if (line.indexOf("<message>") >= 0) {
        			nestingDepth += numberOfMatches("<message>", line);
        		}
        		if (line.indexOf("</message>") >= 0) {
        			nestingDepth -= numberOfMatches("</message>", line);
        			if (nestingDepth == 0) {
        				complete = true;
        			}
        		}

        		while (!complete) {

        			line = reader.readLine();
        			if (line == null) {
        				throw new EOFException("The stream ended inside a message");
        			}
        			buf.append(line).append('\n');

        			nestingDepth += numberOfMatches("<message>", line);
        			nestingDepth -= numberOfMatches("</message>", line);

        			if (nestingDepth == 0) {
        				complete = true;
        			}
        		}
        		readParametersAndPayload(buf.toString(), "<payload>", XML_PARAMETER, XML_BLOCK);
            }
        
        this.rcvTimeEnd = System.nanoTime();
        return this;
    }


    /**
     * Fills the parameters and the payload blocks of a message gathered in JSON or XML, as written by
     * {@link #writeMessage(IOType, BufferedWriter, OutputStream, boolean)}: the parameters stand before
     * <tt>payloadStart</tt>, the blocks after it (group 1 their compression, group 2 their data).
     */
    private void readParametersAndPayload(String message, String payloadStart, Pattern parameterPattern, Pattern blockPattern) throws IOException {

    	int payloadIdx = message.indexOf(payloadStart);
    	Matcher matcher = parameterPattern.matcher(payloadIdx >= 0 ? message.substring(0, payloadIdx) : message);
    	// Group 1 is the key and group 2 the escaped, URL-encoded value. "&amp;" is unescaped last
    	// so that "&amp;lt;" becomes "&lt;" and not "<". The decoded value is encoded again by
    	// addParameter.
    	while (matcher.find()) {
    		// the entities that the XML writer escapes
    		String value = matcher.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    		addParameter(matcher.group(1), URLDecoder.decode(value, "UTF-8"));
    	}

    	// With no payload marker the matcher gets an empty string, so no blocks are added.
    	matcher = blockPattern.matcher(payloadIdx >= 0 ? message.substring(payloadIdx) : "");
    	while (matcher.find()) {
    		MessagePayloadBlock block = new MessagePayloadBlock();
    		// The block data is the matched text turned back into UTF-8 bytes, with the
    		// compression named by group 1.
    		block.setPayload(matcher.group(2).getBytes("UTF-8"), CompressionMethod.fromString(matcher.group(1)));
    		block.decompressPayload(true);
    		addPayloadBlock(block);
    	}
    }

    /**
     * Writes with the format named by the ofmt parameter, including all block data.
     */
    public void writeMessage(BufferedWriter writer, OutputStream os) throws IOException {

    	IOType ofmt = IOType.fromFormatName(getParameterValue("ofmt"));
    	writeMessage(ofmt, writer, os, true);
    	
    }
    /**
     * Writes header, blocks and footer in that order; header text goes through writer while block
     * bytes go straight to os, so both must end up in the same stream. With writeData false the
     * header and footer still announce the blocks.
     */
    public void writeMessage(IOType ofmt, BufferedWriter writer, OutputStream os, boolean writeData) throws IOException {

        // has-payload and block-count are set or removed before the header is written, because the
        // header, the footer and the reader all take their cues from them.
        boolean hasPayload = hasPayload();
        if (hasPayload) {
            addParameter("has-payload", "true");
            addParameter("block-count", Integer.toString(this.payload.size()));

        } else {
        	this.parameters.remove("has-payload");
        	this.parameters.remove("block-count");
        }

        writeMessageHeader(ofmt, writer, os);

        if (writeData && hasPayload) {
        	long i = 0l,
        		 blockCount = this.payload.size();
        	for (MessagePayloadBlock block : this.payload) {
        	    // The flag tells the block whether a comma must follow it in JSON; for 3 blocks,
        	    // numbers 0 and 1 get true and 2 gets false.
        	    writeMessagePayloadBlock(ofmt, writer, os, block, i, i < blockCount-1);
        	    ++i;
        	}
        }

        writeMessageFooter(ofmt, writer, os);

    }



    public void writeMessageHeader(IOType ofmt, BufferedWriter writer, OutputStream os) throws IOException {
    	
    	int i = 0;
        // Reads back the value that writeMessage stored; a missing parameter gives false.
        boolean hasPayload = (Boolean) getParameterValue("has-payload", Boolean.class, Boolean.FALSE);

        this.sndTimeStart = System.nanoTime();

        int parCount = this.parameters.size();

        switch (ofmt) {
        
        	case JSON :

        	    i = 0;
        		StringBuilder buf = new StringBuilder("{\n");
        		for (String key : this.parameters.keySet()) {
        			
        			String rawValue = this.parameters.get(key),
        				   value;
        			
        			if (rawValue != null) {
        					value = rawValue.replaceAll("\"", "'");
        			} else {
        				value = rawValue;
        			}
        			
        			// Writes each stored value, still URL-encoded, with double quotes turned into
        			// single quotes. Each line gets a comma unless it is the last parameter and no
        			// payload array follows.
        			buf.append("\t\"").append(key).append("\" : \"").append(value).append("\"");
        			
        			if (i < parCount-1 || hasPayload) {
        				buf.append(",");
        			}
        			
        			buf.append("\n");
        			
        			++i;
        		}
        		writer.write(buf.toString());
        		writer.flush();

        		if (hasPayload) {
        			writer.write("\t\"payload\" : [\n");
        			writer.flush();
        		}

        	break;

        	case XML :

        		buf = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        		buf.append("<message>\n");

        		for (String key : this.parameters.keySet()) {
        			
        			String rawValue = this.parameters.get(key),
        				   value;
        			
        			if (rawValue != null) {
        			    // '&' is escaped first so that the ampersands added by the later
        			    // replacements are not escaped twice; readParametersAndPayload undoes
        			    // these five entities.
        			    value = rawValue.replaceAll("&", "&amp;");
        			    value = value.replaceAll("\"", "&quot;");
        			    value = value.replaceAll("'", "&apos;");
        			    value = value.replaceAll("<", "&lt;");
        			    value = value.replaceAll(">", "&gt;");
        			} else {
        				value = rawValue;
        			}
        			
        			buf.append("\t<").append(key).append(">").append(value).append("</").append(key).append(">\n");
        		}
        		writer.write(buf.toString());
        		writer.flush();

        		if (hasPayload) {
        			writer.write("\t<payload>\n");
        		}


        	break;

        	case TEXT :
        	default :

        		i = 0;
                buf = new StringBuilder();
                for (String key : this.parameters.keySet()) {
                	String rawValue = this.parameters.get(key),
                		   value;
                	if (rawValue != null) {
                		// '=' and '&' in a value are replaced by '_' so that they cannot split the
                		// line's pairs, and a null value becomes empty.
                		value = rawValue.replace("=", "_");
                		value = value.replace("&", "_");
                	} else {
                		value = "";
                	}
                	
                	buf.append(key).append("=").append(value);

                	if (i < parCount-1) {
                		buf.append("&");
                	}

                	++i;
                }

                writer.write(buf.toString());
                writer.write('\n');
                writer.flush();
        }

    }

    /**
     * Compresses the block in place with the method named by this message's compression parameter,
     * or NONE, then writes its header through writer and its bytes through os. A null block writes
     * nothing.
     */
    public void writeMessagePayloadBlock(IOType ofmt, BufferedWriter writer, OutputStream os, MessagePayloadBlock block, long blockNumber, boolean hasMoreBlocks) throws IOException {

    	if (block == null) {
    		return;
    	}
    	
    	CompressionMethod method = CompressionMethod.NONE;
    	if (hasParameter("compression")) {
    		method = CompressionMethod.fromString(getParameterValue("compression"));
    	}
    	block.compressPayload(method);

        switch (ofmt) {
        	case JSON :

        		writer.write("\t\t{\n");
        		writer.write("\t\t\t\"number\" : " + blockNumber + ",\n");
        		writer.write("\t\t\t\"length\" : " + block.length() + ",\n");
        		writer.write("\t\t\t\"compression\" : \"" + block.getCompressionMethod().name() + "\",\n");
        		writer.write("\t\t\t\"data\" : ");
        		// writer is flushed before the raw bytes go to os, so the block's header lands
        		// before its data in the shared stream.
        		writer.flush();

        		os.write(block.getPayloadAsByteArray());

        		os.write("\n\t\t}".getBytes("UTF-8"));
        		if (hasMoreBlocks) {
        			os.write(',');
        		}
        		os.write('\n');
        		os.flush();

        	break;

        	case XML :

        		writer.write("\t\t<block number=\"" + blockNumber + "\" length=\"" + block.length() + "\" compression=\"" + block.getCompressionMethod().name() + "\">");

        		byte[] outputArray = block.getPayloadAsByteArray();
        		// Data is wrapped in CDATA unless it starts with '<' and ends with '>': "<a/>" is
        		// written bare, while "abc" and empty data are wrapped.
        		boolean cdataEnclose = (outputArray.length == 0 || outputArray[0] != '<' || outputArray[outputArray.length-1] != '>');

        		if (cdataEnclose) {
        			writer.write("<![CDATA[");
        		}

        		writer.flush();
        		os.write(outputArray);

        		if (cdataEnclose) {
        			// These closing parts go through writer and are only sent at its next flush,
        			// such as the footer's.
        			writer.write("]]>");
        		}
        		writer.write("</block>\n");
        		os.flush();

        	break;

        	case TEXT :
        	default :

        		// This is the header line that the TEXT reader parses; the newline after the data
        		// is the one it consumes after each block.
        		writer.write("BLOCK?number=" + blockNumber + "&length=" + block.length() + "&compression=" + block.getCompressionMethod().name() + "\n");

        		writer.flush();

        		os.write(block.getPayloadAsByteArray());
        		os.write('\n');
        		os.flush();
        }

    }


    /**
     * Closes what writeMessageHeader opened: for JSON and XML it ends the payload array or element
     * if has-payload is true, then the message itself. sndTimeEnd is set last.
     */
    public void writeMessageFooter(IOType ofmt, BufferedWriter writer, OutputStream os) throws IOException {

        boolean hasPayload = (Boolean) getParameterValue("has-payload", Boolean.class, Boolean.FALSE);

        switch (ofmt) {

        	case JSON :

        		if (hasPayload) {

        			writer.write("\t]\n");
        			writer.flush();
        		}

        		writer.write("}\n");
        		writer.flush();

        	break;

        	case XML :

        		if (hasPayload) {
        			writer.write("\t</payload>\n");
        			writer.flush();
        		}

        		writer.write("</message>\n");
        		writer.flush();

        	break;

        	case TEXT :
        	default:

        		// Byte 23 (ETB) marks the end of the blocks; the reader expects it after the block
        		// numbered block-count - 1.
        		if (hasPayload) {

        			// write end-of-blocks
        			os.write(23);
        			os.flush();
        		}

        }

        this.sndTimeEnd = System.nanoTime();
    }

    
    @Override
    public String toString() {
        
    	// Renders only the TEXT header line into memory; the header's final flush makes its bytes
    	// reach os. As a side effect sndTimeStart is updated.
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
    	BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
    	
    	try {
			writeMessageHeader(IOType.TEXT, writer, os);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	try {
			return os.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}

    }

    

    /**
     * Creation is taken when the object is built, the send times by the header and footer writers,
     * and the receive times by readMessage.
     */
    public long getCreationTime() {
    	return this.creationTime;
    }
    
    public long getSendTimeStart() {
    	return this.sndTimeStart;
    }
    
    public long getSendTimeEnd() {
    	return this.sndTimeEnd;
    }
    
    public long getReceiveTimeStart() {
    	return this.rcvTimeStart;
    }
    
    public long getReceiveTimeEnd() {
    	return this.rcvTimeEnd;
    }

}
