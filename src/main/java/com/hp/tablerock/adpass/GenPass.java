/*
 * Turns a key string into a 10-character alphanumeric password by hashing the key repeatedly with
 * SHA and mapping digest bytes onto a 62-character alphabet. The key and password are stored
 * together and refreshed by each MakePassword or setKey call.
 */
package com.hp.tablerock.adpass;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GenPass
{
	private final String CharMap="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private String m_keyValue = "defaultKey";
	private String m_password = null;

	public GenPass()
	{
		MakePassword(System.getProperty("user.home"));
	}

	protected String MakePassword(String startKey)
	{
		m_keyValue = startKey;

		byte digest[] = null;
		int iDigestSize = 0;

		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA");
	
			int iUpdates = 0;

			byte []startKeyBytes = startKey.getBytes();

			// hash the key a number of times based on its distance from 20 characters
			if (startKey.length() > 20)
				iUpdates = startKey.length() - 20 + 2;
			else
				iUpdates = 20 - startKey.length() + 2;

			for (;iUpdates > 0; iUpdates--)
				md.update(startKeyBytes);

			iDigestSize = md.getDigestLength();

			digest = md.digest();
		}
		catch(NoSuchAlgorithmException nsae)
		{
			System.out.println("No Such Algorithm Exception: " + nsae.toString());
		}

		StringBuffer tempBuf = new StringBuffer();

		byte []byteMap = CharMap.getBytes();
		char tempChar;
		int iOffset = 0;
		int iChar = 0;

		// Each even-indexed byte picks a position in the digest. For example, byte -45 gives 45 %
		// 20 = 5, then a digest[5] of -100 gives 100 % 62 = 38, which maps to 'M'.
		for (int iIndex=0; iIndex < digest.length; iIndex += 2) {
			iOffset = digest[iIndex];

			if (iOffset < 0)
				iOffset = - iOffset;

			iOffset %= iDigestSize;

			iChar = digest[iOffset];

			if (iChar < 0)
				iChar = -iChar;

			iChar %= byteMap.length;

			tempChar = (char) byteMap[iChar];

			tempBuf.append(tempChar);
		}

		m_password = tempBuf.toString();
	
		return m_password;
	}

	public String getKey()
	{
		return m_keyValue;
	}

	public void setKey(String key)
	{
		MakePassword(key);
	}

	public String getPassword()
	{
		return m_password;
	}
}
