/**
 * This interface is implemented by the different block cipher algorithms.<br> <br>
 *
 * A block cipher acts like a "black box" that encrypts a block of plaintext
 * under a key, resulting in a block of ciphertext.
 */
public interface BlockCipher {

    /**
     * Sets the key for this block cipher engine.
     * @param key The key for this block cipher engine.
     */
    public void setKey(ByteData key);


    /**
     * Returns the block size of this block cipher engine in
     * number of bytes.
     * @return The block size of the block cipher engine in number of bytes.
     */
    public int getBlockSize();


    /**
     * Performs a single encryption step
     * @param in The input buffer
     * @param inOffset The offset position of the input buffer
     * @param out The output buffer
     * @param outOffset The offset position in the output buffer
     * @return The number of bytes written to the output array
     */
    public int processBlock(byte[] in, int inOffset, byte[] out, int outOffset);


}
