/*
 * Static helpers for bit and byte work on report data: rotating ints, converting between hex
 * strings, bit strings, int bit arrays, BitSets and packed byte arrays, decoding axis values with
 * a JoystickData's offset and width, and finding the screen height. The BitSet, int-array and
 * packed forms all number bits least significant first, so bit i lives in byte i / 8 at position i
 * % 8. toBytes packs through setBit, and bytesToBitSet and bytesToBits unpack that same layout.
 * The class keeps no state, so its methods can be called in any order.
 */
package com.jaltaro.usbjoy;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.BitSet;

public class ByteUtils {

	/**
	 * Builds masks for the rotations. A shift of 0 gives 0. With d == 2 the low shift bits are
	 * set. For any other d, the arithmetic right shift of the sign bit sets the top shift + 1
	 * bits. For shift 3, d == 2 gives ~0xFFFFFFF8 = 0x7, and any other d gives 0xF0000000.
	 */
	private static int shiftMask(final int shift, final int d)
	{
		int mask;
		if (shift == 0)
		{
			mask = 0;
		} else
		{
			mask = 0x80000000 >> shift;
			if (d == 2)
			{
				mask =  ~( 0x80000000 >> (31-shift));
			}
		}
		return mask;
	}

	/**
	 * Keeps the low c = count % bits bits and moves them up by bits - c, then ORs them over x
	 * shifted right unsigned by c. When c == 0 the mask is 0, so x comes back unchanged. For x =
	 * 1, count = 1: the mask is 1, 1 << 31 = 0x80000000, x >>> 1 = 0, and the result is
	 * 0x80000000.
	 */
	private static int rotateRight(final int x, final int count, final int bits)
	{
	    return ((x & shiftMask(count % bits,2)) << (bits - (count % bits))) | (x >>> (count % bits));
	}

	/**
	 * Shifts x left by c = count % bits and ORs in the top c bits brought down to the bottom. The
	 * mask covers one bit more than c, but that extra bit falls off in the right shift by bits -
	 * c. For x = 0x80000001, count = 1: x << 1 = 0x2, x & 0xC0000000 = 0x80000000, >>> 31 gives 1,
	 * and the result is 0x3.
	 */
	private static int rotateLeft(final int x, final int count, final int bits)
	{
	    return (x << (count % bits) )  | ((x & (shiftMask(count % bits,1) >>> (32 - bits))) >>> (bits - (count % bits)));
	}


	
    /**
     * Rotates an int right by a specified amount
     *
     * @param x      the value to rotate right
     * @param count  the amount to rotate right by
     * @return       the rotated value
     */
public static int rotateRight(final int x, final int count)
 {
    // Counts wrap modulo 32, so 32 returns x and 33 rotates by 1.
    return rotateRight(x, count, 32);
 }


    /**
     * Rotates an int left by a specified amount
     *
     * @param x      the value to rotate left
     * @param count  the amount to rotate left by
     * @return       the rotated value
     */
    public static int rotateLeft(final int x, final int count)
 {
    return rotateLeft(x, count, 32);
 }
	
	/**
	 * Returns the display height in pixels for the current orientation. The raw width and height
	 * are read by reflection. Portrait takes the larger of the two and landscape the smaller, so a
	 * raw 800 by 480 gives 800 in portrait and 480 in landscape. Any other orientation value keeps
	 * the raw width.
	 */
	public static int getScreenHeight(final Context context)
	{
		final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Method mGetRawH = null, mGetRawW = null;

		int x = 0,y=0;
		// Both methods are looked up before either is invoked. If any step throws, the exception
		// is printed and the values not yet read stay 0.
		try {
			mGetRawW = Display.class.getMethod("getRawWidth");
			mGetRawH = Display.class.getMethod("getRawHeight");
			y = (Integer) mGetRawH.invoke(display);
			x = (Integer) mGetRawW.invoke(display);

		} catch (final NoSuchMethodException e) {
			e.printStackTrace();
		} catch (final IllegalArgumentException e) {
			e.printStackTrace();
		} catch (final IllegalAccessException e) {
			e.printStackTrace();
		} catch (final InvocationTargetException e) {
			e.printStackTrace();
		}

		//TODO: use getSize()
		
			final int orientation = context.getResources().getConfiguration().orientation;
	
			if ( orientation==Configuration.ORIENTATION_PORTRAIT ) {
				x = y > x ? y : x;
			} else if ( orientation==Configuration.ORIENTATION_LANDSCAPE ) {
				x = y < x ? y : x;
			}
		
		// When the chosen value is still 0, the height from the resources' display metrics is used
		// instead.
		if (x == 0) x = context.getResources().getDisplayMetrics().heightPixels;

		return x;
	}
	
	/**
	 * A single byte gives two hex digits with no colon, e.g. 0x0A gives "0A".
	 */
	public static String toHexString(final byte buf )
	{
		final byte [] local = new byte[1];
		local[0]=buf;
		return(toHexString(local));
	}
	
	    
	    
	    /**
	     * Writes each byte as two uppercase hex digits plus ':' and then drops the last colon, so
	     * {0x0A, (byte) 0xFF} gives "0A:FF". Masking before indexing keeps negative bytes from
	     * sign-extending into a bad index. A null array gives null. An empty one gives an empty
	     * string, because Math.max holds the substring end at 0.
	     */
	    public static String toHexString(final byte[] buf)
	    {
	        if (buf == null)
	            return null;
	        final StringBuilder result = new StringBuilder(2*buf.length);
	        for (byte b : buf) {
	          result.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4)).append("0123456789ABCDEF".charAt((b & 0x0F))).append(":");
	        }
	        return(result.toString().substring(0,Math.max(0,result.length()-1)));
	    }


		//TODO getReverse(BitSet) returns the reverse of a bitmap
		
		//TODO offset BitSet by value
		
		
	    public static BitSet fromBitString(final String s)
	    {
	    	// Character i sets bit i only when it is '1'. A BitSet's length() ends at its highest
	    	// set bit, so trailing zeros are lost: "0100" becomes a set whose toBitString is "01".
	    	final BitSet bit = new BitSet(s.length());
	    	
	    	for (int i = 0; i < s.length(); i++)
	    	{	    
	           if (s.charAt(i) == '1')
	            bit.set(i,true);
	           else bit.set(i,false);
	    	}
	    	return(bit);
	    }

	    public static BitSet fromBitArray(final int [] ba)
	    {
	    	final BitSet bit = new BitSet(ba.length);
	    	
	    	for (int i = 0; i < ba.length; i++)
	    	{	    
	           // Only an element exactly equal to 1 sets its bit; values such as 2 or -1 count as
	           // clear.
	           bit.set(i,ba[i]==1);
	    	}
	    	return(bit);
	    }


	    
	    public static String toBitString(final BitSet bits)
	    {
	    	String out = "";
	    	// Runs to length(), one past the highest set bit, so an empty BitSet gives "" and bit
	    	// 0 is written first.
	    	for (int i = 0; i < bits.length(); i++)
	    	{
	    		if (bits.get(i))
	    			out += "1";
	    		else
	    			out += "0";
	    	}
	    	return(out);	
	    }

	    //pack BitSet into array of Bytes
	    public static byte[] toBytes(final BitSet b)
	    {
	    	byte [] retVal = null;
	    	// No set bits gives null rather than an empty array.
	    	if (b.length() == 0) return null;
	    	
	    	int length = 1;
	    	int scrap = 0;
	    	
	    	// Computes ceil(length() / 8). For length() 9, the counter passes 8 at the ninth bit,
	    	// so length becomes 2.
	    	for (int i = 0; i < b.length(); i++)
	    	{
	    		scrap++;if (scrap > 8) {scrap = 1; length++;}
	    	}
	    	 retVal = new byte[length];

	    	//fill byte array
	    	 String output = "";
	    	 // Bit i goes to byte i / 8 at position i % 8. Bits 0 and 9 (length() 10) give {0x01,
	    	 // 0x02}.
	    	 for  (int i = 0; i < b.length(); i++)
	    	 {
	    		 if (b.get(i))
	    		 {
	    			 ByteUtils.setBit(retVal, i, 1);

	    			 output += "1";
	    		 } else
	    		 {
	    			 ByteUtils.setBit(retVal, i, 0);

	    			 output += "0";
	    		 }
	    	 }

	    	return retVal;	    	
	    }

	    /**
	     * Same update as setBit, but a failure is swallowed with no trace. value should be 0 or 1,
	     * because value << scrap is ORed in whole and larger values set neighbouring bits. The
	     * same array is returned, changed in place.
	     */
	    public static byte[] setBitSilent(final byte[] b, final int loc, final int value) {
	    	try
	    	{
	    		final int position = (loc / 8);
	    		final int scrap = (loc % 8);
	    		// clear the bit, then or in the value shifted to its place
	    		b[position] = (byte) ((byte) (value << scrap) | b[position] & 255 - (byte) (1 << scrap));

	    	} catch (final Exception e)
	    	{
	    	}
		return b;
	    }
	    
	    /**
	     * A loc past the end of the array throws inside the try. The stack trace is printed and
	     * the array is returned unchanged.
	     */
	    public static byte[] setBit(final byte[] b, final int loc, final int value) {
	    	try
	    	{
	    		// By operator precedence the update is b & (255 - bitmask), ORed with value <<
	    		// scrap. For b[0] = 0x0F, loc 2, value 0: 255 - 4 = 0xFB, and 0x0F & 0xFB = 0x0B.
	    		// At position 7 the bitmask byte is -128, so 255 + 128 = 0x17F still clears bit 7,
	    		// and the final byte cast drops bit 8.
	    		final int position = (loc / 8);
	    		final int scrap = (loc % 8);
	    		// clear the bit, then or in the value shifted to its place
	    		b[position] = (byte) ((byte) (value << scrap) | b[position] & 255 - (byte) (1 << scrap));

	    	} catch (final Exception e)
	    	{
	            e.printStackTrace();
	    	}
		return b;
	    }

	    /** this will unpack the first bits # of bytes of a byte array into bits.
	     * 	Least significant bits are lowest.
	     */
	    public static BitSet bytesToBitSet(final int bits, final byte[] bytes)
	    {
	    	// Here bits counts bytes: the first bits bytes become bits * 8 bits, and null is
	    	// returned when the array is shorter. Bit j of byte i lands at index i * 8 + j, so
	    	// {0x05} gives bits 0 and 2. The result's length() stops at the highest set bit, so
	    	// toBytes on it can return fewer bytes than were read.
	    	if (bytes.length < bits) return null;
	    	
	    	final BitSet b = new BitSet(bits*8);
	    	int bitLoc = 0;
	    	for (int i = 0; i < bits;i++) {
	    		for (int j = 0; j < 8; j++)
	    		{
	    			// Shifting a negative byte sign-extends, but j stays below 8, so & 0x1 still
	    			// picks bit j of the byte.
	    			if (((bytes[i] >> j ) & 0x1 ) > 0)
	    			{
	    				b.set(bitLoc, true);
	    			} else
	    			{
	    				b.set(bitLoc, false);
	    			}
	    			bitLoc++;
	    		}	    	
	    	}
	    	return(b);
	    }

	    /** this will unpack the first bits # of bytes of a byte array into bits.
	     * 	Least significant bits are lowest.
	     */
	    public static int[] bytesToBits(final int bits, final byte[] bytes)
	    {
	    	// Same layout as bytesToBitSet, but the array always holds exactly bits * 8 entries of
	    	// 0 or 1, so trailing zeros are kept.
	    	if (bytes.length < bits) return null;
	    	
	    	final int [] b = new int[bits*8];
	    	int bitLoc = 0;
	    	for (int i = 0; i < bits;i++) {
	    		for (int j = 0; j < 8; j++)
	    		{
	    			if (((bytes[i] >> j ) & 0x1 ) > 0)
	    			{
	    				b[bitLoc] = 1;
	    			} else
	    			{
	    				b[bitLoc] = 0;
	    			}
	    			bitLoc++;
	    		}	    	
	    	}
	    	return(b);
	    }
	    
	    
	    /** decodes an x/y value pair from a report, starting at the first non zero byte.
	     */
	    public static int[] decodeIntPair(final JoystickData jd, final byte[] bytes)
	    {
		        // Reads two little-endian values side by side from firstNonZero, each activeLength
		        // / 2 bytes wide, so the array must hold firstNonZero + activeLength bytes. Any
		        // activeLength other than 2, 4 or 8 leaves both raw values 0 and returns (0, 0).
		        int tempval1 = 0;
		        int tempval2 = 0;

		        if (jd.activeLength == 2) //1 byte
		        {
		                tempval1 = bytes[jd.firstNonZero] & 0xFF;
		                tempval2 = (bytes[jd.firstNonZero + 1] & 0xFF);

		        } else if (jd.activeLength == 4) //2 bytes
		        {
		                tempval1 = bytes[jd.firstNonZero] & 0xFF;
		                tempval1 += (bytes[jd.firstNonZero + 1] & 0xFF ) * 256;

		                tempval2 = (bytes[jd.firstNonZero + 2] & 0xFF);
		                tempval2 += (bytes[jd.firstNonZero + 3] & 0xFF ) * 256;

		        } else if (jd.activeLength == 8) //4 bytes
		        {
		                tempval1 = bytes[jd.firstNonZero] & 0xFF;
		                tempval1 += (bytes[jd.firstNonZero + 1] & 0xFF ) * 256;
		                tempval1 += (bytes[jd.firstNonZero + 2] & 0xFF ) * 65536;
		                // With a top byte of 128 or more this sum wraps past Integer.MAX_VALUE, so
		                // the result is the signed 32-bit value. The later division by 256 keeps
		                // that sign and truncates toward zero.
		                tempval1 += (bytes[jd.firstNonZero + 3] & 0xFF ) * 16777216;

		                tempval2 = bytes[jd.firstNonZero + 4] & 0xFF;
		                tempval2 += (bytes[jd.firstNonZero+ 5] & 0xFF ) * 256;
		                tempval2 += (bytes[jd.firstNonZero + 6] & 0xFF ) * 65536;
		                tempval2 += (bytes[jd.firstNonZero + 7] & 0xFF ) * 16777216;
		        }
		        //TODO make AUTOMATIC SIGN SETTINGS
		        int x = tempval1;
		        int y = tempval2;

		        // One-byte values are recentred by subtracting 128, so 0..255 becomes -128..127.
		        // Two-byte values keep their high byte as a signed number, so 0xFF00 gives 255 and
		        // then -1. Four-byte values are divided by 256. y is scaled the same way below.
		        if (jd.activeLength > 2)
		        {
		                x = x / 256;
		        }
		        if (jd.activeLength == 2)
		        {
		                x = x - 128;
		        }
		        if (jd.activeLength == 4)
		        {
		                if (x > 127) x = x - 256;
		        }

		        if (jd.activeLength > 2)
		        {
		                y = y / 256;

		        }
		        if (jd.activeLength == 2)
		        {
		                y = y - 128;
		        }
		        if (jd.activeLength == 4)
		        {
		                if (y > 127) y = y - 256;
		        }
		        // Only the two-byte case flips y's sign: raw 0x0100 gives 1 and ends as -1.
		        if (jd.activeLength == 4) y *= -1;


		        //special case for device group 0xB33 with scratch value 0x20
		        if ((jd.vendorId == 0xB33) && (jd.productId == 0x20))
		        {
		                // For this vendor and product, x within 7 of -128 becomes (x + 128) * 15,
		                // and x within 7 of 128 becomes (x - 128) * 15. So -126 gives 30 and 125
		                // gives -45; other values pass through.
		                if (x >= -128 && x <=(-128+7))
		                {
		                        x = x + 128;
		                        x = x * 15;
		                } else if (x >= (128-7) && x <= 128)
		                {
		                        x = x - 128;
		                        x = x * 15;
		                }

		        }

		        return new int[]{x,y};
	    }

	    public static long decodeValue(final JoystickData jd, final byte[] bytes)
	    {
		        // Decodes one value of activeLength bytes at firstNonZero into 0..255. Any length
		        // other than 1 or 2 gives 0.
		        int tempval1 = 0;

		        if (jd.activeLength == 1) //1 byte
		        {
		                tempval1 = bytes[jd.firstNonZero] & 0xFF;
		        } else if (jd.activeLength == 2) //2 bytes
		        {
                            tempval1 = bytes[jd.firstNonZero] & 0xFF;
		                tempval1 += (bytes[jd.firstNonZero + 1] & 0xFF ) * 256;
		        }


		        //TODO make AUTOMATIC SIGN SETTINGS
		        int x = tempval1;

		        if (jd.activeLength == 2)
		        {
	                // Adding 32768 modulo 65536 turns a signed 16-bit reading into offset binary,
	                // so the high byte taken below centres on 128. Raw 0x0000 gives 32768 and then
	                // 128, 0x8000 gives 0, and 0x7FFF gives 65535 and then 255.
	                x -= 32768;
	                if (x < 0) x += 65536;
		        }

		        //scale for xaxis
		        if (jd.activeLength > 1)
		        {
		                x = x / 256;

		        }
		        
		       
		        return x;

	    }

	    
	    /**
	     * Expects plain pairs of hex digits with no separators, so toHexString output must have
	     * its colons removed first. An odd length throws at the last charAt. A non-hex character
	     * makes Character.digit return -1, and that value is folded into the byte as is.
	     */
	    public static byte[] hexToBytes(final String s) {
	        final int len = s.length();
	        final byte[] data = new byte[len / 2];
	        for (int i = 0; i < len; i += 2) {
	            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                                 + Character.digit(s.charAt(i+1), 16));
	        }
	        return data;
	    }
	    
	    public static byte lowByte(short value) {
	        return (byte) (value & 0xFF);
	      }
	      
	      public static byte highByte(short value) {
	        // The mask drops the bits that sign extension adds when the short widens to int, so
	        // (short) 0xABCD gives 0xAB.
	        return (byte) ((value & 0xFF00) >> 8);
	      }
	      
	      public static short makeShort(byte high, byte low) {
	        // Both bytes are masked before combining, so a negative low byte cannot spread ones
	        // over the high byte: makeShort(0x12, (byte) 0xFF) gives 0x12FF.
	        return (short) (((high & 0xFF) << 8) | (low & 0xFF));
	      }
	      
	      /**
	       * True when original[i] & mask[i] equals expected[i] at every index below the shortest
	       * of the three lengths; later elements are ignored. If any array is empty, no index is
	       * checked and the result is true. For example, {0x3F, 0x10} masked by {0x0F, 0xFF}
	       * matches {0x0F, 0x10}.
	       */
	      public static boolean matchesMasked(final byte[] original, final byte [] mask, final byte [] expected)
	      {
	    	  boolean retVal = false;
	    	  
	   	   int i = 0;
		   int total = ((original.length < mask.length) ? original.length : mask.length);
		   total = (total < expected.length ? total : expected.length);

		   // count drops by one per matching index, so it reaches 0 only when every compared index
		   // matches.
		   int count = total;

		   try
		   {
		   
	    	  
		   while (i < total)
		   { 
		   if ((byte)(original[i] & mask[i]) == expected[i])	   
		    {
		    	count--;
		    }
		    i++;
		    }
		    if (count == 0) return true;
		    } catch (Exception e)
		    {
		    	e.printStackTrace();
		    }
	    	  
	   		return(retVal);
	      }

	      
}
