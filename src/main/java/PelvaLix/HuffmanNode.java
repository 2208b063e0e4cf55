/*
 * Binary tree node for Huffman coding: leaves hold a symbol and its weight, and an internal node
 * sums its children's weights and uses code -1.
 */
package PelvaLix;

class HuffmanNode
{
    
    public int weight;
    public int code;
    public HuffmanNode left;
    public HuffmanNode right;
   
    
    
    public HuffmanNode(int weight, int code)
    {
        this.weight=weight;
        this.code=code;
        left=null;
        right=null;
    }
    
    public HuffmanNode(HuffmanNode left, HuffmanNode right)
    {
        this.left=left;
        this.right=right;
        weight=left.weight+right.weight;
        code=-1;
    }
    
    
    
    
    /**
     * Recursively stores each leaf's depth as its code length in codes[code]. Two leaves under the
     * root get length 1 when the walk starts at 0.
     */
    public void assignCodes(byte[] codes, int bitLength)
    {
        if (left==null)
            codes[code]=(byte)bitLength;
        else
        {
            left.assignCodes(codes, bitLength+1);
            right.assignCodes(codes, bitLength+1);
        }
    }
}
