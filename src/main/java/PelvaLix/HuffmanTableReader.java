/*
 * Reads a dynamic Huffman block header in the DEFLATE layout, step by step. readHeader is a
 * resumable state machine: the state field records how far it got, so when the InputSource returns
 * -1 it returns false, and a later call continues from the same step. The header yields counts,
 * then the code-length code lengths that build codeLengthDecoder. readCodeLengths uses that
 * decoder to fill allLengths, which is split into the literal and distance tables used by
 * literalDecoder and distanceDecoder. Those two need readHeader to have returned true first.
 */
package PelvaLix;

public class HuffmanTableReader
{
	private static int[] codeLengthOrder = new int[19];
	private int literalCount;
	private int distanceCount;
	private byte[] literalLengths;
	private byte[] distanceLengths;
	private byte[] allLengths;
	private byte[] codeLengthLengths;
	private HuffmanDecoder codeLengthDecoder;

	/**
	 * index is the next slot to fill in whichever length array is being read; symbol is the last
	 * decoded code-length symbol, kept across calls while phase is 7.
	 */
	int index, symbol;

	byte prevByte = 0;

	// phase 6: a new symbol must be read; phase 7: the current symbol is pending.
	int state, phase, codeLengthCount;

	// Order in which the code length code lengths are stored in the header.
	public int[] createCodeLengthOrder()
	{
		int[] codeLengthOrder = new int[19];
    codeLengthOrder[0] = 16;
    codeLengthOrder[1] = 17;
    codeLengthOrder[2] = 18;
    codeLengthOrder[3] = 0;
    codeLengthOrder[4] = 8;
    codeLengthOrder[5] = 7;
    codeLengthOrder[6] = 9;
    codeLengthOrder[7] = 6;
    codeLengthOrder[8] = 10;
    codeLengthOrder[9] = 5;
    codeLengthOrder[10] = 11;
    codeLengthOrder[11] = 4;
    codeLengthOrder[12] = 12;
    codeLengthOrder[13] = 3;
    codeLengthOrder[14] = 13;
    codeLengthOrder[15] = 2;
    codeLengthOrder[16] = 14;
    codeLengthOrder[17] = 1;
    codeLengthOrder[18] = 15;
    return codeLengthOrder;
	}
	
	public HuffmanTableReader()
	{
		codeLengthOrder = createCodeLengthOrder();
		
		this.state = 0;
	}

	boolean readCodeLengths( InputSource inputSource, byte[] codeLengths, HuffmanDecoder codeLengthTree ) throws ArrayIndexOutOfBoundsException
	{
		while ( index < codeLengths.length )
		{
			if ( phase == 6 )
			{
				symbol = codeLengthTree.decodeSymbol( inputSource );
				if ( symbol == -1 )
					return false;
				phase = 7;
			}

			// Symbols 0 to 15 are plain lengths; 16, 17 and 18 are run codes whose extra bits give
			// the repeat count.
			switch ( symbol )
			{
			case 16:
				// Repeat the previous length 3 to 6 times.
				byte b = codeLengths[index - 1];
				int repeat = 3 + inputSource.readBits( 2 );
				// A readBits result of -1 makes the count 3 + -1 = 2, so the extra bits are not
				// there yet; phase stays 7, and the next call reuses the same symbol.
				if ( repeat == 2 )
					return false;
				phase = 6;
				// A run that passes the end of codeLengths, or a 16 at index 0, throws
				// ArrayIndexOutOfBoundsException, which readHeader turns into error 101.
				for ( int k = 0; k < repeat; k++ )
				{
					codeLengths[index++] = b;

				}
				break;
			case 17:
				// Repeat a zero length 3 to 10 times.
				repeat = 3 + inputSource.readBits( 3 );
				if ( repeat == 2 )
					return false;
				phase = 6;
				for ( int k = 0; k < repeat; k++ )
				{
					codeLengths[index++] = 0;
				}
				break;
			case 18:
				// Repeat a zero length 11 to 138 times.
				repeat = 11 + inputSource.readBits( 7 );
				if ( repeat == 10 )
					return false;
				phase = 6;
				for ( int k = 0; k < repeat; k++ )
				{
					codeLengths[index++] = 0;
				}
				break;
			default:
				codeLengths[index++] = (byte) symbol;
				phase = 6;

			}
		}

		return true;
	}

	public boolean readHeader( InputSource inputSource ) throws AS2Exception
	{
		try
		{
			// Cases fall through on purpose: each step stores its result and advances state before
			// the next, so a resumed call skips the steps already finished.
			switch ( state )
			{
			case 0:
				int n = inputSource.readHeaderBits( 5 );
				if ( n == -1 )
					return false;
				// Five bits give 257 to 288 literal/length codes; the next fields give 1 to 32
				// distance codes and 4 to 19 code-length codes.
				literalCount = n + 257;
				state = 1;
				
			case 1:
				n = inputSource.readHeaderBits( 5 );
				if ( n == -1 )
					return false;
				distanceCount = n + 1;
				state = 2;
				
				allLengths = new byte[literalCount + distanceCount];
				
			case 2:
				n = inputSource.readHeaderBits( 4 );
				if ( n == -1 )
					return false;
				codeLengthCount = n + 4;
				codeLengthLengths = new byte[19];
				index = 0;
				state = 3;
				
			case 3:
				while ( index < codeLengthCount )
				{
					n = inputSource.readBits( 3 );
					if ( n == -1 )
						return false;
					// The lengths arrive in the permuted order from createCodeLengthOrder; entries
					// that are never sent stay 0.
					codeLengthLengths[codeLengthOrder[index++]] = (byte) n;
				}
				codeLengthDecoder = new HuffmanDecoder( codeLengthLengths );
				index = 0;
				state = 4;
				phase = 6;
				
			case 4:
				if ( !readCodeLengths( inputSource, allLengths, codeLengthDecoder ) )
					return false;
				literalLengths = new byte[literalCount];
				distanceLengths = new byte[distanceCount];
				System.arraycopy( allLengths, 0, literalLengths, 0, literalLengths.length );
				System
						.arraycopy( allLengths, literalLengths.length, distanceLengths, 0, distanceLengths.length );

			}
			return true;
		}
		catch ( Exception e )
		{
			if ( e instanceof AS2Exception )
				throw (AS2Exception) e;
			throw new AS2Exception( 101, "Error in file header" );
		}
	}

	public HuffmanDecoder literalDecoder() throws AS2Exception
	{
		return new HuffmanDecoder( literalLengths );
	}

	public HuffmanDecoder distanceDecoder() throws AS2Exception
	{
		return new HuffmanDecoder( distanceLengths );
	}
}
