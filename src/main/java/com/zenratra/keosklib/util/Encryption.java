package com.zenratra.keosklib.util;

import com.zenratra.keosklib.misc.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the files that the app stores and decrypts them again (AES-128 in CBC mode with the key of
 * {@link Util#getTheKey()}); every encrypted file starts with its random IV.
 */
public final class Encryption
{
	private static final String LOG_TAG = Encryption.class.getSimpleName();
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final SecureRandom RANDOM = new SecureRandom();

	private Encryption()
	{
	}

	/**
	 * @return a stream that writes everything it is given encrypted to the given stream
	 */
	public static OutputStream getEncryptedOutputStream(final OutputStream outputStream)
	{
		final byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		try
		{
			final Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, iv);
			outputStream.write(iv);
			return new CipherOutputStream(outputStream, cipher);
		} catch (final IOException | GeneralSecurityException e)
		{
			throw new IllegalStateException("Failed to open an encrypted stream", e);
		}
	}

	/**
	 * Copies the whole input stream to the output stream (which encrypts only if it is an encrypted stream), then
	 * closes both.
	 */
	public static void encryptInputStream(final InputStream inputStream, final OutputStream outputStream)
	{
		try
		{
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = inputStream.read(buffer)) != -1)
			{
				outputStream.write(buffer, 0, count);
			}
			outputStream.flush();
			outputStream.close();
			inputStream.close();
		} catch (final IOException e)
		{
			throw new IllegalStateException("Failed to write a stream", e);
		}
	}

	/**
	 * Reads the whole encrypted stream and closes it.
	 * 
	 * @return the decrypted data (a stream that can be reset to its start), or an empty stream if the data could not
	 *         be decrypted
	 */
	public static InputStream decryptInputStream(final InputStream inputStream)
	{
		try
		{
			final byte[] data = Util.readBytes(inputStream);
			inputStream.close();
			if (data.length >= IV_LENGTH)
			{
				final Cipher cipher = getCipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH));
				return new ByteArrayInputStream(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH));
			}
		} catch (final IOException | GeneralSecurityException e)
		{
			Log.w(LOG_TAG, "Failed to decrypt a stream", e);
		}
		return new ByteArrayInputStream(new byte[0]);
	}

	private static Cipher getCipher(final int mode, final byte[] iv) throws GeneralSecurityException
	{
		final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(Util.getTheKey().getBytes(), "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
