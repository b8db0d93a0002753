/*
 * Splits a semicolon-separated list of name=value pairs into java.util.Properties and writes such
 * a list back. The constructor fixes the character range to scan, dropping one enclosing pair of
 * parentheses. parseNext then drives a small state machine over that range, one character per
 * step, from StartState until EndState, and leaves the lowercased name and the value buffer for
 * getName and getValue. The state objects, buffer and position are shared fields reused by every
 * parseNext call, so a tokenizer holds one pair at a time. The static parse walks the range pair
 * by pair and collects the results.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.jdbc.ConnectionStringWriter;

import java.util.Enumeration;
import java.util.Properties;

public class PropertyTokenizer {

    /**
     * The state handling the current character; each state's accept or onEnd moves it on, and
     * parseNext stops when it is endState.
     */
    private ParseState state;
    /**
     * State objects are created once per tokenizer; states switch by assigning one of these fields
     * to state, and parseNext compares against endState by identity.
     */
    private final ParseState startState = new StartState();
    private final ParseState nameState = new NameState();
    private final ParseState valueStartState = new ValueStartState();
    private final ParseState escapedEqualsState = new EscapedEqualsState();
    private final ParseState unquotedValueState = new UnquotedValueState();
    private final ParseState singleQuoteState = new SingleQuoteState();
    private final ParseState afterSingleQuoteState = new AfterSingleQuoteState();
    private final ParseState doubleQuoteState = new DoubleQuoteState();
    private final ParseState afterDoubleQuoteState = new AfterDoubleQuoteState();
    private final ParseState parenState = new ParenState();
    private final ParseState afterParenState = new AfterParenState();
    private final ParseState afterValueState = new AfterValueState();
    private final ParseState endState = new EndState();

    private final String input;
    /**
     * Bounds of the scanned range, end exclusive: start is 0 and end the input length unless the
     * constructor strips enclosing parentheses.
     */
    private int start;
    private int end;
    private int position;
    private final StringBuilder buffer;
    /**
     * Index where the current name begins; the name is cut from input, not built in buffer.
     */
    private int nameStart;
    private String currentName;

    private final PhoenixError errors;
    /**
     * When false, a '(' at the start of a value is kept as an ordinary character.
     */
    private final boolean allowParen;

    /**
     * Only the plain space counts as blank; tabs and line breaks stay part of names and values.
     */
    static boolean isSpace(char letter) {
        switch (letter) {
        case ' ':
            return true;
        default:
            return false;
        }
    }

    public PropertyTokenizer(String input, PhoenixError errors) {
        this(input, errors, false);
    }

    public PropertyTokenizer(String input, PhoenixError errors, boolean allowParen) {
        this.errors = errors;
        this.input = input;
        end = input.length();
        buffer = new StringBuilder();

        this.allowParen = allowParen;
        // These locals shadow the fields and hold the parenthesis indices, with -1 meaning not
        // found.
        int start = -1;
        int end = -1;

        // An input wrapped in parentheses is parsed without them.
        for (int i = 0; i < this.end; i++) {
            char letter = this.input.charAt(i);
            if (letter == '(') {
                start = i;
                break;
            } else if (!isSpace(letter)) {
                break;
            }
        }
        if (start != -1) {
            for (int i = this.end - 1; i > start; i--) {
                char letter = this.input.charAt(i);
                if (letter == ')') {
                    end = i;
                    break;
                } else if (!isSpace(letter)) {
                    break;
                }
            }
            // Only when both parentheses are found is the range narrowed: for "  (a=1) " the
            // locals are 2 and 6, so the scan covers indices 3 to 5, "a=1". Otherwise the whole
            // input is scanned, parentheses included.
            if (end != -1) {
                this.start = start + 1;
                this.end = end;
            }
        }
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * Reads one pair from the given index and returns how many characters it used, including a
     * closing ';'. When position is below end at least one character is consumed, so a caller
     * advancing by the result always moves forward.
     */
    public int parseNext(int position) {
        currentName = "";
        buffer.setLength(0);

        this.position = position;
        state = startState;

        do {
            // At the end of the range the current state decides whether the pair finishes quietly
            // or is incomplete and throws.
            if (this.position == end) {
                state.onEnd();
            } else {
                state.accept(input.charAt(this.position));
                // Position advances after accept, so a state ending on ';' has consumed it and the
                // next call starts past it.
                this.position++;
            }
        } while (state != endState);

        return this.position - position;
    }

    public String getName() {
        return currentName;
    }

    public String getValue() {
        return ConnectionProperties2.decodeEscapes(buffer);
    }

    abstract class ParseState {
        abstract void accept(char letter);

        void onEnd() {
            state = endState;
        }
    }

    /**
     * Skips blanks and stray ';' before a name, and a name may not start with '='. If the range
     * runs out here, the name stays empty.
     */
    class StartState extends ParseState {
        @Override
        void accept(char letter) {
            switch (letter) {
            case ';':
            case ' ':
                break;
            case '=':
                throw errors.positionError(position, 0);
            default:
                // The first character is not copied; the name is later cut from input starting at
                // this index.
                nameStart = position;
                state = nameState;
                break;
            }
        }
    }

    private void appendChar(char letter) {
        buffer.append(letter);
    }

    /**
     * Every character up to the first '=' belongs to the name, ';' and blanks included; running
     * out before '=' is an error.
     */
    class NameState extends ParseState {
        @Override
        void accept(char c) {
            if (c == '=') {
                captureName();
                state = valueStartState;
            }
        }

        @Override
        void onEnd() {
            throw errors.positionError(position, 0);
        }

        private void captureName() {
            // The name spans nameStart up to the '=' at position, minus trailing blanks; the loop
            // cannot pass nameStart because StartState only begins a name on a non-blank
            // character. For "Host =x" the name is "host".
            int length = position - nameStart;
            // remove trailing spaces
            while (isSpace(input.charAt((nameStart + length) - 1))) {
                length--;
            }

            currentName = input.substring(nameStart, nameStart + length).toLowerCase();
        }
    }

    /**
     * Leading blanks are skipped; ';' or the end of the range here gives an empty value.
     */
    class ValueStartState extends ParseState {
        @Override
        void accept(char c) {
            switch (c) {
            case ' ':
                return;
            case '\'':
                state = singleQuoteState;
                break;
            case '"':
                state = doubleQuoteState;
                break;
            case '=':
                throw errors.positionError(position, 0);
            case ';':
                state = endState;
                break;
            case '(':
                // Without allowParen this falls through into default, so '(' begins an unquoted
                // value.
                if (allowParen) {
                    state = parenState;
                    break;
                }
            default:
                appendChar(c);
                state = unquotedValueState;
            }
        }

    }

    /**
     * Entered after an '=' inside an unquoted value: only a second '=' is accepted and yields one
     * literal '=', so "k=a==b" gives "a=b". Errors point at the first '='.
     */
    class EscapedEqualsState extends ParseState {
        @Override
        void accept(char c) {
            if (c == '=') {
                appendChar(c);
                state = unquotedValueState;
            } else {
                throw errors.positionError(position - 1, 0);
            }
        }

        @Override
        void onEnd() {
            throw errors.positionError(position - 1, 0);
        }
    }

    class UnquotedValueState extends ParseState {
        @Override
        void accept(char c) {
            switch (c) {
            case '=':
                state = escapedEqualsState;
                break;
            case ';':
                trimTrailingSpaces();
                state = endState;
                break;
            default:
                appendChar(c);
            }
        }

        @Override
        void onEnd() {
            trimTrailingSpaces();
            state = endState;
        }

        /**
         * Leading blanks never reach the buffer, so only the blanks before ';' or the end need
         * removing.
         */
        private void trimTrailingSpaces() {
            while (buffer.length() > 0 && isSpace(buffer.charAt(buffer.length() - 1))) {
                buffer.setLength(buffer.length() - 1);
            }
        }

    }

    /**
     * Copies everything, ';' and '=' included, until the next single quote; an unclosed quote
     * throws.
     */
    class SingleQuoteState extends ParseState {
        @Override
        void accept(char c) {
            if (c == '\'') {
                state = afterSingleQuoteState;
            } else {
                appendChar(c);
            }
        }

        @Override
        void onEnd() {
            throw errors.positionError(position, 0);
        }
    }

    /**
     * A second quote right after the closing one adds one quote and reopens the value, so 'it''s'
     * gives it's; otherwise only ';', a blank or the end may follow.
     */
    class AfterSingleQuoteState extends ParseState {
        @Override
        void accept(char c) {
            switch (c) {
            case '\'':
                appendChar(c);
                state = singleQuoteState;
                break;
            case ';':
                state = endState;
                break;
            case ' ':
                state = afterValueState;
                break;
            default:
                throw errors.positionError(position, 0);
            }
        }
    }

    /**
     * Same rules as the single-quoted form, with double quotes.
     */
    class DoubleQuoteState extends ParseState {
        @Override
        void accept(char c) {
            if (c == '"') {
                state = afterDoubleQuoteState;
            } else {
                appendChar(c);
            }
        }

        @Override
        void onEnd() {
            throw errors.positionError(position, 0);
        }
    }

    class AfterDoubleQuoteState extends ParseState {
        @Override
        void accept(char c) {
            switch (c) {
            case '"':
                appendChar(c);
                state = doubleQuoteState;
                break;
            case ';':
                state = endState;
                break;
            case ' ':
                state = afterValueState;
                break;
            default:
                throw errors.positionError(position, 0);
            }
        }
    }

    /**
     * Copies up to the first ')' without nesting, so "(a(b))" stops after "a(b" and
     * AfterParenState then rejects the last ')'.
     */
    class ParenState extends ParseState {
        @Override
        void accept(char c) {
            switch (c) {
            case ')':
                state = afterParenState;
                break;
            default:
                appendChar(c);
                break;
            }
        }

        @Override
        void onEnd() {
            throw errors.positionError(position, 0);
        }
    }

    class AfterParenState extends ParseState {
        @Override
        void accept(char c) {
            switch (c) {
            case ';':
                state = endState;
                break;
            case ' ':
                state = afterValueState;
                break;
            default:
                throw errors.positionError(position, 0);
            }
        }
    }

    /**
     * Only blanks may sit between a closed quote or parenthesis and the ';'.
     */
    class AfterValueState extends ParseState {
        @Override
        void accept(char c) {
            switch (c) {
            case ';':
                state = endState;
                break;
            case ' ':
                state = afterValueState;
                break;
            default:
                throw errors.positionError(position, 0);
            }
        }
    }

    /**
     * parseNext stops as soon as this state is reached, so accept has nothing to do.
     */
    class EndState extends ParseState {
        @Override
        void accept(char c) {
            // do nothing
        }
    }

    /**
     * Duplicate names keep the last value, since setProperty replaces the earlier one; a nested
     * string is reported through the same errors object.
     */
    public static Properties parse(final String connectionString, PhoenixError errors) {
        final Properties properties = new Properties();

        PropertyTokenizer tokenizer = new PropertyTokenizer(connectionString, errors);
        int position = tokenizer.getStart();
        final int end = tokenizer.getEnd();

        String cloudConnectionString = null;
        while (position < end) {
            int length = tokenizer.parseNext(position);
            position += length;

            String key = tokenizer.getName();
            // An empty name comes from blanks or ';' left at the end of the range.
            if (key.length() == 0) {
                continue;
            }

            String value = tokenizer.getValue();
            // Pairs such as "a=" or "a=;" are dropped rather than stored with an empty value.
            if (value.length() == 0) {
                continue;
            }

            // The value is parsed as a connection string of its own and its CreateMap result kept;
            // the pair itself is still stored below.
            if (key.equals("cloudconnectionstring")) {
                // Parse the nested connection string.
                cloudConnectionString = ConnectionStringWriter.getCreateMap(parse(value, errors));
            }

            properties.setProperty(key, value);
        }

        // The nested CreateMap is used only when the outer string gave none, stored under a
        // lowercased key to match the lowercased names from parseNext.
        if (!TextUtils.isEmpty(cloudConnectionString) &&
                TextUtils.isEmpty(ConnectionStringWriter.getCreateMap(properties))) {
            properties.put("CreateMap".toLowerCase(), cloudConnectionString);
        }

        return properties;
    }

    /**
     * Writes each non-empty pair as key=value followed by ';', the last included, which parse
     * skips as an empty name. Order follows Properties.propertyNames, not the original input, and
     * entries from defaults are included.
     */
    public static String toConnectionString(java.util.Properties properties) {
        StringBuilder builder = new StringBuilder();
        for (Enumeration<?> e = properties.propertyNames(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            String value = properties.getProperty(key);
            if (key == null || key.length() <= 0 || value == null || value.length() == 0)
                continue;

            builder.append(key).append('=').append(TextUtils.quoteIfNeeded(value, '"')).append(';');
        }

        return builder.toString();
    }
}
