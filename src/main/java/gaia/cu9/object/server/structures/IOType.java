package gaia.cu9.object.server.structures;

import java.util.Locale;

/**
 * Defines the available input/output methods/formats.
 */
public enum IOType
{
	/**
	 * All formats
	 */
	ALL						("ALL",						"All modes"),
	
	/**
	 * Undefined/not implemented/not supported format.
	 */
	UNDEFINED				("Undefined",				"Not supported/implemented"),
	
	/**
	 * A plain text input/output.
	 */
	TEXT					("Text",					"I/O is achieved using text"),
	
	/**
	 * A JSON formatted (JavaScript Object Notation) input/output.
	 */
	JSON					("JSON",					"I/O is achieved using Javascript Object Notation"),
	
	/**
	 * A XML formatted (eXtended Markup Language) input/output.
	 */
	XML						("XML",						"I/O is achieved using eXtended Markup Language");
	
	protected String name;
	protected String description;
	
	IOType(String name, String description)
	{
		this.name = name;
		this.description = description;
	}
	
	public String getName()			{return name;}
	public String getDescription()	{return description;}
	
	@Override
	public String toString()		{return name;}
	
	/**
	 * Determines the {@link IOType} associated to the specified format.
	 * If no corresponding {@link IOType} is found, it will default to the
	 * {@link IOType#UNDEFINED} enumeration.
	 * 
	 * @param formatName Name of the {@link IOType}. Case and/or letter size of the input is irrelevant;
	 * moreover <tt>formatName</tt> can match either the enumeration name or the formal name.
	 * 
	 * @return An adequate {@link IOType}.
	 */
	public static IOType fromFormatName(String formatName)
	{
		if(formatName == null)	return UNDEFINED;
		
		String fname = formatName.toLowerCase(Locale.ENGLISH);
		
		for(IOType type : IOType.values())
		{
			String enumName = type.name().toLowerCase(Locale.ENGLISH);
			String typeName = type.getName().toLowerCase(Locale.ENGLISH);
			
			if(enumName.equals(fname) || typeName.equals(fname)) return type;
		}
		
		return UNDEFINED;
	}
}
