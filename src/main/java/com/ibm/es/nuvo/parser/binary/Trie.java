package com.ibm.es.nuvo.parser.binary;

import java.util.ArrayList;
import java.util.List;

/**
 *  A Trie to hold the magic numbers
 *
 */
public class Trie 
{
	private TrieNode root;
	private int maxWordLength = 0; // the longest word in the Trie
	
	/**
	 * Each node allocates 256 child slots, one per unsigned byte value, so memory grows with the
	 * number of nodes rather than with the number of children used.
	 */
	public class TrieNode
	{
		private TrieNode parent;
		private TrieNode[] children; 
		/**
		 * Starts true and becomes false once any child is added, so getWords can skip scanning the
		 * children of end nodes.
		 */
		private boolean isLeaf; // true if this node is a leaf
		private boolean isWord; // true if this node is a word
		private byte bytte; // the byte that this node represents
		private MagicNumber magicNumber;
		
		public TrieNode()
		{
			children = new TrieNode[256];
			isLeaf = true;
			isWord = false;
		}
		
		public TrieNode(byte b)
		{
			this();
			this.bytte = b;
		}
		
		/**
		 * Throws an IndexOutOfBoundsException on an empty word. A duplicate signature replaces the
		 * earlier MagicNumber stored at the same node.
		 */
		protected void addWord(MagicNumber number, byte[] word)
		{
			isLeaf = false;
			
			// Masks the byte to 0..255 so negative bytes index the child array correctly, e.g.
			// (byte)0xFF indexes slot 255.
			int charPos = 0xFF & word[0];
			
			if (children[charPos] == null)
			{
				children[charPos] = new TrieNode(word[0]);
				children[charPos].parent = this;
			}
			
			if (word.length > 1)
			{
				byte[] newArray = new byte[word.length - 1];
				System.arraycopy(word, 1, newArray, 0, word.length - 1);
				children[charPos].addWord(number, newArray);
			}
			else
			{
				children[charPos].isWord = true;
				children[charPos].magicNumber = number;
			}
		}
		
		protected TrieNode getNode(byte c) 
		{
			return children[(0xFF & c)];
		}
		
		/**
		 * Get the words that this node leads to
		 */
		protected List<MagicNumber> getWords()
		{
			List<MagicNumber> list = new ArrayList<MagicNumber>();
			
			if (this.isWord)
			{
				list.add(magicNumber);
			}
			
			if (!isLeaf)
			{
				for (int i = 0; i < children.length; i++)
					if (children[i] != null)
						list.addAll(children[i].getWords());
			}
			
			return list;
		}
		
		public String toString()
		{
			if (parent == null)
				return "";
			else
				return parent.toString() + new String(bytesToHex(new byte[] {bytte})) + " ";
		}
	}
	
	public int getMaxWordLength()
	{
		return maxWordLength;
	}
	
	/**
	 * C'tor
	 */
	public Trie()
	{
		root = new TrieNode();
	}
	
	/**
	 * Add a magic number to the trie
	 */
	public void addWord(MagicNumber number)
	{
		// Tracks the longest signature, which FileSignatureMatcher uses to cap its prefix search.
		if (number.getSignature().length > maxWordLength)
			maxWordLength = number.getSignature().length;
		
		root.addWord(number, number.getSignature());
	}
	
	/**
	 * Get the words beginning with the given prefix
	 */
	public List<MagicNumber> getWords(byte[] prefix)
	{
		TrieNode lastNode = root;
		
		for (int i = 0; i < prefix.length; i++)
		{
			lastNode = lastNode.getNode(prefix[i]);
			
			if (lastNode == null)
				return new ArrayList<MagicNumber>();
		}
		
		return lastNode.getWords();
	}
	
	private final static char[] kDigits = { '0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	/**
	 * Convert a byte array to a hex representation
	 * @param raw
	 * @return the hex array
	 */
	public static char[] bytesToHex(byte[] raw) 
	{
		final int length = raw.length;
		final char[] hex = new char[length * 2];
		for (int i = 0; i < length; i++) 
		{
			final int value = (raw[i] + 256) % 256;
			final int highIndex = value >> 4;
			final int lowIndex = value & 0x0f;
			hex[i * 2 + 0] = kDigits[highIndex];
			hex[i * 2 + 1] = kDigits[lowIndex];
		}
		return hex;
	}
	
	// test
	public static void main(String[] args)
	{
		Trie trie = new Trie();
		
		MagicNumber number1 = new MagicNumber();
		number1.setSignature("50 4B 03 04 14 00 06 00");
		trie.addWord(number1);

		MagicNumber number2 = new MagicNumber();
		number2.setSignature("50 4B 04 14 00");
		trie.addWord(number2);		
		
		MagicNumber number3 = new MagicNumber();
		number3.setSignature("50 4B");
		trie.addWord(number3);	
		
		// test
		trie.getWords(new byte[] {0x50, 0x4B, 0x03, 0x05});		
	}
}
