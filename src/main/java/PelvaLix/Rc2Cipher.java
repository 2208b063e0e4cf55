package PelvaLix;

// A block cipher with 8-byte blocks and a 52-entry expanded key

class Rc2Cipher extends BlockCipherBase {
    private short[] expandedKey = new short[52];

    /**
     * Block size and IV size are both 8 bytes. The key is expanded once here and reused for every
     * block.
     */
    Rc2Cipher(byte[] key, byte[] ivs, int cipherMode, int paddingMode) {
        super(ivs, 8, 8, cipherMode, paddingMode);
        Rc2KeyUtil.expandKey(key, expandedKey);

        canTransformMultipleBlocks = true;
        canReuseTransform = true;
    }

    // transform the current 8-byte block with the expanded key

    @Override
    protected void transform() throws Exception {
        Rc2KeyUtil.processBlock(block, expandedKey);
    }
}
