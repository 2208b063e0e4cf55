package PelvaLix;

class CryptWorker extends BlockCipherBase
{
    private int[] expandedKey;
    private int[] state;

    CryptWorker(byte[] key, byte[] salt, int role, int paddingMode)
    {
        super(salt, 8, 8, role, paddingMode);
        expandedKey = Rc4.rc4KeySchedule(key);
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
