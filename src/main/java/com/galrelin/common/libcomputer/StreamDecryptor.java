/*
 * Decrypts a stream made of an eight-byte salt followed by PBEWithMD5AndDES ciphertext, and
 * returns the whole plaintext as an in-memory stream. decryptStream reads the salt and gets a
 * cipher initialised with it from createCipher. It then feeds the rest of the input through in
 * 64-byte reads and joins the decrypted pieces. The password is built once from a stored string
 * and kept in a static field shared by all calls. An I/O or padding failure is printed and yields
 * null instead of a stream.
 */
package com.galrelin.common.libcomputer;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class StreamDecryptor
{
	/**
	 * Built by the first createCipher call and reused after that. It depends only on the stored
	 * string, never on the salt.
	 */
	private static String cachedKey = null;
	
	public static InputStream decryptStream(InputStream incoming)
	{
		byte[] salt = new byte[8];
		
		InputStream decrypted = null;
		
		try 
		{
			// The salt has to come off the stream before any ciphertext, because createCipher
			// needs it to initialise the cipher.
			incoming.read(salt);
			
			Cipher cipher = createCipher(salt);
			
			// Set up the "in" buffer for incoming data.
			byte[] in = new byte[64];

			// There's no way of knowing in advance how large the
			// output will be. Therefore, the decrypted chunks are
			// collected in a list and joined at the end.
			List<byte[]> outBytes = new ArrayList<byte[]>();
			int outSize = 0;
			int read;
			// A read returning 0 or -1 ends the loop. Each decrypted piece is kept in order so it
			// can be copied out in sequence.
			while ((read = incoming.read(in)) > 0) 
			{
				byte[] output = cipher.update(in, 0, read);
				outBytes.add(output);
				outSize += output.length;
			}
			// doFinal strips the padding from the last block, so this piece can be shorter than
			// the ciphertext that remained. A wrong password, a wrong salt or truncated input
			// shows up here as BadPaddingException.
			byte[] output = cipher.doFinal();
			outBytes.add(output);
			
			// outSize counts only the pieces from update, so the final piece's length is added
			// here to size the buffer exactly.
			byte[] out = new byte[outSize + output.length];
			int position = 0;
			for (byte[] b : outBytes)
			{
				System.arraycopy(b, 0, out, position, b.length);
				position += b.length;
			}
			
			decrypted = new ByteArrayInputStream(out);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (IllegalBlockSizeException e) 
		{
			e.printStackTrace();
		} 
		catch (BadPaddingException e) 
		{
			e.printStackTrace();
		}
		
		// Stays null when one of the exceptions above was caught.
		return decrypted;
	}
	
	private static Cipher createCipher(byte[] salt)
	{
		if (cachedKey == null)
		{
			byte[] saltKey = Base64.decode("V1pnNkI2V29GRjY0Z0pIaXo4WFR3YjgzVFI5amc1dVlhckltNGN0ZlN1TkVTOERYdURWZnU1RmVjM09zWDB0", 0);
			String key1 = new String(saltKey);
			// Unscramble the stored key: each group of three characters is rotated
			int end = key1.length() - key1.length() % 3;
			cachedKey = "";
			for (int i = 0; i < end; i += 3)
			{
				cachedKey += key1.charAt(i + 2);
				cachedKey += key1.charAt(i);
				cachedKey += key1.charAt(i + 1);
			}

			// A single leftover character is copied unchanged. Two leftover characters are
			// appended in swapped order.
			switch (key1.length() % 3)
			{
				case 0:
					break;
				case 1:
					cachedKey += key1.charAt(end);
					break;
				case 2:
					cachedKey += key1.charAt(end + 1);
					cachedKey += key1.charAt(end);
					break;
			}
		}
		
		Cipher cipher = null;
		try 
		{
			// The password used for the PBE key
			char[] password = cachedKey.toCharArray();
			
			// Create the key
			PBEKeySpec keySpec = new PBEKeySpec(password);
			SecretKeyFactory keyFactory =
					SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey key = keyFactory.generateSecret(keySpec);

			// Create the encrypter/decrypter
			int count = 100;
			PBEParameterSpec paramSpec = new PBEParameterSpec(salt, count);
			cipher = Cipher.getInstance("PBEWithMD5AndDES");
			cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
		} 
		catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		// Null if any of the caught exceptions occurred during lookup or initialisation.
		return cipher;
	}
}
