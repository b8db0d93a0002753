/*
 * Stand-in for outside code that can't be had: the lexical annotator that tokenizes and
 * lemmatizes (wrapped by com.ibm.es.nuvo.tokenizer.annotators.FrostWrapperAnnotator).
 *
 * It splits the document text with java.text.BreakIterator (for the document language) into
 * sentences (uima.tt.SentenceAnnotation) and word, number and punctuation tokens
 * (uima.tt.TokenAnnotation with frost_TokenType, tokenProperties, tokenNumber). A word found in
 * the lexicon <lang>-<territory>-Lex.dic of the data path gets its lemma (feature lemma, and all
 * lemmas in lemmaEntries when the result specification asks for them); a word found in the
 * stopword dictionary <lang>-Stw.dic of the data path is also covered by a
 * uima.tt.StopwordAnnotation. Dictionaries are read through com.ibm.dltj.CapMatrix.
 */
package com.ibm.langware.annotator;

import com.ibm.dltj.CapMatrix;
import com.ibm.dltj.DLTException;
import com.ibm.dltj.Dictionary;

import java.io.File;
import java.text.BreakIterator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_component.CasAnnotator_ImplBase;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.analysis_engine.ResultSpecification;
import org.apache.uima.cas.ArrayFS;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.resource.ResourceInitializationException;

public class jFrostLexAnnotatorOF extends CasAnnotator_ImplBase
{
    /** frost_TokenType of words and numbers */
    private static final int TOKEN_TYPE_WORD = 0;
    /** frost_TokenType of punctuation */
    private static final int TOKEN_TYPE_PUNCTUATION = 1;
    /** frost_TokenType of a math symbol */
    private static final int TOKEN_TYPE_MATH_SYMBOL = 600;
    /** frost_TokenType of a currency symbol */
    private static final int TOKEN_TYPE_CURRENCY_SYMBOL = 601;

    private static final String LEMMA_ENTRIES = "uima.tt.TokenAnnotation:lemmaEntries";

    private String[] dataPath;
    private CapMatrix capMatrix;
    /** lexicon and stopword dictionary per language; null slots for missing files */
    private final Map<String, Dictionary[]> dictionaries = new HashMap<String, Dictionary[]>();

    private Type tokenType;
    private Type sentenceType;
    private Type stopwordType;
    private Type keyStringType;
    private Feature tokenTypeFeature;
    private Feature tokenPropertiesFeature;
    private Feature tokenNumberFeature;
    private Feature lemmaFeature;
    private Feature lemmaEntriesFeature;
    private Feature keyFeature;
    private Feature sentenceNumberFeature;
    private ResultSpecification resultSpec;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException
    {
        super.initialize(context);
        String path = context.getDataPath();
        dataPath = (path == null) ? new String[0] : path.split(File.pathSeparator);
        capMatrix = new CapMatrix();
        dictionaries.clear();
    }

    @Override
    public void typeSystemInit(TypeSystem ts) throws AnalysisEngineProcessException
    {
        tokenType = required(ts.getType("uima.tt.TokenAnnotation"), "uima.tt.TokenAnnotation");
        tokenTypeFeature = required(ts.getFeatureByFullName("uima.tt.TokenLikeAnnotation:frost_TokenType"),
                                    "uima.tt.TokenLikeAnnotation:frost_TokenType");
        tokenPropertiesFeature = ts.getFeatureByFullName("uima.tt.TokenAnnotation:tokenProperties");
        tokenNumberFeature = ts.getFeatureByFullName("uima.tt.TokenAnnotation:tokenNumber");
        lemmaFeature = ts.getFeatureByFullName("uima.tt.TokenAnnotation:lemma");
        lemmaEntriesFeature = ts.getFeatureByFullName(LEMMA_ENTRIES);
        keyStringType = ts.getType("uima.tt.KeyStringEntry");
        keyFeature = ts.getFeatureByFullName("uima.tt.KeyStringEntry:key");
        sentenceType = ts.getType("uima.tt.SentenceAnnotation");
        sentenceNumberFeature = ts.getFeatureByFullName("uima.tt.SentenceAnnotation:sentenceNumber");
        stopwordType = ts.getType("uima.tt.StopwordAnnotation");
    }

    private static <T> T required(T found, String name) throws AnalysisEngineProcessException
    {
        if (found == null)
        {
            throw new AnalysisEngineProcessException(new IllegalStateException(name + " is not in the type system"));
        }
        return found;
    }

    @Override
    public void setResultSpecification(ResultSpecification spec)
    {
        super.setResultSpecification(spec);
        resultSpec = spec;
    }

    @Override
    public void process(CAS cas) throws AnalysisEngineProcessException
    {
        String text = cas.getDocumentText();
        if (text == null || text.length() == 0)
            return;
        String lang = languagePart(cas.getDocumentLanguage());
        Locale locale = new Locale(lang);
        Dictionary[] dicts = getDictionaries(lang);
        Dictionary lexicon = dicts[0];
        Dictionary stopwords = dicts[1];
        boolean allLemmas = lemmaEntriesFeature != null
            && (resultSpec == null || resultSpec.containsFeature(LEMMA_ENTRIES));

        if (sentenceType != null)
        {
            annotateSentences(cas, text, locale);
        }

        BreakIterator words = BreakIterator.getWordInstance(locale);
        words.setText(text);
        int tokenNumber = 1;
        TokenProperties props = new TokenProperties();
        for (int start = words.first(), end = words.next(); end != BreakIterator.DONE; start = end, end = words.next())
        {
            String segment = text.substring(start, end);
            if (isBlank(segment))
                continue;
            // a word or number keeps inner marks ("3.14", "don't"); marks around it ("$5",
            // "(see") are punctuation tokens of their own
            int wordStart = start;
            int wordEnd = end;
            while (wordStart < wordEnd && !Character.isLetterOrDigit(text.codePointAt(wordStart)))
                wordStart += Character.charCount(text.codePointAt(wordStart));
            while (wordEnd > wordStart && !Character.isLetterOrDigit(text.codePointBefore(wordEnd)))
                wordEnd -= Character.charCount(text.codePointBefore(wordEnd));
            tokenNumber = addPunctuation(cas, text, start, wordStart, props, tokenNumber);
            if (wordStart < wordEnd)
            {
                String word = text.substring(wordStart, wordEnd);
                props.reset();
                props.setNumeric(!hasLetter(word));
                AnnotationFS token = addToken(cas, wordStart, wordEnd, TOKEN_TYPE_WORD, props, tokenNumber++);
                String[] lemmas = (lexicon == null) ? null : lexicon.getValues(word);
                if (lemmas != null && lemmas.length > 0 && lemmaFeature != null)
                {
                    token.setFeatureValue(lemmaFeature, keyString(cas, lemmas[0]));
                    if (allLemmas)
                    {
                        ArrayFS array = cas.createArrayFS(lemmas.length);
                        for (int i = 0; i < lemmas.length; i++)
                            array.set(i, keyString(cas, lemmas[i]));
                        token.setFeatureValue(lemmaEntriesFeature, array);
                    }
                }
                if (stopwords != null && stopwordType != null && stopwords.contains(word))
                {
                    cas.addFsToIndexes(cas.createAnnotation(stopwordType, wordStart, wordEnd));
                }
                tokenNumber = addPunctuation(cas, text, wordEnd, end, props, tokenNumber);
            }
        }
    }

    /**
     * Adds each punctuation or symbol character of [start, end) as a token of its own.
     *
     * @return the next token number
     */
    private int addPunctuation(CAS cas, String text, int start, int end, TokenProperties props, int tokenNumber)
    {
        for (int i = start; i < end; i += Character.charCount(text.codePointAt(i)))
        {
            int cp = text.codePointAt(i);
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp))
                continue;
            int type = Character.getType(cp);
            props.reset();
            props.setSpecial(true);
            props.setNumeric(type == Character.MATH_SYMBOL);
            int frostType = (type == Character.MATH_SYMBOL) ? TOKEN_TYPE_MATH_SYMBOL
                : (type == Character.CURRENCY_SYMBOL) ? TOKEN_TYPE_CURRENCY_SYMBOL : TOKEN_TYPE_PUNCTUATION;
            addToken(cas, i, i + Character.charCount(cp), frostType, props, tokenNumber++);
        }
        return tokenNumber;
    }

    private void annotateSentences(CAS cas, String text, Locale locale)
    {
        BreakIterator sentences = BreakIterator.getSentenceInstance(locale);
        sentences.setText(text);
        int number = 1;
        for (int start = sentences.first(), end = sentences.next(); end != BreakIterator.DONE; start = end, end = sentences.next())
        {
            int last = end;
            while (last > start && Character.isWhitespace(text.charAt(last - 1)))
                last--;
            if (last == start)
                continue;
            AnnotationFS sentence = cas.createAnnotation(sentenceType, start, last);
            if (sentenceNumberFeature != null)
                sentence.setIntValue(sentenceNumberFeature, number++);
            cas.addFsToIndexes(sentence);
        }
    }

    private AnnotationFS addToken(CAS cas, int start, int end, int frostType, TokenProperties props, int number)
    {
        AnnotationFS token = cas.createAnnotation(tokenType, start, end);
        token.setIntValue(tokenTypeFeature, frostType);
        if (tokenPropertiesFeature != null)
            token.setIntValue(tokenPropertiesFeature, props.getInt());
        if (tokenNumberFeature != null)
            token.setIntValue(tokenNumberFeature, number);
        cas.addFsToIndexes(token);
        return token;
    }

    private FeatureStructure keyString(CAS cas, String key)
    {
        FeatureStructure fs = cas.createFS(keyStringType);
        fs.setStringValue(keyFeature, key);
        return fs;
    }

    /**
     * Finds and activates the lexicon and the stopword dictionary of a language once.
     */
    private Dictionary[] getDictionaries(String lang) throws AnalysisEngineProcessException
    {
        Dictionary[] dicts = dictionaries.get(lang);
        if (dicts == null)
        {
            dicts = new Dictionary[2];
            try
            {
                for (String dir : dataPath)
                {
                    File[] files = new File(dir).listFiles();
                    if (files == null)
                        continue;
                    for (File file : files)
                    {
                        String name = file.getName();
                        if (dicts[0] == null && name.startsWith(lang + "-") && name.endsWith("-Lex.dic"))
                            dicts[0] = capMatrix.getEntryByFile(file).activate();
                        else if (dicts[1] == null && name.equals(lang + "-Stw.dic"))
                            dicts[1] = capMatrix.getEntryByFile(file).activate();
                    }
                }
            }
            catch (DLTException e)
            {
                throw new AnalysisEngineProcessException(e);
            }
            dictionaries.put(lang, dicts);
        }
        return dicts;
    }

    /**
     * "en-US" and "en_us" give "en"; no language gives "x".
     */
    private static String languagePart(String language)
    {
        if (language == null || language.length() == 0)
            return "x";
        String lang = language.toLowerCase(Locale.ROOT).replace('_', '-');
        int dash = lang.indexOf('-');
        return (dash > 0) ? lang.substring(0, dash) : lang;
    }

    private static boolean isBlank(String s)
    {
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c))
                return false;
        }
        return true;
    }

    private static boolean hasLetter(String s)
    {
        return s.codePoints().anyMatch(Character::isLetter);
    }
}
