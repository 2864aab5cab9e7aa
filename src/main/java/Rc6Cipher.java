/**
 * The RC6 block cipher: four 32-bit words, 20 rounds;
 * can be used in combination with the CbcCipher.
 */
public final class Rc6Cipher implements BlockCipher {

  private int[] subkeys = null; // Expanded key (NULL until key is set)

  public final int getBlockSize() {
    return 16; // four 32-bit words
  }

  public final void setKey(ByteData key) {
    expandKey(key.getData());
  }


  public final int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
    return encryptBlock(in, inOff, out, outOff);
  }

  /**
   * Key expansion
   */
  private void expandKey(byte[] masterKey) {

    // Convert the 8 bit key to a 32 bit integer array
    int[] integerVector = null;
    {
      int wordLength = 4;

      integerVector = new int[(masterKey.length + wordLength - 1) / wordLength];

      for (int i = masterKey.length - 1; i >= 0; i--) {
        integerVector[i / wordLength] =
            (integerVector[i / wordLength] << 8) + (masterKey[i] & 0xff);
      }
    }

    // Initalise the subkeys with the specified constants
    subkeys = new int[2 * (rounds + 2)];
    subkeys[0] = constants[0];
    for (int i = 1; i < subkeys.length; i++) {
      subkeys[i] = subkeys[i - 1] + constants[1];
    }

    // Run the expansion algorithm
    int run =
        (integerVector.length > subkeys.length) ?
        3 * integerVector.length : 3 * subkeys.length;
    int A = 0, B = 0;
    for (int i = 0, i1 = 0, i2 = 0; i < run; i++) {
      int accu = (A = subkeys[i1] = rotateLeft(subkeys[i1] + A + B, 3));
      accu += B;
      B = integerVector[i2] =
          rotateLeft(integerVector[i2] + A + B, accu);
      i1 = (1 + i1) % subkeys.length;
      i2 = (1 + i2) % integerVector.length;
    }
    // The key has now been expanded to a data structure
    // dependent of the size of the encryption block
    // and the number of rounds
  }

  /**
   * Encryption of one 16-byte block
   */
  private int encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {

    // Transfer the input bytes to four 32 bit words
    int iA = loadWord(in, inOff);
    int iB = loadWord(in, inOff + 4);
    int iC = loadWord(in, inOff + 8);
    int iD = loadWord(in, inOff + 12);

    iB += subkeys[0];
    iD += subkeys[1];
    for (int k = 1; k <= rounds; k++) {
      int iAccuT1 = rotateLeft(iB * (2 * iB + 1), 5);
      int iAccuT2 = rotateLeft(iD * (2 * iD + 1), 5);

      int iNewD = rotateLeft(iA ^ iAccuT1, iAccuT2) + subkeys[2 * k];
      int iNewB = rotateLeft(iC ^ iAccuT2, iAccuT1) + subkeys[2 * k + 1];

      // Rotate the words: (A, B, C, D) = (B, C', D, A')
      iA = iB;
      iB = iNewB;
      iC = iD;
      iD = iNewD;
    }

    iA = iA + subkeys[2 * rounds + 2];
    iC = iC + subkeys[2 * rounds + 3];

    // Transfer the encr. word to the output bytes
    storeWord(iA, out, outOff);
    storeWord(iB, out, outOff + 4);
    storeWord(iC, out, outOff + 8);
    storeWord(iD, out, outOff + 12);

    return getBlockSize();
  }

  private int rotateLeft(int val, int places) {
    return (val << (places & 0x1F)) | (val >>> (32 - (places & 0x1F)));
  }

  /**
   * Load the 4 bytes of the specified array, starting at
   * the offset, to the 32 bit word (least significant byte first)
   */
  private int loadWord(byte[] bytes, int offset) {
    int word = 0;
    for (int i = 3; i > -1; i--) {
      word = (word << 8) + (bytes[i + offset] & 0xff);
    }
    return word;
  }

  /**
   * Store the contents of the words to the specified byte array,
   * starting at the offset position
   */
  private void storeWord(int word, byte[] bytes, int offset) {
    for (int i = 0; i != 4; i++) {
      bytes[i + offset] = (byte) word;
      word >>>= 8;
    }
  }

  private static final int[] constants = {
      /* Initial subkey value and subkey increment */
      0xb7e15163, 0x9e3779b9};

  private static final int rounds = 20;
}
