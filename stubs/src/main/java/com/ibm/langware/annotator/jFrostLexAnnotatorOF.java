/*
 * Stand-in for outside code that can't be had: the lexical annotator that tokenizes and
 * lemmatizes (wrapped by com.ibm.es.nuvo.tokenizer.annotators.FrostWrapperAnnotator).
 *
 * It splits the document text with the parsing session of com.ibm.dltj.Session (for the document
 * language) into sentences (uima.tt.SentenceAnnotation) and word, number and punctuation tokens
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
import com.ibm.dltj.Gloss;
import com.ibm.dltj.GlossCollection;
import com.ibm.dltj.Session;
import com.ibm.dltj.UniLexAnalyzer;
import com.ibm.dltj.gloss.MidGloss;
import com.ibm.dltj.parser.ParsingStream;

import java.io.File;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
        Dictionary[] dicts = getDictionaries(lang);
        boolean allLemmas = lemmaEntriesFeature != null
            && (resultSpec == null || resultSpec.containsFeature(LEMMA_ENTRIES));
        Session session = new Session(lang);
        session.setDictionaries(new Dictionary[] { dicts[0] }, null, null);
        session.open(1, 1, 0);
        try
        {
            session.processText(new StringCharacterIterator(text), new Annotations(cas, text, dicts[1], allLemmas));
        }
        catch (DLTException e)
        {
            throw new AnalysisEngineProcessException(e);
        }
        finally
        {
            session.close();
        }
    }

    /**
     * Turns what the parsing session finds into sentence, token and stopword annotations.
     */
    private class Annotations implements ParsingStream
    {
        private final CAS cas;
        private final String text;
        private final Dictionary stopwords;
        private final boolean allLemmas;
        private final TokenProperties props = new TokenProperties();
        private int tokenNumber = 1;
        private int sentenceNumber = 1;
        private int sentenceStart = 0;

        Annotations(CAS cas, String text, Dictionary stopwords, boolean allLemmas)
        {
            this.cas = cas;
            this.text = text;
            this.stopwords = stopwords;
            this.allLemmas = allLemmas;
        }

        public void createStd(int routeID, int begin, int end, GlossCollection glosses)
        {
            AnnotationFS token = addWord(begin, end);
            List<String> lemmas = new ArrayList<String>();
            for (Gloss gloss : glosses.getGlosses())
            {
                StringBuffer lemma = new StringBuffer();
                try
                {
                    ((MidGloss) gloss).getLemmaGloss().getLemma(new StringCharacterIterator(text), begin, end, lemma);
                    lemmas.add(lemma.toString());
                }
                catch (DLTException e)
                {
                    // no lemma for this reading
                }
            }
            if (!lemmas.isEmpty() && lemmaFeature != null)
            {
                token.setFeatureValue(lemmaFeature, keyString(cas, lemmas.get(0)));
                if (allLemmas)
                {
                    ArrayFS array = cas.createArrayFS(lemmas.size());
                    for (int i = 0; i < lemmas.size(); i++)
                        array.set(i, keyString(cas, lemmas.get(i)));
                    token.setFeatureValue(lemmaEntriesFeature, array);
                }
            }
        }

        public void createUnknown(int routeID, int begin, int end, int wordClass)
        {
            addWord(begin, end);
        }

        private AnnotationFS addWord(int begin, int end)
        {
            String word = text.substring(begin, end);
            props.reset();
            props.setNumeric(!hasLetter(word));
            AnnotationFS token = addToken(cas, begin, end, TOKEN_TYPE_WORD, props, tokenNumber++);
            if (stopwords != null && stopwordType != null && stopwords.contains(word))
            {
                cas.addFsToIndexes(cas.createAnnotation(stopwordType, begin, end));
            }
            return token;
        }

        public void createPunctuation(int routeID, int begin, int end, int type)
        {
            props.reset();
            props.setSpecial(true);
            props.setNumeric(type == Character.MATH_SYMBOL);
            int frostType = (type == Character.MATH_SYMBOL) ? TOKEN_TYPE_MATH_SYMBOL
                : (type == Character.CURRENCY_SYMBOL) ? TOKEN_TYPE_CURRENCY_SYMBOL : TOKEN_TYPE_PUNCTUATION;
            addToken(cas, begin, end, frostType, props, tokenNumber++);
        }

        public void createBreakpoint(int routeID, int begin, int end)
        {
            if (sentenceType != null)
            {
                AnnotationFS sentence = cas.createAnnotation(sentenceType, sentenceStart, begin);
                if (sentenceNumberFeature != null)
                    sentence.setIntValue(sentenceNumberFeature, sentenceNumber++);
                cas.addFsToIndexes(sentence);
            }
            sentenceStart = end;
        }

        public void close() {}
        public void reset(UniLexAnalyzer parent) {}
        public int startGroup(int routeID, int begin, int end) { return 0; }
        public void closeGroup(int groupID) {}
        public void fork() {}
        public void addToFork() {}
        public void mergeRoutes(int numRoutes) {}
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

    private static boolean hasLetter(String s)
    {
        return s.codePoints().anyMatch(Character::isLetter);
    }
}
