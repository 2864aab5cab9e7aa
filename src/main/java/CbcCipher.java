public final class CbcCipher implements BlockCipher {

  private byte[] iv;
  private byte[] chainBuffer;
  private int blockSize;

  private BlockCipher cipher = null;

  public CbcCipher(BlockCipher cipher) {
    super();
    this.cipher = cipher;
    blockSize = cipher.getBlockSize();
    iv = new byte[blockSize];
    chainBuffer = new byte[blockSize];
  }

  /**
   * Sets the key to the underlying block cipher
   *
   * @param key the key used in the underlying block cipher
   */
  public final void setKey(ByteData key) {
    reset();
    cipher.setKey(key);
  }


  /**
   * Simply returns the block size of the underlying block cipher
   *
   * @return The block size of the underlying block cipher (exactly)
   */
  public final int getBlockSize() {
    return cipher.getBlockSize();
  }


  /**
   * Processes a single block in CBC-encryption-mode
   *
   * @param in     Input array
   * @param inOff  Offset at which the data should be read
   * @param out    Output array
   * @param outOff Offset at which the data should be written
   * @return Number of bytes written to the output array
   */
  public final int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
    return encryptBlock(in, inOff, out, outOff);
  }

  /**
   * Resets the chaining buffer to the initial value
   */
  public final void reset() {
    System.arraycopy(iv, 0, chainBuffer, 0, iv.length);
  }


  /**
   * Performs a single encryption step with cipher
   * block chaining (CBC)
   *
   * @param in     Input array
   * @param inOff  Offset from which the data should be read.
   * @param out    Output array
   * @param outOff Offset from which the data should be written.
   * @return The number of bytes written to the output array
   */
  private int encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {

    // XOR the buffer with the input data
    for (int i = 0; i != blockSize; i++) {
      chainBuffer[i] ^= in[inOff + i];
    }

    // Process the block
    int resultLength = cipher.processBlock(chainBuffer, 0, out, outOff);

    // Copy the bytes from output to chainBuffer
    System.arraycopy(out, outOff, chainBuffer, 0, chainBuffer.length);

    return resultLength;
  }


}
