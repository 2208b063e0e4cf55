package PelvaLix;

/*
	Cipher engine working on 8-byte blocks with two or three key schedules.
*/
class TripleDesEngine extends CipherBase
{
	TripleDesEngine(
		byte [] secretKey, byte [] iv, int mode, int padding)
	{		
		// Field initializers run after this super call returns, so the key-word arrays already
		// exist when they are loaded below.
		super(iv, 8, 8, mode, padding);
		
		// Load the key words from the key bytes.
		CipherKeyUtil.loadWords(secretKey, 0, keyWords1);
		CipherKeyUtil.loadWords(secretKey, 8, keyWords2);

		// A 24-byte key fills a third schedule. With a 16-byte key, the third schedule is the same
		// array as the first.
		if (secretKey.length == 24)
		{		
			keyWords3 = new int[32];
			
			CipherKeyUtil.loadWords(secretKey, 16, keyWords3);
		}
		else
		{
			keyWords3 = keyWords1;
		}
		
		initialized = keyLoaded = true;
	}
	

	@Override
	protected void processBlock() throws Exception
	{
		// Modes 3 and 4 encrypt. Every other value decrypts.
		switch(mode)
		{
			case 4:
			case 3:

			TripleDesCore.encryptBlock( block , keyWords1 , keyWords2  , keyWords3 ) ;

			break ;

			default:

			TripleDesCore.decryptBlock(block, keyWords1, keyWords2, keyWords3) ;
		}
	}

	
	private int [] keyWords1 = new int[32];
	private int [] keyWords2 = new int[32];
	private int [] keyWords3 = new int[32];
}
