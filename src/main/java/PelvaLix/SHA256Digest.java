/*
 * Computes SHA-256 incrementally. update copies bytes into a 64-byte buffer, processBlock
 * compresses each full block into the eight-word state, and getDigest pads once and writes the
 * state out big-endian. The buffer, its position, the bit count and the padded flag are shared by
 * these steps, and reset restores them for a new message.
 */
package PelvaLix;

public class SHA256Digest extends DigestBase implements Cloneable{
  /**
   * The standard's 64 round constants, one added in each round of processBlock.
   */
  public static final int[] roundConstants = new int[]{
  0x428A2F98,0x71374491,0xB5C0FBCF,0xE9B5DBA5,0x3956C25B,0x59F111F1,0x923F82A4,0xAB1C5ED5,
  0xD807AA98,0x12835B01,0x243185BE,0x550C7DC3,0x72BE5D74,0x80DEB1FE,0x9BDC06A7,0xC19BF174,
  0xE49B69C1,0xEFBE4786,0x0FC19DC6,0x240CA1CC,0x2DE92C6F,0x4A7484AA,0x5CB0A9DC,0x76F988DA,
  0x983E5152,0xA831C66D,0xB00327C8,0xBF597FC7,0xC6E00BF3,0xD5A79147,0x06CA6351,0x14292967,
  0x27B70A85,0x2E1B2138,0x4D2C6DFC,0x53380D13,0x650A7354,0x766A0ABB,0x81C2C92E,0x92722C85,
  0xA2BFE8A1,0xA81A664B,0xC24B8B70,0xC76C51A3,0xD192E819,0xD6990624,0xF40E3585,0x106AA070,
  0x19A4C116,0x1E376C08,0x2748774C,0x34B0BCB5,0x391C0CB3,0x4ED8AA4A,0x5B9CCA4F,0x682E6FF3,
  0x748F82EE,0x78A5636F,0x84C87814,0x8CC70208,0x90BEFFFA,0xA4506CEB,0xBEF9A3F7,0xC67178F2
  };
  /**
   * The running hash words: reset loads the standard initial values, and each processBlock adds
   * its result into them.
   */
  protected int[] state = new int[8];
  
  private int bufferPos = 0;
  private byte[] buffer = new byte[64];
  
  /**
   * Together these form the 64-bit message length in bits, stored as two ints. lengthLow grows by
   * 8 per byte and wraps to 0 after 536870912 bytes, which carries 1 into lengthHigh.
   */
  private int lengthHigh = 0;
  private int lengthLow = 0;
  
  private boolean padded = false;
  /**
   * Set once the whole 64-bit count wraps; update then takes no more bytes.
   */
  private boolean overflowed = false;

  
  public SHA256Digest(){
    hashSizeBits = 256;
    // reset declares a checked exception, so it has to be caught here; any failure is swallowed.
    try{
      reset();
    }catch(Exception de){}
  }
  
  /**
   * Copies each field element by element into the target's own arrays, so a clone continues
   * hashing without sharing buffers with this object.
   */
  protected void copyTo(SHA256Digest st){
    int i=0;
    for (i=0; i<state.length; i++) st.state[i] = state[i];
    
    st.bufferPos = this.bufferPos;
    for (i=0; i<buffer.length; i++){ st.buffer[i] = buffer[i]; }
    
    st.lengthHigh = this.lengthHigh;
    st.lengthLow = this.lengthLow;
    
    st.padded = this.padded;
    st.overflowed = this.overflowed;
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException{
    SHA256Digest clone = new SHA256Digest();
    copyTo(clone);
    return clone;
  }
  
  /**
    * Reset 
    */
  @Override
  public void reset() throws DigestException {
    lengthHigh = lengthLow = bufferPos = 0;

    state[0] = 0x6A09E667;
    state[1] = 0xBB67AE85;
    state[2] = 0x3C6EF372;
    state[3] = 0xA54FF53A;
    state[4] = 0x510E527F;
    state[5] = 0x9B05688C;
    state[6] = 0x1F83D9AB;
    state[7] = 0x5BE0CD19;
    
    padded = false;
    overflowed = false;
  }
  
  /**
   * Uses >>> so no sign bits are shifted in; s is between 2 and 25 at every call.
   */
  private int rotateRight(int i, int s){ return (i >>> s) | (i << (32 - s)); }
  
  @Override
  protected byte[] getDigest(){
    
    // Padding runs only once, so repeated calls return the same digest instead of hashing the
    // padding again.
    if ( !padded ){
      pad();
      
      for (int i=0; i < buffer.length; i++){ buffer[i] = 0; }
      lengthLow = lengthHigh = 0;
      padded = true;
    }
    
    hashValue = new byte[hashSizeBits / 8];
    for (int i=0; i<hashValue.length; i++){
      // Byte i comes from word i>>>2, most significant byte first. For i=5 that is state[1] >>>
      // 16.
      hashValue[i] = (byte)(state[i >>> 2] >>> (( 3 - (i & 3) ) << 3) );
    }
    return hashValue;
  }
  
  @Override
  protected void update(byte[] input, int offset, int len){
    if ( input == null ) throw new NullArgumentException("data");
    
    // Takes one byte at a time so that the length count and block boundaries stay exact.
    while ( len > 0 && !overflowed ){
      len--;
      
      buffer[bufferPos++] = input[ offset++ ];
      
      lengthLow += 8;
      if ( lengthLow == 0 ){
        lengthHigh++;
        if ( lengthHigh == 0 ){
          overflowed = true;
        }
      }
      
      // processBlock resets bufferPos, so the buffer never holds more than 64 bytes.
      if ( bufferPos == 64 ){
        processBlock();
      }
    }
  }

  
  private void processBlock(){
    int[] W = new int[64];
    for (int i=0; i < 16; i++){
      // Java bytes are signed, so each shifted byte is masked to drop sign extension. For example,
      // byte 0x80 at offset 3 is -128, and the 0xFF mask turns it into 0x80.
      W[i] = buffer[(i*4)    ] << 24 & ~0x00FFFFFF;
      W[i] |= buffer[(i*4) + 1] << 16 &  0x00FF0000;
      W[i] |= buffer[(i*4) + 2] << 8  &  0x0000FF00;
      W[i] |= buffer[(i*4) + 3]       &  0x000000FF;
    }
    // Expands the 16 input words into the 64-word message schedule with the standard's sigma
    // functions.
    for (int i=16; i < 64; i++){
      int s0 = rotateRight(W[i-15], 7) ^ 
               rotateRight(W[i-15],18) ^ 
               (W[i-15] >>> 3);
      int s1 = rotateRight(W[i-2],17) ^ 
               rotateRight(W[i-2],19) ^ 
               (W[i-2] >>> 10);
      W[i] = W[i-16] + s0 + W[i-7] + s1;
    }
    
    int a = state[0],
        b = state[1],
        c = state[2],
        d = state[3],
        e = state[4],
        f = state[5],
        g = state[6],
        h = state[7];
        
    // Runs 64 rounds; int addition wraps modulo 2^32, as the algorithm requires.
    for (int i=0; i < 64; i++){
      int S0  = rotateRight(a, 2) ^
                rotateRight(a,13) ^ 
                rotateRight(a,22);
      int Ma  = (a & b) ^
                (a & c) ^
                (b & c);
      int t2  = S0 + Ma;
      int S1  = rotateRight(e, 6) ^
                rotateRight(e,11) ^
                rotateRight(e,25);
      int Ch  = (e & f) ^
                (~e & g);
      int t1  = h + S1 + Ch + roundConstants[i] + W[i];
      
      h = g;
      g = f;
      f = e;
      e = d + t1;
      d = c;
      c = b;
      b = a;
      a = t1 + t2;
    }
    
    // Adds the round results back into the state, so each block builds on all earlier ones.
    state[0] += a;
    state[1] += b;
    state[2] += c;
    state[3] += d;
    state[4] += e;
    state[5] += f;
    state[6] += g;
    state[7] += h;
    
    bufferPos = 0;
  }
  
  private void pad(){
      // No room left for the 0x80 byte and the 8 length bytes: pad an extra block.
      if (bufferPos > 55){
        buffer[bufferPos++] = (byte)(1 << 7);
        
        while (bufferPos < buffer.length){ buffer[bufferPos++] = 0; }
        processBlock();
        
        // processBlock has reset bufferPos to 0, so this fills a fresh block with zeros up to the
        // length field. With 60 bytes buffered, 0x80 goes at 60, zeros at 61 to 63, that block is
        // hashed, then a block of 56 zeros plus the length follows.
        while (bufferPos < 56){ buffer[bufferPos++] = 0; }
      }else{
        buffer[bufferPos++] = (byte)(1 << 7);
        
        // For "abc", 0x80 goes at index 3, zeros fill 4 to 55, and the length 24 goes in bytes 56
        // to 63.
        while (bufferPos < 56){ buffer[bufferPos++] = 0; }
      }
      
      // The bit length is written big-endian, high word first, into the last 8 bytes.
      buffer[56] = (byte)(lengthHigh >>> 24);
      buffer[57] = (byte)(lengthHigh >>> 16);
      buffer[58] = (byte)(lengthHigh >>> 8);
      buffer[59] = (byte)(lengthHigh);
      
      buffer[60] = (byte)(lengthLow >>> 24);
      buffer[61] = (byte)(lengthLow >>> 16);
      buffer[62] = (byte)(lengthLow >>> 8);
      buffer[63] = (byte)(lengthLow);
      processBlock();
  }
}
