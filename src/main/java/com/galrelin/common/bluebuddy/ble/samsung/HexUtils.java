/*
 * Converts hexadecimal text into raw bytes, two digits per byte with the first digit as the high
 * nibble. Input can be a String or a byte array of ASCII characters; asciiHexToBytes widens each
 * byte to a char and passes the resulting string to hexStringToBytes.
 */
package com.galrelin.common.bluebuddy.ble.samsung;

public class HexUtils
{
    //----- PRIVATE METHODS ---------------------------------------------------------
    private static int hexDigitValue(char c)
    {
        // Either case of hex digit maps to 0..15, and any other character yields 0 rather than an
        // error, so "G1" decodes the same as "01".
        if (c >= '0' && c <= '9')
        {
            return (int) (c - '0');
        }
        else if (c >= 'a' && c <= 'f')
        {
            return (int) (c - 'a' + 10);
        }
        else if (c >= 'A' && c <= 'F')
        {
            return (int) (c - 'A' + 10);
        }
        else
        {
            return 0;
        }
    }


    //----- PUBLIC METHODS ----------------------------------------------------------
    public static byte[] hexStringToBytes(String sHex)
    {
        // An odd digit count returns null instead of a partial array, and asciiHexToBytes hands
        // that null on to its caller.
        if(sHex.length() % 2 != 0)
        {
            return (byte[])null;
        }
        
        int si = 0;
        byte[] b = new byte[sHex.length() / 2];
        for(int i = 0; i < b.length; i++)
        {
            // For "1F": 1 << 4 gives 0x10, and OR with 0xF gives 0x1F.
            b[i] = (byte) ((hexDigitValue(sHex.charAt(si)) << 4) | hexDigitValue
                            (sHex.charAt(si + 1)));
            
            si += 2;
        }
        
        return b;
    }
    
    
    public static byte[] asciiHexToBytes(byte[] aHexBytes)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b: aHexBytes)
        {
            sb.append((char) b);
        }
        
        String hexString = sb.toString();
        return(hexStringToBytes(hexString));
    }
}
