package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.security.KeyRep;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;

/**
 * A SecretKey built from a password, keeping one byte per char and serialized as a KeyRep.
 */
final class DDPBEKey implements SecretKey 
{
  static final long serialVersionUID = -2234768909660948176L;

  /**
   * The key bytes. This field should be set to null when the key is not
   * wanted.
   * 
   * @serial
   */
  private byte[] key;

  /**
   * The name of the algorithm associated with this key.
   * @see #getAlgorithm
   *
   * @serial
   */
  private String type;

  /**
   * Creates a secret key from a password. Only the low 7 bits of each
   * password character are kept, and the password copy is cleared.
   * @param spec the key spec containing the password
   * @param algorithm the algorithm name
   */
  DDPBEKey(PBEKeySpec spec, String algorithm)
      throws InvalidKeySpecException {
    // Set the type
    this.type = algorithm;
    // Grab the password
    char[] password = spec.getPassword();
    if (password == null)
    {
        password = new char[0];
    }
    key = new byte[password.length];
    for (int i = 0; i < password.length; i++)
    {
        // Only the low 7 bits of each char are kept, so 'é' (0xE9) becomes 0x69.
        key[i] = (byte) (password[i] & 0x7F);
    }
    // The copy returned by getPassword is overwritten so the password does not stay in memory.
    Arrays.fill(password, ' ');
  }

  /*
   * Returns the copy of the encoded form bytes.
   * @return a byte array of the key.
   */
  @Override
  public byte[] getEncoded() 
  {
      // A clone is returned so callers cannot change the stored key.
      return key.clone();
  }

  /**
   * Retrieves the name of the algorithm associated
   * with this key.
   * @return returns the algorithm associated.
   */
  @Override
  public String getAlgorithm() 
  {
      return this.type;
  }

  /**
   * Returns the format string of this key, i.e. "RAW".
   * @return returns the format of the key.
   */
  @Override
  public String getFormat() 
  {
      return "RAW";
  }

  /**
   * Returns the hashcode for this key, calculated from the key bytes
   * after the first and the lower-cased algorithm name.
   * @return a hashcode for this key.
   */
  @Override
  public int hashCode() 
  {
    int retval = 0;
    // The loop starts at 1, so the first key byte does not affect the hash. Bytes are signed and
    // weighted by their index.
    for (int i = 1; i < this.key.length; i++) 
    {
        retval += this.key[i] * i;
    }
    // The algorithm name is lower-cased to stay consistent with the case-insensitive comparison in
    // equals.
    return (retval ^= getAlgorithm().toLowerCase().hashCode());
  }

  /**
   * Compares two keys, and returns true if they are equal.
   * The comparison is done using the algorithm, ignoring case, as well as
   * the key values.
   * @param obj The second object to compare.
   * @return true if the two keys are identical. false if the
   * object is not a secret key or differs.
   */
  @Override
  public boolean equals(Object obj) 
  {
    if (obj == this) 
    {
        return true;
    }
    if (! (obj instanceof SecretKey)) 
    {
        return false;
    }
    SecretKey sk = (SecretKey) obj;
    // Algorithm names are compared ignoring case, as hashCode also does.
    if (!sk.getAlgorithm().equalsIgnoreCase(this.type)) 
    {
        return false;
    }
    byte[] thatKey = sk.getEncoded();
    boolean ret = Arrays.equals(this.key, thatKey);
    // The other key's encoded copy is cleared after the comparison.
    Arrays.fill(thatKey, (byte) 0x00);
    return ret;
  }

  /**
   * Reads this object from a stream (i.e., deserializes it).
   */
  private void readObject(ObjectInputStream in) throws IOException,
      ClassNotFoundException {
    // Cloning after reading keeps the key array separate from any array shared by the stream.
    in.defaultReadObject();
    // defensively clone byte[] on deserialization
    this.key = this.key.clone();
  }

  /**
   * Replaces this key by a KeyRep when serialized.
   * @return the replacement object to be serialized.
   */
  private Object writeReplace() throws ObjectStreamException 
  {
    // Serialized form is a KeyRep holding the algorithm name, format and key bytes.
    return new KeyRep(KeyRep.Type.SECRET, getAlgorithm(), getFormat(),
		      getEncoded());
  }

  /**
   * We zero/null the key information contained.
   */
  @Override
  protected void finalize() throws Throwable 
  {
	  try 
	  {
		  // Zero out the key
		  if (this.key != null) 
		  {
			  // The bytes are zeroed before the field is dropped so the key does not remain in
			  // memory.
			  Arrays.fill(this.key, (byte) 0x00);
			  this.key = null;
		  }
	  }
    finally 
    {
      super.finalize();
    }
  }
}
