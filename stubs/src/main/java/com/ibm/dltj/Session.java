/*
 * Stand-in for outside code that can't be had: the dltj parsing session of one language. It walks
 * a text by sentences and words with java.text.BreakIterator (for the session's language) and
 * tells a parser.ParsingStream what it finds, in text order: words of its lexicons (createStd,
 * with one gloss.MidGloss per lemma the lexicon lists), other words (createUnknown, with their
 * parser.RBBICategory), each punctuation mark or symbol around or between words
 * (createPunctuation) and the end of each sentence (createBreakpoint). Marks inside a word stay in
 * it ("3.14", "don't").
 */
package com.ibm.dltj;

import com.ibm.dltj.gloss.FeatureSetGloss;
import com.ibm.dltj.gloss.LemmaGenerator;
import com.ibm.dltj.gloss.MidGloss;
import com.ibm.dltj.parser.ParsingStream;
import com.ibm.dltj.parser.RBBICategory;

import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Session implements UniLexAnalyzer
{
    private static final int ROUTE = 0;

    private final Locale locale;
    private final List<Dictionary> lexicons = new ArrayList<Dictionary>();
    private boolean open;

    /**
     * @param language the language of the texts, e.g. "en"
     */
    public Session(String language)
    {
        locale = new Locale(language);
    }

    /**
     * Takes the file of break rules for words. The stand-in compiles no rules: whatever the file
     * (it need not exist), words are found by java.text.BreakIterator for the session's language.
     */
    public void setBreakIteratorByFilename(String fileName)
    {
    }

    /**
     * Sets the dictionaries whose words get glosses: the lexicons among them, the first ones given
     * first; null arrays and null slots are skipped.
     */
    public void setDictionaries(Dictionary[] dictionaries, Dictionary[] more, Dictionary[] last)
    {
        lexicons.clear();
        for (Dictionary[] dicts : new Dictionary[][] { dictionaries, more, last })
        {
            for (int i = 0; dicts != null && i < dicts.length; i++)
            {
                if (dicts[i] != null && Dictionary.TYPE_LEXICON.equals(dicts[i].getType()))
                    lexicons.add(dicts[i]);
            }
        }
    }

    /**
     * Opens the session for texts. The three options of the engine's parser (routes, groups,
     * flags) don't change the stand-in's single-route walk.
     */
    public void open(int routes, int groups, int flags)
    {
        open = true;
    }

    public void close()
    {
        open = false;
    }

    /**
     * Walks the text (from its begin index to its end index) and tells the stream what it finds.
     *
     * @throws DLTException if the session is not open
     */
    public void processText(CharacterIterator text, ParsingStream stream) throws DLTException
    {
        if (!open)
        {
            throw new DLTException("The session is not open");
        }
        int base = text.getBeginIndex();
        StringBuilder sb = new StringBuilder();
        for (char c = text.first(); c != CharacterIterator.DONE; c = text.next())
        {
            sb.append(c);
        }
        String str = sb.toString();
        stream.reset(this);
        BreakIterator sentences = BreakIterator.getSentenceInstance(locale);
        sentences.setText(str);
        for (int start = sentences.first(), end = sentences.next(); end != BreakIterator.DONE; start = end, end = sentences.next())
        {
            int last = end;
            while (last > start && Character.isWhitespace(str.charAt(last - 1)))
                last--;
            if (last == start)
                continue;
            processSentence(str, start, last, base, stream);
            stream.createBreakpoint(ROUTE, base + last, base + end);
        }
        stream.close();
    }

    private void processSentence(String str, int sentenceStart, int sentenceEnd, int base, ParsingStream stream)
    {
        BreakIterator words = BreakIterator.getWordInstance(locale);
        words.setText(str.substring(sentenceStart, sentenceEnd));
        for (int start = words.first(), end = words.next(); end != BreakIterator.DONE; start = end, end = words.next())
        {
            // a word keeps inner marks; marks around it are punctuation of their own
            int wordStart = sentenceStart + start;
            int wordEnd = sentenceStart + end;
            int segmentEnd = wordEnd;
            while (wordStart < wordEnd && !Character.isLetterOrDigit(str.codePointAt(wordStart)))
                wordStart += Character.charCount(str.codePointAt(wordStart));
            while (wordEnd > wordStart && !Character.isLetterOrDigit(str.codePointBefore(wordEnd)))
                wordEnd -= Character.charCount(str.codePointBefore(wordEnd));
            punctuation(str, sentenceStart + start, wordStart, base, stream);
            if (wordStart < wordEnd)
            {
                String word = str.substring(wordStart, wordEnd);
                GlossCollection glosses = lookUp(word);
                if (glosses != null)
                    stream.createStd(ROUTE, base + wordStart, base + wordEnd, glosses);
                else
                    stream.createUnknown(ROUTE, base + wordStart, base + wordEnd, category(word));
                punctuation(str, wordEnd, segmentEnd, base, stream);
            }
        }
    }

    /**
     * Tells each punctuation mark or symbol of [start, end) on its own.
     */
    private static void punctuation(String str, int start, int end, int base, ParsingStream stream)
    {
        for (int i = start; i < end; i += Character.charCount(str.codePointAt(i)))
        {
            int cp = str.codePointAt(i);
            if (!Character.isWhitespace(cp) && !Character.isSpaceChar(cp))
                stream.createPunctuation(ROUTE, base + i, base + i + Character.charCount(cp), Character.getType(cp));
        }
    }

    /**
     * @return the glosses of the word in the first lexicon that lists it, or null
     */
    private GlossCollection lookUp(String word)
    {
        for (Dictionary lexicon : lexicons)
        {
            String[] lemmas = lexicon.getValues(word);
            if (lemmas != null && lemmas.length > 0)
            {
                Gloss[] glosses = new Gloss[lemmas.length];
                for (int i = 0; i < lemmas.length; i++)
                    glosses[i] = new MidGloss(new LemmaGenerator(lemmas[i]), new FeatureSetGloss(FeatureSetGloss.POS_UNKNOWN));
                return new GlossCollection(glosses);
            }
        }
        return null;
    }

    private static int category(String word)
    {
        int letter = word.codePoints().filter(Character::isLetter).findFirst().orElse(-1);
        if (letter < 0)
            return RBBICategory.NUMBER;
        Character.UnicodeScript script = Character.UnicodeScript.of(letter);
        if (script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA)
            return RBBICategory.KANA;
        if (script == Character.UnicodeScript.HAN)
            return RBBICategory.IDEO;
        return RBBICategory.LETTER;
    }
}
