/*
 * Static string helpers: copying a Vector into an array, a loose boolean parse for config values,
 * and splitting on one character.
 */
package unnamed;

import java.util.Vector;

public final class StringUtils
{
	/* 
	 * Converts a Vector to a String array
	 */
	public static String[] toStringArray(Vector vector)
	{
		String result[] = new String[vector.size()];
		vector.copyInto(result);
		
		return result;
	}
    
    public static boolean isTrue(String strVal)
    {
    	boolean r;
    	// Null gives false; matches "true" in any case, or exactly "1".
    	if ((strVal != null) && 
    			(("true".equals(strVal.toLowerCase())) ||
    			("1".equals(strVal))))
    	{
    		r = true;
    	}
    	else
    	{
    		r = false;
    	}
    	
    	return r;
    }
	
	public static String[] split(String str, int chr)
	{
		final Vector vector = new Vector();
		int endInd, beginInd = 0;
		while ((endInd = str.indexOf(chr, beginInd)) != -1)
		{
			vector.addElement(str.substring(beginInd, endInd));
			beginInd = endInd + 1;
		}
		// The tail after the last separator is always added, so empty fields are kept: "a,,b"
		// gives three items and "" gives one empty item.
		vector.addElement(str.substring(beginInd));
		
		return toStringArray(vector);
	}
}
