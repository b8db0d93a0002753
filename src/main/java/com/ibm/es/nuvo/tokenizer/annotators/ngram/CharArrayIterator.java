/*
 * Turns a span of a char array into a queue of classified code points that a tokenizer reads one
 * at a time. An inner cursor decodes surrogate pairs and runs dictionary lookups, and accumulate
 * turns what it reads into queued entries, folding whitespace runs into one space or newline
 * marker. next hands out entries and drops whitespace that is not kept, while testNext and
 * getNextIndex peek ahead without consuming. setArray must be called before next, and spent
 * entries are recycled through a small pool.
 */
package com.ibm.es.nuvo.tokenizer.annotators.ngram;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;

import com.ibm.es.nuvo.tokenizer.annotators.ngram.CharClassifier.Attr;
import com.ibm.es.nuvo.tokenizer.annotators.ngram.Dictionary.Flag;

/**
 * This class manages a queue of character class/code point information from which the Tokenizer will
 * pull data for symbol recognition and ngram generation.
 * As the Tokenizer extracts information the CharArrayIterator will update the information queue to 
 * provide access to document characters.
 * 
 *
 */
class CharArrayIterator {
        private static final String copyright = 
            "Acme Confidential OCO Source Materials " +
            "\u00a9 Copyright Acme Ltd. 2006, 2012. " +
            "  US Government Users Restricted Rights - " +
            "Use, duplication or disclosure restricted " +
            "by GSA ADP Schedule Contract with Acme Ltd.";
        
        /**
         * Code point that replaces an unpaired high or low surrogate, so malformed UTF-16 is read
         * as a space.
         */
        private static int INVALID_REPLACEMENT = ' ';

        /**
         * Forward cursor over doc from start up to end that yields whole code points. index is the
         * offset of the current code point and nextIndex the offset just past it, so a surrogate
         * pair at offsets 5 and 6 gives index 5 and nextIndex 7.
         */
        private static class CodePointIterator 
        {
            private char[] doc;
            private int end;
            private int index;
            private int nextIndex;
            private int codePoint;
            private Dictionary dict;
            /**
             * Exclusive end offset of the dictionary match that covers the cursor, or -1 when
             * there is none.
             */
            private int lookupEnd;
            private EnumSet<Dictionary.Flag> dictionaryFlags = EnumSet.noneOf(Dictionary.Flag.class);
            CodePointIterator() { }
            
            void setArray(char[] doc, int start, int end, Dictionary dict)
            {
                this.doc = doc;
                this.end = end;
                // index starts one before start and codePoint at U+FFFF, so the cursor reads as
                // positioned before the first code point until next is called.
                this.index = start - 1;
                this.nextIndex = start;
                this.codePoint = '\uFFFF';
                this.lookupEnd = -1; // no dictionary match yet
                this.dict = dict;
            }
            
            boolean next()
            {
                if (nextIndex < end)
                {
                    index = nextIndex;
                    // A lookup is made only once the previous match has been passed, and a
                    // positive result is taken as the match length. A match of length 3 found at
                    // offset 10 sets lookupEnd to 13, and offsets 11 and 12 are not looked up. A
                    // failed lookup resets it to -1, so the next position is tried.
                    if (lookupEnd <= nextIndex)
                    {
                        int found = dict != null
                                  ? dict.lookup(doc, nextIndex, dictionaryFlags)
                                  : -1;
                        if (found > 0)
                        {
                            lookupEnd = nextIndex + found;
                        }
                        else
                        {
                            lookupEnd = -1;
                        }
                    }
                    int cp = doc[nextIndex];
                    
                    if (Character.isHighSurrogate(doc[nextIndex]))
                    {
                        // The two halves are combined only if the low half lies before end. The
                        // extra nextIndex++ skips the low half.
                        if (nextIndex+1 < end && Character.isLowSurrogate(doc[nextIndex+1]))
                        {
                                      cp = Character.toCodePoint(doc[nextIndex], doc[nextIndex+1]);
                                      nextIndex++;
                        }
                        else
                        {
                                      cp = INVALID_REPLACEMENT;
                        }
                    }
                    else if (Character.isLowSurrogate(doc[nextIndex]))
                    {
                        cp = INVALID_REPLACEMENT;
                    }
                    codePoint = cp;
                    nextIndex++;
                    return true;
                }
                index = end;
                codePoint = '\uFFFF';
                return false;
            }
            
            int getCodePoint()
            {
                return codePoint;
            }
            
            int getIndex()
            {
                return index;
            }
       
            int getLookupEnd()
            {
                return lookupEnd;
            }
            
            EnumSet<Dictionary.Flag> getLookupFlags()
            {
                return dictionaryFlags;
            }
        }
        
        /**
         * One queued unit: a code point, the document offset it stands for and its attribute.
         * Whitespace and newline markers carry the offset where their run began.
         */
        private static class Entry {
            private int codePoint;
            private int index;
            private Attr attr; 
            Entry() {}
            
            Attr getAttr() {
                return attr;
            }
            
            void setAttr(Attr attr) {
                this.attr = attr;
            }
            
            int getIndex() {
                return index;
            }

            void setIndex(int index) {
                this.index = index;
            }

            int getCodePoint() {
                return codePoint;
            }
            
            void setCodePoint(int codePoint) {
                this.codePoint = codePoint;
            }
            
            public String toString() {
                return new String(Character.toChars(codePoint)) + '@' + index + " : " + attr;
            }
        }
        
        /**
         * LIFO pool of spent entries reused by getEntry. dispose stores an entry only while
         * index+1 is below CAPACITY, so the pool holds at most four entries.
         */
        static class Garbage {
            private static final int CAPACITY = 5;
            private Entry list[] = new Entry[CAPACITY];
            private int index;
            
            public Garbage() { }
            
            public void dispose(Entry entry) {
                if ((index+1) < CAPACITY) {
                    list[index++] = entry;
                }
            }
            
            public Entry recycle() {
                return index > 0 ? list[--index] : null;
            }
            
            public String toString() {
                return String.valueOf(index);
            }
        }
        
        private CharClassifier cc;
        /**
         * Look-ahead queue that accumulate fills and next drains from the front.
         */
        private LinkedList<Entry> entries;
        private Entry current;
        private int end;
        private Garbage garbage;
        private CodePointIterator cpi;
        /**
         * Whitespace-preserved setting of the most recent alpha or ngram entry, consulted by next
         * before keeping a space marker.
         */
        private boolean preserveSpace;
        private boolean isRuntime;
    
        CharArrayIterator(CharClassifier cc, boolean isRuntime) 
        {
            this.cc = cc;
            cpi = new CodePointIterator();
            this.isRuntime = isRuntime;
        }
        
        void setArray(char[] doc, int start, int end, Dictionary dict) 
        {
            this.end = end;
            entries = new LinkedList<Entry>();
            garbage = new Garbage();
            
            // skip over the beginning whitespace...
            for (; start<end; start++)
            {
                // Leading whitespace is tested per char, not per code point, and before any
                // dictionary lookup.
                Attr attr = cc.getAttribute(doc[start]);
                if (!attr.isWhitespace())
                {
                    break;
                }
            }
            
            cpi.setArray(doc, start, end, dict);
            accumulate();
        }
            
        // advance to the next entry that is not skipped whitespace
        boolean next() 
        {
            Attr tmp;
            if (current != null)
            {
                // The previous entry goes back to the pool here, so later getEntry calls may
                // overwrite it.
                garbage.dispose(current);
            }
            
            for (;;)
            {
                if (entries.size() == 0)
                {
                    accumulate();
                }
                if (entries.size() > 0)
                {
                    current = entries.removeFirst();
                    // Entries that are not whitespace, and newline markers, are always returned. A
                    // space marker is otherwise pooled and skipped.
                    if (!current.getAttr().isWhitespace() || current.getAttr().isNewLine())
                    {
                        break;
                    }
                    else
                    if (preserveSpace && (tmp = testNext(false)) != null && tmp.isWhitespacePreserved())
                    {
                        // testNext(false) peeks past the space to the next alpha or ngram
                        // attribute without consuming it. A space is therefore kept when the
                        // entries on both sides of it preserve whitespace.
                        break;
                    }
                    garbage.dispose(current);
                }
                else
                {
                    current = null;
                    break;
                }
            }
            
            // Entry markers:
            // A space was placed when one ore more whitespace character
            // has been detected.
            // '\n' newline was placed when at least 2 newline characters
            // were detected
            
            if (current != null && (current.getAttr().isAlpha() || (current.getAttr().isNgram())))
            {
                // Only alpha and ngram entries update preserveSpace. Any other entry leaves the
                // previous setting in place.
                preserveSpace = current.getAttr().isWhitespacePreserved();
            }
            
            return current != null;
        }
        
        int getCodePoint() {
            return current == null 
                    ? '\uFFFF'
                    : current.getCodePoint();
        }
        
        int getIndex()
        {
            return current == null ? end : current.getIndex();
        }
        
        Attr getAttr()
        {
            return current == null ? null : current.getAttr();
        }
        
        /**
         * Peeks for the first queued entry that is alpha or ngram, or simply the first entry when
         * force is set, without consuming anything. It calls accumulate until a call adds no
         * entries, which happens once the cursor is exhausted, and then returns null.
         */
        Attr testNext(boolean force)
        {
            int i;
            Attr attr;
            for (i=0; i<entries.size(); i++)
            {
                attr = entries.get(i).getAttr();
                if (attr.isAlpha() || attr.isNgram() || force)
                {
                    return attr;
                }
            }
            for (;;)
            {
                int count = entries.size();
                accumulate();
                if (count == entries.size())
                {
                    return null;
                }
                for (i=count; i<entries.size(); i++)
                {
                    attr = entries.get(i).getAttr();
                    if (attr.isAlpha() || attr.isNgram() || force)
                    {
                        return attr;
                    }
                }
            }
        }
        
        /**
         * Offset of the next queued entry, refilling the queue once if it is empty. Returns end
         * when nothing remains.
         */
        int getNextIndex()
        {
            if (entries.size() == 0)
            {
                    accumulate();
            }
            if (entries.size() > 0)
            {
                    return entries.getFirst().getIndex();
            }
            return end;
        }
        
        /**
         * Queues the entries for one step of the cursor: a single entry, a run marker plus the
         * character that ended the run, or a backslash escape. Nothing is added only when the
         * cursor is already exhausted.
         */
        private void accumulate() 
        {
            int location, codePoint;
            int newline;
            int prevCodePoint;
            Attr attr;
            
            if (cpi.next())
            {
                location = cpi.getIndex();
                codePoint = cpi.getCodePoint();
                // Inside a dictionary match the classifier is bypassed: the character is Alpha if
                // the match carries the ALPHA flag, and Ngram otherwise.
                if (location < cpi.getLookupEnd())
                {
                    attr = cpi.getLookupFlags().contains(Flag.ALPHA)
                         ? Attr.Alpha
                         : Attr.Ngram;
                }
                else
                {
                    attr = cc.getAttribute(codePoint);
                }
                
                if (attr.isWhitespace() || attr.isNewLine())
                {
                    newline = 0;
                    prevCodePoint = codePoint;
                    if (attr.isNewLine())
                    {
                        newline++;
                    }
                    while (cpi.next())
                    {
                        if (cpi.getIndex() < cpi.getLookupEnd())
                        {
                            attr = cpi.getLookupFlags().contains(Flag.ALPHA)
                                 ? Attr.Alpha
                                 : Attr.Ngram;
                        }
                        else
                        {
                            attr = cc.getAttribute(cpi.getCodePoint());
                        }
                        if (attr.isNewLine())
                        {
                            // A CR followed by LF counts once. If the classifier marks both as
                            // newlines, "\r\n\r\n" counts 2 and yields a newline marker, while a
                            // lone "\n" counts 1 and yields a space.
                            if (prevCodePoint != '\r' || cpi.getCodePoint() != '\n')
                            {
                                newline++;
                            }
                        }
                        if (!attr.isWhitespace() && !attr.isNewLine())
                        {
                            break;
                        }
                        prevCodePoint = cpi.getCodePoint();
                    }
                    if (newline < 2)
                    {
                        entries.addLast(getEntry(' ', location, Attr.Whitespace));
                    }
                    else
                    {
                        entries.addLast(getEntry('\n', location, Attr.Newline));
                    }
                    // The character that ended the run has already been read and classified, so it
                    // is queued with its own attribute. If the cursor ran out, its index equals
                    // end and nothing is added.
                    if (cpi.getIndex() < end)
                    {
                        entries.addLast(getEntry(cpi.getCodePoint(), cpi.getIndex(), attr));
                    }
                }
                else
                if (codePoint == '\\' && isRuntime) 
                {
                    // At run time an escaped '*', '?' or '\' is kept together with the backslash;
                    // any other escaped character is skipped
                    int nextCodePoint;
                    // If the backslash is the last character, this next fails and leaves U+FFFF,
                    // so only the backslash is queued.
                    cpi.next(); // consume the escaped character
                    nextCodePoint = cpi.getCodePoint();
                    if (nextCodePoint == '*' || nextCodePoint == '?' || nextCodePoint == '\\')
                    {
                        entries.addLast(getEntry(codePoint, location, attr));
                        // The escaped character takes the backslash's attribute and the offset
                        // right after it.
                        entries.addLast(getEntry(nextCodePoint, location+1, attr));
                    }
                    else
                    {
                        entries.addLast(getEntry(codePoint, location, attr));
                    }
                }
                else
                {
                    entries.addLast(getEntry(codePoint, location, attr));
                }
            } 
        }
        
        private Entry getEntry(int codePoint, int index, Attr attr)
        {
            Entry entry = garbage.recycle();
            if (entry == null)
            {
                entry = new Entry();
            }
            entry.setCodePoint(codePoint);
            entry.setIndex(index);
            entry.setAttr(attr);
            return entry;
        }
            
        public String toString()
        {
            StringBuffer sb = new StringBuffer(128);
            sb.append("Current : ").append(current);
            for(Iterator<Entry> iter = entries.iterator(); iter.hasNext(); )
            {
                Entry entry = iter.next();
                sb.append(System.getProperty("line.separator")).append(" Next : ").append(entry);
            }
            sb.append(System.getProperty("line.separator")).append("(Entries in garbage : ").append(garbage.toString()).append(")");
            return sb.toString();
        }
}
