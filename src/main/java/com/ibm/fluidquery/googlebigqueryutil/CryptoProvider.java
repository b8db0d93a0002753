package com.ibm.fluidquery.googlebigqueryutil;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 *
 * CryptoProvider provides encryption service to the product.
 *
 */
public class CryptoProvider implements UtilCipher
{
  static String footprint = "$Revision$";

  /**
   * Both ciphers are set up once in the constructor and reused. Each doFinal returns a Cipher to
   * its initialized state, so every call starts fresh with the same key and IV.
   */
  private Cipher encryptCipher;
  private Cipher decryptCipher;
  /**
   * The shared result array handed out by decrypt and decryptUpdate when it is large enough. Each
   * such call overwrites its contents, and clearBuffer replaces it.
   */
  private byte [] outputBuffer;
  private byte [] readBuffer;
  private byte [] writeBuffer;

  private static final int DEFAULT_BUFFER_SIZE = 1024;
  /**
   * The stream methods reuse the read and write arrays across calls, allocating each on first use.
   */
  private static final int CHUNK_SIZE = 4096;

  /**
   * Construct a CryptoProvider holding one Cipher initialized for
   * encryption and one initialized for decryption, both reused for
   * every operation.
   *
   * @param transformation algorithm and mode info for this Cipher
   * @param aKey the secret key for the above
   * @param aParam the transformations parameters for the above
   *
   * @exception ConversionException on any internal error
   */
  public CryptoProvider(String transformation, SecretKey aKey, IvParameterSpec aParam) throws ConversionException
  {
    try
    {
      // Two instances are needed because a Cipher is bound to a single mode when it is
      // initialized.
      encryptCipher = Cipher.getInstance(transformation);
      encryptCipher.init(Cipher.ENCRYPT_MODE, aKey, aParam);

      decryptCipher = Cipher.getInstance(transformation);
      decryptCipher.init(Cipher.DECRYPT_MODE, aKey, aParam);
    }
    catch (javax.crypto.NoSuchPaddingException nspe)
    {
      // All construction failures share reason 1040; only the message tells them apart.
      throw new ConversionException(1040, "NoSuchPaddingException");
    }
    catch (java.security.InvalidKeyException ike)
    {
      throw new ConversionException(1040, "InvalidKeyException");
    }
    catch (java.security.NoSuchAlgorithmException nsae)
    {
      throw new ConversionException(1040, "NoSuchAlgorithmException");
    }
    catch (java.security.InvalidAlgorithmParameterException iape)
    {
      throw new ConversionException(1040, "InvalidAlgorithmParameterException");
    }

    // Results of 1024 bytes or fewer land in this buffer without a new allocation.
    outputBuffer = new byte[DEFAULT_BUFFER_SIZE];
  }

  /**
   * Encrypt the input data in a single operation.
   *
   * @param data the data to encrypt
   *
   * @return a byte array containing the encrypted data
   * @exception ConversionException
   */
  @Override
  public byte [] transform(byte [] data) throws ConversionException
  {
    byte [] retVal = null;

    try
    {
      // In this class, failures of encryptCipher map to reason 1041 and failures of decryptCipher
      // to 1042.
      retVal = encryptCipher.doFinal(data);
    }
    catch (javax.crypto.IllegalBlockSizeException ibse)
    {
      throw new ConversionException(1041, "IllegalBlockSizeException");
    }
    catch (javax.crypto.BadPaddingException bpe)
    {
      throw new ConversionException(1041, "BadPaddingException");
    }

    return retVal;
  }

  /**
   * Encrypt the input data into a new array. The length of the
   * encrypted data is returned in results[0].
   *
   * @param data the data to encrypt
   * @param startOffset the offset to start at in the data
   * @param endOffset the number of bytes to encrypt
   * @param results by reference; results[0] receives the encrypted length
   *
   * @return a byte array containing the encrypted data
   * @exception ConversionException on an internal error
   */
  @Override
  public byte [] encrypt(byte [] data, int startOffset, int endOffset, int [] results) throws ConversionException
  {
    // NOTE: Currently start=0, end=data.length
    byte [] encryptedData = new byte[encryptCipher.getOutputSize(endOffset)];
    int encryptedDataLength = 0;

    try
    {
      // The output array is sized from endOffset, but doFinal consumes all of data from index 0
      // and ignores startOffset. Callers must therefore pass endOffset equal to data.length, as
      // the note says.
      encryptedDataLength = encryptCipher.doFinal(data, 0, data.length, encryptedData);
    }
    catch (javax.crypto.ShortBufferException e)
    {
      throw new ConversionException(1041, "ShortBufferException");
    }
    catch (javax.crypto.IllegalBlockSizeException e)
    {
      throw new ConversionException(1041, "IllegalBlockSizeException");
    }
    catch (javax.crypto.BadPaddingException e)
    {
      throw new ConversionException(1041, "BadPaddingException");
    }

    // getOutputSize can allow more room than is used, so callers must take the length from
    // results[0], not from the array.
    results[0] = encryptedDataLength;
    return encryptedData;
  }

  /**
   * Encrypt the input data with the encryption cipher, writing into the
   * shared output buffer when it is large enough. The length of the
   * output is returned in results[0].
   *
   * @param data the data to process
   * @param startOffset the offset to start at in the data
   * @param endOffset the number of bytes to process
   * @param results by reference; results[0] receives the output length
   *
   * @return a byte array containing the output data
   * @exception ConversionException on an internal error
   */
  @Override
  public byte [] decrypt(byte [] data, int startOffset, int endOffset, int [] results) throws ConversionException
  {
    byte [] decryptedData;
    // NOTE: Currently start=0, end=data.length
    int outSize = encryptCipher.getOutputSize(endOffset);

    // A result that fits reuses outputBuffer. The caller must copy out results[0] bytes before the
    // next decrypt or decryptUpdate call overwrites them.
    if (outSize<=outputBuffer.length)
    {
      decryptedData = outputBuffer;
    }
    else
    {
      decryptedData = new byte[outSize];
    }

    int decryptedDataLength = 0;

    try
    {
      decryptedDataLength = encryptCipher.doFinal(data, 0, data.length, decryptedData);
    }
    catch (javax.crypto.ShortBufferException e)
    {
      throw new ConversionException(1041, "ShortBufferException");
    }
    catch (javax.crypto.IllegalBlockSizeException e)
    {
      throw new ConversionException(1041, "IllegalBlockSizeException");
    }
    catch (javax.crypto.BadPaddingException e)
    {
      throw new ConversionException(1041, "BadPaddingException");
    }

    results[0] = decryptedDataLength;
    return decryptedData;
  }

  /**
   * Decrypt the input data in a single operation.
   *
   * @param decryptOutput the data to decrypt
   * @return a byte array containing the decrypted data
   * @exception ConversionException
   */
  @Override
  public byte [] finish(byte [] decryptOutput) throws ConversionException
  {
    byte [] retVal = null;

    try
    {
      // Failures here are reported as reason 1042.
      retVal = decryptCipher.doFinal(decryptOutput);
    }
    catch (javax.crypto.IllegalBlockSizeException ibse)
    {
      throw new ConversionException(1042, "IllegalBlockSizeException");
    }
    catch (javax.crypto.BadPaddingException bpe)
    {
      throw new ConversionException(1042, "BadPaddingException");
    }

    return retVal;
  }

  /**
   * Decrypt the input data into a new array. The length of the
   * output is returned in results[0].
   *
   * @param data the data to decrypt
   * @exception ConversionException
   */
  @Override
  public byte [] encryptUpdate(byte [] data, int startOffset, int endOffset, int [] results) throws ConversionException
  {
    // NOTE: Currently start=0, end=data.length
    byte [] encryptedData = new byte[decryptCipher.getOutputSize(endOffset)];
    int encryptedDataLength = 0;

    try
    {
      // Same sizing rule as encrypt: endOffset must equal data.length.
      encryptedDataLength = decryptCipher.doFinal(data, 0, data.length, encryptedData);
    }
    catch (javax.crypto.ShortBufferException e)
    {
      throw new ConversionException(1042, "ShortBufferException");
    }
    catch (javax.crypto.IllegalBlockSizeException e)
    {
      throw new ConversionException(1042, "IllegalBlockSizeException");
    }
    catch (javax.crypto.BadPaddingException e)
    {
      throw new ConversionException(1042, "BadPaddingException");
    }

    results[0] = encryptedDataLength;
    return encryptedData;
  }

  /**
   * Decrypt the input data, writing into the shared output buffer when
   * it is large enough. The length of the output is returned in results[0].
   *
   * @param data the data to decrypt
   * @exception ConversionException
   */
  @Override
  public byte [] decryptUpdate(byte [] data, int startOffset, int endOffset, int [] results) throws ConversionException
  {
    byte [] decryptedData;
    // NOTE: Currently start=0, end=data.length
    int outSize = decryptCipher.getOutputSize(endOffset);

    // Same sharing rule as decrypt: a result that fits returns outputBuffer itself, which the next
    // such call overwrites.
    if (outSize<=outputBuffer.length)
    {
      decryptedData = outputBuffer;
    }
    else
    {
      decryptedData = new byte[outSize];
    }

    int decryptedDataLength = 0;

    try
    {
      decryptedDataLength = decryptCipher.doFinal(data, 0, data.length, decryptedData);
    }
    catch (javax.crypto.ShortBufferException e)
    {
      throw new ConversionException(1042, "ShortBufferException");
    }
    catch (javax.crypto.IllegalBlockSizeException e)
    {
      throw new ConversionException(1042, "IllegalBlockSizeException");
    }
    catch (javax.crypto.BadPaddingException e)
    {
      throw new ConversionException(1042, "BadPaddingException");
    }

    results[0] = decryptedDataLength;
    return decryptedData;
  }

  /**
   * Encrypt a stream of data by reading the input data stream in chunks
   * into the encryption Cipher and writing its output to the output stream.
   *
   * @param inStream is the input data stream
   * @param output stream to write the output to
   * @param totalInSize is the total input size to process
   * @return the total number of bytes output
   *
   * @exception ConversionException is thrown on any internal error
   */
  @Override
  public int encryptStream(InputStream inStream, int totalInSize, OutputStream output) throws ConversionException
  {
    int operationSize;

    if (readBuffer==null)
    {
      readBuffer = new byte[CHUNK_SIZE];
    }

    if (writeBuffer==null)
    {
      writeBuffer = new byte[CHUNK_SIZE];
    }

    int encryptOutSize = 0;

    try
    {
      // totalInSize counts down by the bytes actually read, so the loop ends once that many input
      // bytes have passed through update.
      while (totalInSize>0)
      {
        // Update the encrypt streams.
        operationSize = inStream.read(readBuffer, 0, Math.min(readBuffer.length, totalInSize));
        if (operationSize < 0)
        {
          throw new java.io.EOFException();
        }
        // update may hold back a partial block and return fewer bytes than were read, or none.
        // Held bytes come out on a later update or in the doFinal below.
        int segmentLength = encryptCipher.update(readBuffer, 0, operationSize, writeBuffer);

        // If the cipher has output data, write it to the output (this isn't true for all
        // ciphers depending on the size of the blocks that it processes -- block chaining
        // may not have output at the end unless padding is performed -- you must do the final
        //  for that).
        if (segmentLength > 0)
        {
          output.write(writeBuffer, 0, segmentLength);
          encryptOutSize += segmentLength;
        }

        totalInSize -= operationSize;
      }

      // Now do the final crypt stream call and output it.
      int finalLength = encryptCipher.doFinal(writeBuffer, 0);

      // doFinal flushes any held bytes plus padding, and may return 0 when there is nothing left.
      if (finalLength > 0)
      {
        output.write(writeBuffer, 0, finalLength);
        encryptOutSize += finalLength;
      }
    }
    catch (javax.crypto.ShortBufferException e)
    {
      throw new ConversionException(1041, "ShortBufferException");
    }
    catch (javax.crypto.IllegalBlockSizeException e)
    {
      throw new ConversionException(1041, "IllegalBlockSizeException");
    }
    catch (javax.crypto.BadPaddingException e)
    {
      throw new ConversionException(1041, "BadPaddingException");
    }
    catch (java.io.IOException e)
    {
      // I/O errors on either stream are reported under the same reason as cipher failures.
      throw new ConversionException(1041, "IOException");
    }

    return encryptOutSize;
  }

  /**
   * Decrypt a stream of data by reading the input data stream in chunks
   * into the decryption Cipher and writing its output to the output stream.
   *
   * @param inStream is the input data stream
   * @param output stream to write the output to
   * @param totalInSize is the total input size to process
   * @return the total number of bytes output
   *
   * @exception ConversionException is thrown on any internal error
   */
  @Override
  public int decryptStream(InputStream inStream, int totalInSize, OutputStream output) throws ConversionException
  {
    int operationSize;

    if (readBuffer==null)
    {
      readBuffer = new byte[CHUNK_SIZE];
    }

    if (writeBuffer==null)
    {
      writeBuffer = new byte[CHUNK_SIZE];
    }

    int decryptOutSize = 0;

    try
    {
      // Same loop as encryptStream. The returned count is the bytes written, which can be less
      // than totalInSize once padding is stripped.
      while (totalInSize>0)
      {
        // Update the crypt streams.
        operationSize = inStream.read(readBuffer, 0, Math.min(readBuffer.length, totalInSize));
        if (operationSize < 0)
        {
          throw new java.io.EOFException();
        }
        int segmentLength = decryptCipher.update(readBuffer, 0, operationSize, writeBuffer);

        // If the cipher has output data, write it to the output (this isn't true for all
        // ciphers depending on the size of the blocks that it processes -- block chaining
        // may not have output at the end unless padding is performed -- you must do the final
        //  for that).
        if (segmentLength > 0)
        {
          output.write(writeBuffer, 0, segmentLength);
          decryptOutSize += segmentLength;
        }

        totalInSize -= operationSize;
      }

      // Now do the final crypt stream call and output it.
      int finalLength = decryptCipher.doFinal(writeBuffer, 0);

      if (finalLength > 0)
      {
        output.write(writeBuffer, 0, finalLength);
        decryptOutSize += finalLength;
      }
    }
    catch (javax.crypto.ShortBufferException e)
    {
      throw new ConversionException(1042, "ShortBufferException");
    }
    catch (javax.crypto.IllegalBlockSizeException e)
    {
      throw new ConversionException(1042, "IllegalBlockSizeException");
    }
    catch (javax.crypto.BadPaddingException e)
    {
      throw new ConversionException(1042, "BadPaddingException");
    }
    catch (java.io.IOException e)
    {
      throw new ConversionException(1042, "IOException");
    }

    return decryptOutSize;
  }

  /**
   * Set the shared output buffer.
   *
   * @param original the new outputBuffer
   */
  @Override
  public void clearBuffer(byte [] original)
  {
    // The given array becomes the shared output buffer. Its length decides which results of
    // decrypt and decryptUpdate reuse it, and those calls overwrite its contents.
    outputBuffer = original;
  }

  /**
   * Return a new MessageDigest instance from the specified algorithm name.
   *
   * @param algorithm standard name specifying the algorithm (e.g. "SHA")
   *
   * @exception java.security.NoSuchAlgorithmException
   */
  public static MessageDigest getMessageDigest(String algorithm) throws java.security.NoSuchAlgorithmException
  {
    return MessageDigest.getInstance(algorithm);
  }

  /**
   * Return the Cipher instance defined by the specified transformation string.
   *
   * @param transformation name of the algorithm. It may be just an algorithm name
   * (e.g. AES) or algorithm name with mode/padding info
   * (e.g "AES/CBC/PKCS5Padding").
   *
   * @exception java.security.NoSuchAlgorithmException
   * @exception NoSuchPaddingException
   */
  public static Cipher getCipher(String transformation) throws java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException
  {
    return Cipher.getInstance(transformation);
  }
}
