/*
 * Runs RC4 through the block-cipher base in 8-byte blocks, expanding the key once at construction
 * and passing every block the same state array.
 */
package PelvaLix;

class Rc4Cipher extends BlockCipherBase
{
    private int[] expandedKey;
    private int[] state;

    Rc4Cipher(byte[] key, byte[] iv, int mode, int paddingMode)
    {
        super(iv, 8, 8, mode, paddingMode);
        expandedKey = Rc4.rc4KeySchedule(key);
        // Both state values start at zero; the array lives as long as the cipher, so it is not
        // reset between blocks.
        state = new int[2];
        state[0] = state[1] = 0 ;
        initialized = true;
        blockMode = true;
        ivSet = true;
    }

    @Override
    protected void processBlock() throws Exception
    {
        Rc4.rc4Transform(block, expandedKey, state);
    }
}
