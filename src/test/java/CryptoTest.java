/*
 * Checks the cipher chain in three layers. First, the RC6 engine on its own is compared against a
 * known output. Second, BlockBuffer's padding is checked through a 4-byte cipher that copies its
 * input. Third, Cipher.encrypt's hex output of RC6 in CBC mode with padding is compared for a
 * fixed key and message.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The cipher chain that every encrypted request rests on. */
public class CryptoTest
{
    /** A block cipher that copies its input, so that BlockBuffer's output shows the padding. */
    private static final class Copy implements BlockCipher
    {
        public void setKey(ByteData key) {}
        public int getBlockSize() { return 4; }
        public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
        {
            System.arraycopy(in, inOff, out, outOff, 4);
            return 4;
        }
    }

    /**
     * getOutputSize sizes the array, update writes the whole blocks, and doFinal writes the padded
     * last block. The assertion checks that the two counts together fill the array exactly.
     */
    private static byte[] pad(byte[] in)
    {
        BlockBuffer buffer = new BlockBuffer(new Copy());
        byte[] out = new byte[buffer.getOutputSize(in.length)];
        int len = buffer.update(in, 0, in.length, out, 0);
        assertEquals(out.length, len + buffer.doFinal(out, len));
        return out;
    }

    @Test
    public void rc6EngineMatchesThePublishedVector()
    {
        Rc6Cipher engine = new Rc6Cipher();
        engine.setKey(new ByteData(new byte[16]));
        byte[] out = new byte[16];
        engine.processBlock(new byte[16], 0, out, 0);
        // The Cipher is built here only for its toHex, which turns the 16 output bytes into 32 hex
        // digits.
        assertEquals("8fc3a53656b1f778c129df4e9848a41e", new String(new Cipher("k", true).toHex(out)));
    }

    @Test
    public void wholeBlocksGainAWholeBlockOfPaddingAndATailIsPaddedWithItsCount()
    {
        // 8 bytes are two whole 4-byte blocks, so a full block of four 4s is added. 5 bytes leave
        // a 1-byte tail, which is padded with three bytes of value 3 to reach 8.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 4, 4, 4, 4}, pad(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 3, 3, 3}, pad(new byte[] {1, 2, 3, 4, 5}));
    }

    @Test
    public void encryptGivesTheHexOfRc6CbcWithPadding()
    {
        // The 63-byte message pads to 64 bytes, which is four 16-byte RC6 blocks and 128 hex
        // digits.
        assertEquals("061ab4b3a34a3d2e849135ade6f458e630e91361d9b748a4d1522c06f873533c"
                + "6c11b449643a904a982056f83b4dcc139f4e7e3a7bd809de5994a37531ab8a47",
                new Cipher("8765432187654321", true).encrypt(
                        "447700900123+447700900456:Hello there, this is a longer message".getBytes()));
    }
}
