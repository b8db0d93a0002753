/*
 * Checks whether brackets, braces, parentheses and quote characters in a string nest correctly,
 * scanning the whole string in the constructor. Openers go on a stack and the matching closer pops
 * them. A double or single quote opens or closes depending on whether the same quote is on top.
 * The first mismatch stops the scan and is written into the single shared Error, read later
 * through isMatching and getError.
 */
package com.ibm.es.nuvo.search.query;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class BalancedSymbolsValidator
{

  /**
   * Stack entry pairing a symbol with its zero-based index in the scanned string.
   */
  public class BalancedSymbol
  {
    private int position;
    private char symbol;

    public BalancedSymbol(int position, char symbol)
    {
      this.position = position;
      this.symbol = symbol;
    }

    public int getPosition()
    {
      return position;
    }

    public char getSymbol()
    {
      return symbol;
    }

    public void setPosition(int position)
    {
      this.position = position;
    }

    public void setSymbol(char symbol)
    {
      this.symbol = symbol;
    }

  }

  public class Error
  {

    private int position;
    private String symbol;
    /**
     * True when a closer met an empty stack; false when an opener was left unclosed or was closed
     * by the wrong symbol.
     */
    private boolean isCloser; // no balanced opening

    public boolean isCloser()
    {
      return isCloser;
    }

    public void setCloser(boolean isCloser)
    {
      this.isCloser = isCloser;
    }

    /**
     * Reads the outer validator's string; true only when the symbol has a non-space character on
     * both sides, e.g. '(' in a(b gives true, in a (b false.
     */
    public boolean isCandidate4Escaping()
    {
      if (position == 0 || position == balancedString.length() - 1)
        return false;
      else
      {
        if (Character.isSpaceChar(balancedString.charAt(position - 1)) || Character.isSpaceChar(balancedString.charAt(position + 1)))
          return false;
        else
          return true;

      }
    }

    public int getPosition()
    {
      // Stored index is zero-based; this returns it one-based for display.
      return position + 1;
    }

    public String getSymbol()
    {
      return symbol;
    }

    public void setPosition(int position)
    {
      this.position = position;
    }

    public void setSymbol(String symbol)
    {
      this.symbol = symbol;
    }

  }

  /**
   * Quotes are keys in both maps, which is how add(char, int) tells them apart from brackets.
   */
  private static Map<Character, Character> BALANCED_SYMBOLS_LEFT;
  private static Map<Character, Character> BALANCED_SYMBOLS_RIGHT;
  static
  {
    BALANCED_SYMBOLS_LEFT = new HashMap<Character, Character>();
    BALANCED_SYMBOLS_RIGHT = new HashMap<Character, Character>();
    BALANCED_SYMBOLS_LEFT.put('[', ']');
    BALANCED_SYMBOLS_LEFT.put('(', ')');
    BALANCED_SYMBOLS_LEFT.put('{', '}');
    BALANCED_SYMBOLS_LEFT.put('"', '"');
    BALANCED_SYMBOLS_LEFT.put('\'', '\'');

    BALANCED_SYMBOLS_RIGHT.put(']', '[');
    BALANCED_SYMBOLS_RIGHT.put(')', '(');
    BALANCED_SYMBOLS_RIGHT.put('}', '{');
    BALANCED_SYMBOLS_RIGHT.put('"', '"');
    BALANCED_SYMBOLS_RIGHT.put('\'', '\'');
  }

  private String balancedString = null;
  private boolean hasAnyBalancedSymbols = false; // [ ] or ( )
  private Stack<BalancedSymbol> stack = null;

  /**
   * Set to false at the first error and never reset; it also ends the loop in add(String).
   */
  private boolean isBalancedString = true;
  private Error error = null;

  public BalancedSymbolsValidator(String balancedString)
  {
    this.balancedString = balancedString;
    this.stack = new Stack<BalancedSymbol>();
    this.error = new Error();
    add(this.balancedString);
  }

  public Error getError()
  {
    return error;
  }

  public void setError(Error error)
  {
    this.error = error;
  }

  public boolean isMatching()
  {
    return this.isBalancedString && this.stack.isEmpty();
  }

  public void add(char c, int position)
  {
    Character left_symbol = leftMatch(c);
    Character right_symbol = rightMatch(c);
    // Only quotes reach this branch, since only they are in both maps.
    if ((left_symbol != null && right_symbol != null && right_symbol.equals(left_symbol)))
    {
      if (!stack.isEmpty())
        handleMaybeRight(position, right_symbol);
      else
        handleLeft(c, position, left_symbol);
    } else
    {
      // For a bracket exactly one symbol is non-null, so one call acts; other characters make both
      // calls do nothing.
      handleLeft(c, position, left_symbol);
      handleRight(position, right_symbol);
    }
  }

  private void handleMaybeRight(int position, Character right_symbol)
  {
    if (right_symbol != null)
    {
      BalancedSymbol bs = stack.lastElement();
      // A quote closes only the same quote on top; any other top makes it a new opener. Example:
      // "3"' pops at index 2, then pushes the single quote at index 3, left unclosed.
      if (bs.getSymbol() == BALANCED_SYMBOLS_RIGHT.get(right_symbol))
        stack.pop();
      else
        stack.push(new BalancedSymbol(position, right_symbol));
    }
  }

  private void handleRight(int position, Character right_symbol)
  {
    if (right_symbol != null)
    {
      if (stack.isEmpty())
      {
        isBalancedString = false;
        error.setPosition(position);
        error.setSymbol(right_symbol + "");
        error.setCloser(true);
      } else
      {
        BalancedSymbol bs = stack.lastElement();
        // A mismatch, including a bracket inside an open quote, reports the opener. Example:
        // (3+(4*5] stops at ']' index 7 and reports '(' at index 3, shown as position 4.
        if (bs.getSymbol() == BALANCED_SYMBOLS_RIGHT.get(right_symbol))
          stack.pop();
        else
        {
          isBalancedString = false;
          error.setPosition(bs.getPosition());
          error.setSymbol(bs.getSymbol() + "");
          error.setCloser(false);
        }
      }
    }
  }

  private void handleLeft(char c, int position, Character left_symbol)
  {
    if (left_symbol != null && left_symbol.charValue() == c)
    {
      stack.push(new BalancedSymbol(position, left_symbol));
    }
  }

  public void add(String text)
  {
    for (int i = 0; i < text.length() && isBalancedString; i++)
    {
      char c = text.charAt(i);
      // A backslash skips a following balanced symbol; otherwise the backslash itself is scanned
      // and matches nothing, so a second backslash does not escape the first.
      if (c == '\\') // we have an escape
      {
        if ((text.length() > (i + 1)) && isBalancedChar(text.charAt(i + 1)))
          i++;
        else
          add(text.charAt(i), i);
      } else
      {
        add(text.charAt(i), i);
      }
    }
    // Reached only without a mismatch; the innermost open symbol is reported as unclosed.
    if (!stack.isEmpty() && isBalancedString)
    {
      BalancedSymbol bs = stack.lastElement();
      isBalancedString = false;
      error.setPosition(bs.getPosition());
      error.setSymbol(bs.getSymbol() + "");
      error.setCloser(false);
    }
  }

  private boolean isBalancedChar(char c)
  {
    return BALANCED_SYMBOLS_LEFT.containsKey(c) || BALANCED_SYMBOLS_RIGHT.containsKey(c);
  }

  /**
   * Returns the character boxed when it is a key, otherwise null; rightMatch works the same way
   * for closers.
   */
  protected static Character leftMatch(char c)
  {
    if (BALANCED_SYMBOLS_LEFT.containsKey(c))
      return c;
    else
      return null;
  }

  protected static Character rightMatch(char c)
  {
    if (BALANCED_SYMBOLS_RIGHT.containsKey(c))
      return c;
    else
      return null;
  }

  public boolean hasBalancedSymbol()
  {
    return hasAnyBalancedSymbols;
  }

  public Error validate()
  {
    return null;
  }

  public static void main(String[] args)
  {
    String query = "";
    System.out.println("WRONG QUERIES");

    query = "@xmlxp:'/term[.contains(\"inner_term\")] and @xmlxp:'/term[.contain(\"inner_term\")]'";
    test(query);

    query = "3+4*5]\"/6*7";
    test(query);

    query = "(3+(4*5)/6*7";
    test(query);

    query = "(3+(4*5]/6*7";
    test(query);

    query = "(3+{4*5]/6*7";
    test(query);

    query = "{}3+{}4(*5]/6*7";
    test(query);

    query = "{\"3+{}4(*5]/6*7";
    test(query);

    query = "\"3+4*5]/6*7";
    test(query);

    query = "'3+4*5]/6*7";
    test(query);

    query = "'3+4*5' and '/6*7";
    test(query);

    query = "\"3";
    test(query);

    query = "\"3\"'";
    test(query);

    query = "\\\"dog \"cat";
    test(query);

    query = "\\\\\"cat";
    test(query);

    query = "\\\"cat";
    test(query);

    query = "\"cat";
    test(query);

    System.out.flush();
    System.out.println("-------------------------------------");
    System.out.println("Correct with escaped balanced characters");

    query = "\\\"3+{}4*5/6*7";
    test(query);

    query = "3+4*5\\]/6*7";
    test(query);

    query = "\\'3+4*5/6*7";
    test(query);

    query = "'3+4*5' and \\{/6*7";
    test(query);

    query = "'3+4*5' and \\)/6*7";
    test(query);

  }

  public static void test(String query)
  {
    BalancedSymbolsValidator validator = new BalancedSymbolsValidator(query);
    if (!validator.isMatching())
    {
      // isCloser true means a closer had no opener, so the message names the missing opener.
      String isCloser = (validator.getError().isCloser()) ? "opener" : "closer";
      System.err.println("For the query [" + query + "] there is no " + isCloser + " for symbol [" + validator.getError().getSymbol()
          + "] at position:" + validator.getError().getPosition());
    } else
      System.out.println("Balanced query [" + query + "]");
  }

}
