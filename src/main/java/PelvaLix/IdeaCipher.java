package PelvaLix;

// A block cipher with 8-byte blocks and a 52-entry expanded key

class IdeaCipher extends BlockCipherBase {
    private short[] expandedKey = new short[52];

    /**
     * Block size and IV size are both 8 bytes. The key is expanded once here and reused for every
     * block.
     */
    IdeaCipher(byte[] key, byte[] iv, int cipherMode, int paddingMode) {
        super(iv, 8, 8, cipherMode, paddingMode);
        IdeaUtil.expandKey(key, expandedKey);

        canTransformMultipleBlocks = true;
        canReuseTransform = true;
    }

    // transform the current 8-byte block with the expanded key

    @Override
    protected void transform() throws Exception {
        IdeaUtil.processBlock(block, expandedKey);
    }
}
