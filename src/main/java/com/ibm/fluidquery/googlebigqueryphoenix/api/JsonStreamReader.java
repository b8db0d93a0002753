package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.StringKey;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ListValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.UdtData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ExecutionHandle;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryClause;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ByteCodec;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Recursive-descent reader for JSON text pulled one character at a time from a BufferedReader. It
 * keeps line, column and character count up to date so that fail() can report where the input went
 * wrong.
 */
public abstract class JsonStreamReader  extends AbstractRowReader
{
    /** line number (zero-based) */
    protected int              line;

    /** column number (zero-based) */
    protected int              column;

    /** number of chars read */
    protected int              charCount;

    /** previous line number */
    protected int              prevLine;

    /** previous colum number*/
    protected int              prevColumn;

    /** was the last character escaped? */
    protected boolean          escaped;

    /**
     * Should non-numeric data be assumed to be unquoted strings?
     */
    protected boolean          lenientStrings;

    /**
     * Set to zero by the constructor; nothing else in this class reads or writes it.
     */
    int                        pending;

    /* value and column interning */
    protected Map<StringKey, String> internedStrings = new HashMap<StringKey, String>();

    /** buffer */
    protected StringBuilder     buffer = new StringBuilder();

    /** is the last number scanned integral? */
    protected boolean           integral = true;

    /** the buffer being read */
    protected BufferedReader   reader;

    /** the number of readers this reader has been given */
    private int                 readerCount;

    public JsonStreamReader(QueryClause query, RequestContext context, PlanContext plan)
    {
        super(query, context, plan);
        pending = 0;
        lenientStrings = true;
    }

    /**
     * StringKey.of wraps the live buffer, and the String is only copied out when the key is new.
     * The shared buffer is reset and reused right after this returns.
     */
    private String intern(StringBuilder buf) {
        StringKey key = StringKey.of(buf);
        return internedStrings.computeIfAbsent(key, (k) -> buf.toString());
    }

    @Override
    public void setRootRecord(ExecutionHandle rec)
    {
        // Every read from here on goes through this reader. mark/reset must work on it, because
        // unread() depends on them.
        reader = rec.getReader();
        readerCount++;
    }

    /**
     * Read a name-value pair
     * @return DataValue
     */
    protected DataValue readNamedElement()
    {
        if (this.logger.isTraceEnabled()) this.logger.log(Level.FINEST, "readNamedDataElement");

        String name = readName();
        expect(':');
        return readElement(name);
    }

    /**
     * read data element
     * @param name the name of the column
     * @return DataValue
     */
    protected DataValue readElement(String name)
    {
        if (logger.isTraceEnabled())
        {
            logger.newEntry();
            logger.withPair("name", name);
            logger.log(Level.FINEST, "readDataElement");
        }

        DataValue value = null;

        // This one character decides the value kind. For a string or a number it has to be pushed
        // back, because those readers consume the first character themselves. The literal readers
        // start after it, since the first letter has already been checked.
        final char ch = peekNonWhitespace();
        if (ch == 'n')                    //null
        {
            expectLiteral("null");
            value = ValueFactory.INSTANCE.nullValue(name);
        }
        else if (ch == '\"')              //read string value
        {
            unread();
            value = ValueFactory.INSTANCE.stringValue(name, readStringText());
        }
        else if (ch == 't')               //boolean: true
        {
            expectLiteral("true");
            // true is built with simpleValue while false uses falseValue.
            value = ValueFactory.INSTANCE.simpleValue(name);
        }
        else if (ch == 'f')               //boolean: false
        {
            expectLiteral("false");
            value = ValueFactory.INSTANCE.falseValue(name);
        }
        else if (ch == '[')               //read array
        {
            value = this.readArray(name);
        }
        else if (ch == '{')               //read object
        {
            value = this.readObject(name);
        }
        else //read numeric or symbol name
        {
            // Anything that is not a quote, n, t, f, [ or { is read as a number. A bare word fails
            // inside readNumberText, because it must start with a digit or '-'.
            unread();
            String s =  readNumberText();

            if (integral)
                try
                {
                    long lng = Long.parseLong( s );
                    // Integral text that fits in 32 bits becomes an int value, otherwise a long.
                    // For example, 2147483648 becomes a long. Integral text too large even for a
                    // long is left to the later fallbacks.
                    if (lng >= Integer.MIN_VALUE && lng <= Integer.MAX_VALUE)
                        value = ValueFactory.INSTANCE.intValue(name, (int) lng);
                    else
                        value = ValueFactory.INSTANCE.longValue(name, lng);
                }
                catch (NumberFormatException e)
                {
                    value = null;
                }
            // With lenientStrings on, which the constructor sets, integral text that did not fit a
            // long comes back as its original text. The double and BigDecimal steps are then skipped.
            if (value == null && lenientStrings && integral)
                value = ValueFactory.INSTANCE.stringValue(name, s);
            if (value == null)
                //try double
                try
                {
                    double dbl = Double.parseDouble(s);
                    value = ValueFactory.INSTANCE.doubleValue(name, dbl);
                }
                catch (NumberFormatException nfe)
                {
                    //blow off error, will try big decimal next
                }
            // BigDecimal is the last parse attempt, and error 9948 is raised if that fails too.
            if (value == null) // try floating_literal
            {
                try
                {
                    BigDecimal number = new BigDecimal(s);
                    value = ValueFactory.INSTANCE.forceValue(name, SqlType.Decimal, number);
                }
                catch (NumberFormatException nfe)
                {
                    fail(9948, s);
                }
            }
        }
        return value;
    }

    /**
     * read array
     * @param name  name of list
     * @return ListValue
     */
    protected ListValue readArray(String name)
    {
        if (logger.isTraceEnabled())
        {
            logger.newEntry();
            logger.withPair("name", name);
            logger.log(Level.FINEST, "readList");
        }
        ListValue list = new ListValue(name);
        // Reading the first non-blank character lets "[ ]" produce an empty list without calling
        // readElement.
        if (']' != peekNonWhitespace())           //non-empty list
        {
            unread();
            // Array elements get an empty name.
            list.add(readElement(""));
            while (accept(','))
                list.add(readElement(""));         //NOSONAR
            expect(']');
        }
        return list;
    }

    /**
     * Read struct, object, udt
     * @param name  name of udt
     * @return  UdtData
     */
    protected UdtData readObject(String name)
    {
        if (logger.isTraceEnabled())
        {
            logger.newEntry();
            logger.withPair("name", name);
            logger.log(Level.FINEST, "readUDT");
        }

        UdtData udt = new UdtData(name);
        // An empty object "{ }" produces a UdtData with no fields. Otherwise every member must be
        // a quoted name, a colon and a value.
        if (peekNonWhitespace() != '}')
        {
            unread();
            do
            {                                       //{
                String id = readName();             //given id
                expect(':');                        //:
                udt.putField(readElement(id));      //g:7
            }                                       //, h:
            while (accept(','));
            expect('}');
        }
        return udt;
    }

    /**
     * expect
     * @param ch the character to expect
     */
    protected void expect(char ch)
    {
        if (logger.isTraceEnabled())
        {
            logger.newEntry();
            logger.withPair("expecting", "'" + ch + "'");
            logger.log(Level.FINEST, "requires");
        }
        // Skips whitespace and consumes the character whether or not it matches. A mismatch raises
        // error 9949 with the expected and found characters.
        final char c = peekNonWhitespace();
        if (c != ch)
            fail(9949, Character.toString(ch), Character.toString(c));
    }

    /**
     * expect
     * @param str the token to expect
     */
    protected void expectLiteral(String str)
    {
        if (logger.isTraceEnabled())
        {
            logger.newEntry();
            logger.withPair("expecting", '"' + str + '"');
            logger.log(Level.FINEST, "requires");
        }

        char[] tok = new char[str.length()];
        int i = 0;
        //first char has been verified
        tok[i++] = str.charAt(0);

        for (; i < str.length(); i++)
        {
            char c = readChar();
            tok[i] = c;
            if (c != str.charAt(i))
            {
                // The insert is the text read before the mismatch, without the bad character. For
                // example, with "nul" followed by x the insert is "nul".
                fail(9949, str, new String(tok, 0, i));
            }
        }
    }

    /**
     * accept
     * @param ch  the character to accept
     * @return boolean, true if matched
     */
    protected boolean accept(char ch)
    {
        if (logger.isTraceEnabled())
        {
            logger.newEntry();
            logger.withPair("expecting", "'" + ch + "'");
            logger.log(Level.FINEST, "accepts");
        }
        if (peekNonWhitespace() == ch)
            return true;
        // unread() can only go back one readChar, and peekNonWhitespace calls readChar once per
        // skipped blank. So on a miss the stream is reset to just before the last character read,
        // not to before any skipped whitespace.
        unread();
        return false;
    }

    /**
     * read sequence of digits resembling a number: [-]{0-9}+[.{0-9}*][(e|E)[+|-]{0-9}*]
     * @return String containing the text
     */
    protected String readNumberText()
    {
        buffer.setLength(0);
        integral = true;

        char ch = readChar();
        if (ch == '-')
        {
            buffer.append(ch);
            ch = readChar();
        }
        if (!Character.isDigit(ch))
            fail(9950, Character.toString(ch));

        buffer.append(ch);
        ch = readChar();

        while (Character.isDigit(ch))
        {
            buffer.append(ch);
            ch = readChar();
        }
        if (ch == '.')
        {
            integral = false;
            buffer.append(ch);
            ch = readChar();

            while (Character.isDigit(ch))
            {
                buffer.append(ch);
                ch = readChar();
            }
        }
        if (ch == 'e' || ch == 'E')
        {
            integral = false;
            buffer.append(ch);
            ch = readChar();
            if (ch == '-' || ch == '+')
            {
                buffer.append(ch);
                ch = readChar();
            }
            while (Character.isDigit(ch))
            {
                buffer.append(ch);
                ch = readChar();
            }
        }
        // The loop always reads one character past the number. That character is pushed back so
        // the next token sees it.
        unread();
        return buffer.toString();
    }

    /**
     * read sequence of characters up to and including the next double quote character (") that is
     * not escaped
     * @return String containing the text
     */
    protected String readStringText()
    {
        //starting double quote should be there
        expect('\"');

        buffer.setLength(0);

        while (true)
        {
            char ch = readChar();
            // An escaped quote (\") is returned as a plain quote with escaped set, so it goes into
            // the text instead of ending the string. readName relies on the same rule.
            if (escaped || ch != '\"')
            {
                buffer.append(ch);
            }
            else
                return buffer.toString();
        }
    }

    /**
     * read sequence of characters up to and including the next double quote character (")
     * @return name value
     */
    protected String readName()
    {
        //starting double quote should be there
        expect('\"');

        buffer.setLength(0);

        while (true)
        {
            char ch = readChar();
            if (escaped || ch != '\"')
                buffer.append(ch);
            else
            {
                return intern(buffer);
            }
        }
    }

    /**
     *  Pull next character, skipping white space
     *  @return next character
     */
    protected char peekNonWhitespace()
    {
        char ch;
        do
        {
            ch = readChar();
        }
        while (Character.isWhitespace(ch));
        return ch;
    }

    /**
     *  Read next character, expanding escape sequences
     *  @return next character
     */
    protected char readChar()
    {
        return (char) readRaw(true);
    }

    /**
     *  Read next character, expanding escape sequences
     * @param ioerr flag on whether to fail at end of input
     *  @return value representation of the next character
     */
    protected int readRaw(boolean ioerr)
    {
        int i = -1;
        try
        {
            prevLine = line;
            prevColumn = column;
            reader.mark(6);             //allow 6 to support undo in unicode case
            i = reader.read();
            charCount++;
            switch(i)
            {
                case '\n':
                    line++;
                    column = 0;
                    break;
                // A carriage return moves neither the line nor the column, so CRLF counts as a
                // single line break.
                case '\r':
                    break;
                default:
                    column++;
            }
            escaped = false;
            if (i == '\\')
            {
                escaped = true;
                i = reader.read();
                charCount++;
                column++;
                switch (i)
                {
                    case '\"':           i = '\"';  break;
                    case '\\':           i = '\\';  break;
                    case '/':            i = '/';   break;
                    case 'b':            i = '\b';  break; //8
                    case 'f':            i = '\f';  break; //12
                    case 'n':            i = '\n';  break; //decimal 10
                    case 'r':            i = '\r';  break; //decimal 13;
                    case 't':            i = '\t';  break; //deciaml 9;
                    // A backslash at end of input is returned as a literal backslash instead of
                    // reaching the end-of-input check below.
                    case -1:             i = '\\';  break; //escape char at end of input.
                    case 'u':
                    {
                        i = 0;
                        for(int j = 1; j <= 4; j++)
                        {
                            int k = reader.read();
                            if(k == -1) //unexpected EOF
                                fail(9952);
                            int k1 = ByteCodec.hexDigitValue(k);
                            charCount++;
                            column++;
                            if(k1 == -1)
                            {
                                fail(9951, Character.toString((char) k));
                                break;
                            }
                            i = (i * 16) + k1;
                        }
                        break;
                    }
                }
            }
        }
        catch (IOException e)
        {
            throw PhoenixError.ioErrorForHost(e, "read() from PhoenixJSONReader");
        }
        // End of input (-1) raises error 9952 only when ioerr is set. Callers passing false get -1
        // back.
        if (-1 == i && ioerr)
        {
            fail(9952);
        }
        return i;
    }

    /**
     *  Push back previous character
     */
    protected void unread()
    {
        // Only the position state is restored here. The escaped flag from the last read is not
        // touched.
        --charCount;
        line = prevLine;
        column = prevColumn;
        try
        {
            reader.reset();
        }
        catch (IOException e)
        {
            throw PhoenixError.ioErrorForHost(e, "Unable to reset data stream");
        }
    }

    /**
     *  @param errno error number
     *  @param inserts error text inserts
     */
    protected void fail(int errno, String...inserts)
    {
        Object[] params = new Object[3 + (inserts == null ? 0 : inserts.length)];
        params[0] = line;
        params[1] = column;
        // charCount counts the character that failed, so subtracting one gives its zero-based
        // offset.
        params[2] = charCount - 1;
        if (inserts != null )
            System.arraycopy(inserts, 0, params, 3, inserts.length);
        throw PhoenixError.createErrorByCodeWithArgs(errno, params);
    }
}
