/*
 * Loads a text resource into a table of named sections. readResource reads the raw bytes, readText
 * decodes them as UTF-8 and drops everything before the first '[', and load splits the text at
 * lines of the form [key] and stores each section's non-blank lines as a String array. getLines
 * looks a section up and never returns null: it gives a one-line placeholder for a missing key or
 * a null key. reset empties the table, so load must run again before lookups find anything.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class ResourceIndex
{
	/**
	 * Maps a section name (String) to its lines (String[]); a repeated header replaces the earlier
	 * section.
	 */
	public Hashtable entries;
	
	public final void reset()
	{
		this.entries = null;
		System.gc();
		this.entries = new Hashtable();
		new StringBuffer();
	}

	public ResourceIndex()
	{
		this.entries = new Hashtable();
		new StringBuffer();
	}
	
	public ResourceIndex( String resourcePath ) throws IOException
	{
		this.entries = new Hashtable();
		new StringBuffer();
		this.load( resourcePath );
	}
	
	public final void load( String resourcePath ) throws IOException
	{
		int index = 0;
		int previousIndex = 0;
		String key = null;
		String line = null;
		Vector sectionLines = null;
		
		String fileText = this.readText( resourcePath );
		
		sectionLines = new Vector();
		while ( true )
		{
			// previousIndex marks where the current line starts, and index marks its newline, or
			// is -1 on the last line.
			index = fileText.indexOf( "\n", index );
			
			// A CR before the newline, of a CR LF line end, is dropped too.
			int endIndex = ( index == -1 ? fileText.length() : ( index > previousIndex && fileText.charAt( index - 1 ) == '\r' ? index - 1 : index ) );
			line = fileText.substring( previousIndex, endIndex );

			// last line
			if ( index == -1 && key != null && line != null && line.trim().length() > 0 )
			{
				sectionLines.addElement( line );
			}

			if ( ( line.startsWith( "[" ) && line.endsWith( "]" ) ) || index == -1 )
			{
				// A header with no non-blank lines after it stores nothing, so getLines reports
				// that section as missing.
				if ( key != null && sectionLines.size() > 0 )
				{
					String[] lines = new String[ sectionLines.size() ];
					sectionLines.copyInto( lines );
					this.entries.put( key, lines );
					sectionLines = new Vector();
				}

				if ( index == -1 )
				{
					break;
				}
				
				// "[items]" gives the key "items"; lines before the first header are dropped while
				// key is still null.
				key = line.substring( 1, line.length() - 1 );

			}
			else if ( key != null )
			{
				if ( line != null && line.trim().length() > 0 )
				{
					sectionLines.addElement( line );
				}
			}
			// Steps past the newline, so the next search and the next line both start after it.
			index++;
			previousIndex = index;
		}
	}

	public final String readText( String resourcePath ) throws IOException
	{
		byte[] rawData = this.readResource( resourcePath );
		
		if ( rawData == null )
		{
			throw new IOException( "resource not found: " + resourcePath );
		}
			
		// Each char uses at least one byte, so rawData.length chars are always enough.
		char[] chars = new char [ rawData.length ];
		int charIndex = 0;
		int dataIndex = 0;
		int dataLen = rawData.length;
	 
		while( dataIndex < dataLen )
		{	
			// decode UTF-8 by the high nibble of the lead byte
			switch( ( rawData[ dataIndex ] & 0xFF ) >> 4 )
			{
				case 0x00: case 0x01: case 0x02: case 0x03: 
				case 0x04: case 0x05: case 0x06: case 0x07:
					// 0xxxxxxx
					++dataIndex;
					chars[ charIndex++ ] = (char)( rawData[ dataIndex - 1 ] & 0xFF );
					break;	
					 
				case 0x0C: case 0x0D: 
					// 110x xxxx   10xx xxxx
					dataIndex += 2; 
			 
					// A sequence cut off by the end of the data, a bad continuation byte, or a
					// lead byte of 0x8 to 0xB or 0xF makes the method decode all the bytes with
					// the platform default encoding instead, without the '[' trimming below.
					if( dataIndex > dataLen )
					{
						return( new String( rawData, 0, dataLen ) );
					}
			 
					byte trailByte = rawData[ dataIndex - 1 ];
			 
					if( ( trailByte & 0xc0 ) != 0x80 )
					{
						return( new String( rawData, 0, dataLen ) );
					}
			 
					// For bytes C3 A9 this gives (0x03 << 6) | 0x29 = 0xE9.
					chars[ charIndex++ ] = ( char )( ( ( rawData[ dataIndex - 2 ] & 0x1f ) << 6 ) | ( trailByte & 0x3f ) );
				 	
					break;
					 
				case 0x0E:
					// 1110 xxxx  10xx xxxx  10xx xxxx
					dataIndex += 3; 
			 
					if( dataIndex > dataLen )
					{
						return( new String( rawData, 0, dataLen ) );
					}
			 
					byte secondByte = rawData[ dataIndex - 2 ];
					byte thirdByte = rawData[ dataIndex - 1 ];
			 
					if( ( secondByte & 0xc0 ) != 0x80 || ( thirdByte & 0xc0 ) != 0x80 )
					{
						return( new String( rawData, 0, dataLen ) );
					}
			 
					chars[ charIndex++ ] = ( char )( ( ( rawData[ dataIndex - 3 ] & 0x0f ) << 12 ) |( (secondByte & 0x3f ) <<  6 ) |( (thirdByte & 0x3f ) <<  0 ) );
					break;

				default:
					return( new String( rawData, 0, dataLen ) );											
			}
		}
		
		// skip everything before the first section header
		int offset = 0;
		for ( ; offset < charIndex; offset++ )
		{
			if ( chars[ offset ] == '[' )
			{
				break;
			}
		}
		
		// If no '[' is found, offset equals charIndex and the result is empty, so load stores no
		// sections.
		return new String( chars, offset, charIndex - offset  );
	}


	public final byte [ ] readResource( String resourceName )
	{
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		byte [ ] data = null;
	 
		try
		{
			is = this.getClass().getResourceAsStream( resourceName );
	 
			if( is != null )
			{
				baos = new ByteArrayOutputStream();
				
				int value = is.read();
	 
				// Copies one byte at a time until read() returns -1 at the end of the stream.
				while( value >= 0 )
				{
					baos.write( value );
					value = is.read(); 
				}
			 
				data = baos.toByteArray();
			}
		}
		catch( Exception e )
		{
		}
		finally
		{
			try
			{
				if ( is != null )
				{
					is.close();
				}
			}
			catch( Exception e ){}
				
			try
			{
				if ( baos != null )
				{
					baos.close();
				}
			}
			catch( Exception e ){}
		}
	 
		// Null when the resource is missing or reading fails, because data is set only after the
		// whole stream has been copied.
		return( data );
	}

	public final String [ ] getLines( String resourceKey )
	{
		try
		{
			if ( resourceKey == null )
			{
				// The exception is caught below, so a null key gives "error: null".
				throw new NullPointerException( "key is null" );
			}
			
			if ( this.entries.get( resourceKey ) == null )
			{
					return new String [ ] { "null: " + resourceKey };
			}
			else
			{
			    return ( String [ ] )this.entries.get( resourceKey );
			}
		}
		catch ( Exception e )
		{
			return new String [ ] { "error: " + resourceKey };
		}
	}
}
