/*
 * Static helpers for reading streams, replacing and splitting strings, formatting sizes, hex and
 * URL encoding, and packing ints, shorts and longs big-endian into byte arrays. Most of them catch
 * errors and return null, -1 or a default instead of throwing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class Utils 
{
    private static final char[] HEX_DIGITS;

    static
    {
        new Random(System.currentTimeMillis());
        HEX_DIGITS = new char[] {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };
    }

    private Utils()
    {
    	
    }
    
    /**
     * Reads until the array is full or the stream ends and returns the byte count, which is below
     * data.length on an early end. An IOException is logged and gives -1.
     */
    public static int readFully(InputStream in, byte[] data)
    {
        int offset = 0;
        try
        {
            while (offset < data.length)
            {
                int read = in.read(data, offset, data.length - offset);
                if (read == -1) break;
                offset += read;
            }
        }
        catch (IOException ioe)
        {
            LogBuffer.add(ioe.toString());
            offset = -1;
        }
        return offset;
    }
    

    /**
     * Scans left to right and never rescans inserted text: replaceAll("a-b-", "-", "+") gives
     * "a+b+". Null text returns null; find must not be null.
     */
    public static String replaceAll(String text, String find, String replace)
    {
        if (text == null)
        {
            return null;
        }
 
        int i = 0;
        int j = text.length();
        int k = find.length();
        StringBuffer stringbuffer = new StringBuffer();
 
        while (true)
        {
            int l;
 
            if ((l = text.indexOf(find, i)) >= 0)
            {
                stringbuffer.append(text.substring(i, l));
                stringbuffer.append(replace);
                i = l + k;
 
                // When a match ends the text, the loop stops and appends the empty tail.
                if (i < j)
                {
                    continue;
                }
            }
 
            stringbuffer.append(text.substring(i));
            break;
        }
 
        return stringbuffer.toString();
    }
    
    /**
     * Whole kilobytes, truncated: 1536 gives "1KB" and 1023 gives "1023B". Negative values always
     * take the bytes branch.
     */
    public static String formatSize(int bytes)
    {
        int kb = bytes / 1024;
        if (kb >= 1)
        {
            return new StringBuffer().append(Integer.toString(kb)).append("KB").toString();
        }
        else 
        {
            return new StringBuffer().append(Integer.toString(bytes)).append("B").toString();
        }
    }
    
    public static String toHex(byte[] data)
    {
        if (data == null) return null;

        try
        {
            StringBuffer buffer = new StringBuffer(data.length * 2);
            for (int i = 0; i < data.length; i++)
            {
                // Masking turns the signed byte into 0 to 255: -85 becomes 171, which is 10 and
                // 11, giving "AB".
                int byte_ = 0xff & data[i];
                int i0 = byte_ / 16;
                int i1 = byte_ % 16;
                buffer.append(HEX_DIGITS[i0]);
                buffer.append(HEX_DIGITS[i1]);
            }
            return buffer.toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Percent-encodes each byte of the UTF-8 form but letters, digits and "-_.~", for a URL's
     * query: "a&b c" gives "a%26b%20c". Null returns null.
     */
    public static String urlEncode(String text)
    {
        if (text == null) return null;

        try
        {
            byte[] data = text.getBytes("UTF-8");
            StringBuffer buffer = new StringBuffer(data.length * 3);
            for (int i = 0; i < data.length; i++)
            {
                // Masking keeps UTF-8 bytes in 0 to 255, so each byte of a multi-byte character
                // (128 and up) fails the tests and is encoded.
                int c = 0xff & data[i];
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0)
                    buffer.append((char) c);
                else
                    buffer.append('%').append(toHex(new byte[] { data[i] }));
            }
            return buffer.toString();
        }
        catch (Exception e)
        {
            // If encoding fails, the text is returned unencoded.
            return text;
        }
    }

    /**
     * Big-endian, most significant byte first: 0x01020304 gives {1, 2, 3, 4}. readInt reverses it.
     */
    public static byte[] intToBytes(int value)
    {
        byte[] data = new byte[4];
        data[0] = (byte) (value >> 24);
        data[1] = (byte) (value >> 16);
        data[2] = (byte) (value >> 8);
        data[3] = (byte) (value);
        return data;
    }
    
    public static void writeInt(byte[] target, int offset, int value)
    {
    	target[offset] = (byte) (value >> 24);
    	target[offset + 1] = (byte) (value >> 16);
    	target[offset + 2] = (byte) (value >> 8);
    	target[offset + 3] = (byte) (value);
    }

    public static int readInt(byte[] bytes, int offset)
    {
        // The 0xff masks stop sign extension, so a byte of -1 contributes 255 instead of setting
        // the higher bits.
        return
            (0xff & bytes[offset])     << 24 |
            (0xff & bytes[offset + 1]) << 16 |
            (0xff & bytes[offset + 2]) << 8  |
            (0xff & bytes[offset + 3]);
    }

    public static byte[] shortToBytes(int value)
    {
        byte[] data = new byte[2];
        data[0] = (byte) (value >> 8);
        data[1] = (byte) value;
        
        return data;
    }

    public static void writeShort(byte[] target, int offset, int value)
    {
        target[offset] = (byte) (value >> 8);
        target[offset + 1] = (byte) value;
    }
    
    public static int readShort(byte[] bytes, int offset)
    {
        int result = (0xff & bytes[offset]) << 8 | (0xff & bytes[offset + 1]);
        // Sign-extends the 16-bit value: {0xFF, 0xFE} gives 65534, minus 65536 is -2.
        if ((bytes[offset] & 0x80) == 0x80) result -= 65536;
        return result;
    }
    
    public static byte[] longToBytes(long value)
    {
        byte[] val = new byte[8];
        val[0] = (byte)(value >>> 56);
        val[1] = (byte)(value >>> 48);
        val[2] = (byte)(value >>> 40);
        val[3] = (byte)(value >>> 32);
        val[4] = (byte)(value >>> 24);
        val[5] = (byte)(value >>> 16);
        val[6] = (byte)(value >>> 8);
        val[7] = (byte)(value >>> 0);
        
        return val;
    }
    
    public static long readLong(byte[] bytes, int offset)
    {
        // The low half is masked to 32 bits. Otherwise a negative low int would set all 32 high
        // bits after widening.
        return (((long) readInt(bytes, offset)) << 32L) | (readInt(bytes, offset + 4) & 0xFFFFFFFFL);
    }

    /**
     * Null or an unparsable string like "12x" gives defaultValue.
     */
    public static int parseIntOr(String value, int defaultValue)
    {
        if (value == null) return defaultValue;
        try
        {
            return Integer.parseInt(value);
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    /**
     * Splits on key and trims each field: split("a, b,,c", ',') gives {"a", "b", "", "c"}. One
     * trailing key adds no empty field, "" gives an empty array, and null gives null.
     */
    public static String[] split(String source, char key)
    {
    	if (source==null) return null;
    	
        try
        {
        	String queryText = null;
        	
            queryText = source;
            // Appending a key ensures each field ends in a key, so the key count equals the field
            // count.
            if (queryText.lastIndexOf(key) != queryText.length() - 1) 
            {
        		queryText = queryText + key;
        	}
        
            int offset = 0;
            int count = 0;
       	    int length = queryText.length();
        	for (int i = 0; i < length; i++) 
        	{
        	    if (queryText.charAt(i) == key)
        		count++;
        	}
        	
        	String[] result = new String[count];

        	int nextOffset = 0;
        	int resultIndex = 0;
        	int queryTextLength = queryText.length() - 1;
        	while ((nextOffset = queryText.indexOf(key, offset)) >= 0) 
        	{
        	    String item = queryText.substring(offset, nextOffset).trim();
        	    offset = nextOffset + 1;
        	    result[resultIndex++ ] = item;
        	    // Stops once the final key is consumed, so no empty field follows it.
        	    if (offset > queryTextLength) 
        		break;
        	}
        	return result;
        }
        catch (Exception e) 
        {
        	e.printStackTrace();
        	return null;
        }
    }
    
    /**
     * Null, empty or undecodable data all give null instead of an exception.
     */
    public static Image createImage(byte[] data)
    {
        if (data == null) return null;
        if (data.length == 0) return null;
            
        try
        {
        	return Image.createImage(data, 0, data.length);
        }
        catch (Exception e)
        {
        }
        return null;
    }
}
