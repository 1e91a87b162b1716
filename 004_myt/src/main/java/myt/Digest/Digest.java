package myt.Digest;

public interface Digest  {

    /**
    * Return the algorithm name
    *
    * @return the algorithm name
    */
   public String getAlgorithmName();

   /**
    * Return the size, in bytes, of the digest produced by this message digest.
    *
    * @return the size, in bytes, of the digest produced by this message digest.
    */
   public int getDigestSize();

   /**
    * Add a single byte to the digest.
    *
    * @param in
    *            the single byte to digest.
    * */
   public void update(byte in);

   /**
    * Add <i>len</i> bytes to the digest, from the array <i>in</i> starting at
    * <i>inOff</i>.
    *
    * @param in
    *            the input byte array.
    * @param inOff
    *            the offset into <i>in</i> where to start.
    * @param len
    *            the length of data to add.
    */
   public void update(byte[] in, int inOff, int len);

   /**
    * Close the digest, producing the final digest value. The doFinal call
    * leaves the digest reset.
    *
    * @param out
    *            the array the digest is to be copied into.
    * @param outOff
    *            the offset into the out array the digest is to start at.
    */
   public int doFinal(byte[] out, int outOff);

   /**
    * Reset the digest back to it's initial state.
    */
   public void reset();
}
