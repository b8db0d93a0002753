/*
 * Builds a tokenless install and initializes CFG on its config folder in CLI mode. It then makes
 * two collection folders, one of which forces n-grams for Chinese, Japanese and Korean. Tests take
 * tokenizers from the pools of GlobalSystem's single instance, or from a fresh TokenizerManager.
 * Each tokenizer is fed text through a ResultHandler that records tokens and fields as strings,
 * and the test compares the lists. The chunk size is a static setting that one test changes and
 * restores. The French stopword dictionary written by another test stays in the install until it
 * is deleted.
 */
package com.ibm.es.nuvo.tokenizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.configuration.tool.StopwordTool;
import com.ibm.es.nuvo.tokenizer.service.TokenizerManager;
import com.ibm.es.nuvo.testsupport.TestServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tokenizer pools as the server builds them (GlobalSystem, TokenizerManager) from the UIMA
 * descriptors and dictionaries of an install.
 */
public class TokenizerPoolsTest
{
    private static TestServer install;
    /**
     * The folder where the test expects StopwordTool to write fr-Stw.dic.
     */
    private static File dictionaries;
    /** collection with the default settings */
    private static String collection;
    /** collection that forces n-grams for Chinese, Japanese and Korean */
    private static String ngramCollection;

    @BeforeClass
    public static void configure() throws Exception
    {
        install = TestServer.createWithoutToken();
        dictionaries = new File(install.getConfigDir(), "dictionaries");
        // The configuration is loaded from the install before the collection setting below is
        // changed.
        CFG.init(install.getConfigDir(), CFG.RuntimeMode.CLI);
        collection = collection("plain");
        ngramCollection = collection("cjk");
        // Only the cjk collection gets the flag; plain keeps the defaults, so the same text can be
        // compared in both.
        CFG.Collection(new File(ngramCollection)).setForceNgramForCJK(Boolean.TRUE);
    }

    private static String collection(String name)
    {
        // mkdirs does nothing if the folder exists. The returned path is the collection id passed
        // to the pools.
        File dir = new File(install.getInstallDir(), "collections/" + name);
        dir.mkdirs();
        return dir.getPath();
    }

    @AfterClass
    public static void removeInstall() throws Exception
    {
        install.close();
    }

    /**
     * @return the tokens as type:text@begin-end, with their properties, and the fields as
     *         name=value; whitespace left out
     */
    private static List<String> tokenize(TokenizerPool pool, String cid, String text, String language) throws Exception
    {
        // Release happens in finally, so the tokenizer goes back to its pool even when tokenizing
        // throws. Otherwise a later acquire from a full pool would wait.
        Tokenizer tokenizer = pool.acquire(cid);
        try
        {
            return tokenize(tokenizer, text, language);
        }
        finally
        {
            pool.release(tokenizer);
        }
    }

    private static List<String> tokenize(Tokenizer tokenizer, String text, String language) throws Exception
    {
        final List<String> out = new ArrayList<String>();
        tokenizer.process(new ResultHandler()
        {
            public void addToken(TToken token, int begin, int end)
            {
                // Whitespace tokens are dropped. Properties are appended only when there are any,
                // as in [STOPWORD].
                if (token.getType() != TToken.Type.WHITESPACE)
                    out.add(token.getType() + ":" + token + "@" + begin + "-" + end
                            + (token.getProperties().isEmpty() ? "" : token.getProperties().toString()));
            }

            public void addField(String name, String value)
            {
                // Fields are recorded in the order the tokenizer reports them, so their position
                // in the expected lists is checked too.
                out.add(name + "=" + value);
            }

            // The remaining callbacks do nothing, and punctuation and XML namespace search are
            // reported as off.
            public void close() {}
            public void finalizeCurrentDocument() {}
            public void startNewCurrentDoc() {}
            public boolean isPunctuationSearchEnabled() { return false; }
            public boolean getXMLNameSpaceSearchEnabled() { return false; }
            public void addXMLToken(XMLToken token) {}
            public void pullBackToken() {}
            public void reset() {}
        }, new TokenizerProcessInput(text, language, "en"));
        return out;
    }

    @Test
    public void indexingAndRuntimePoolsGiveTokensWithOffsetsLemmasAndStopwords() throws Exception
    {
        // The indexing pool gives each lemma right after its word, at the same offsets, and gives
        // the language field last.
        assertEquals(Arrays.asList("O:The@0-3", "O:mice@4-8", "L:mouse@4-8", "O:were@9-13", "L:be@9-13",
                                   "O:running@14-21", "L:run@14-21", "P:.@21-22", "language=en"),
                     tokenize(GlobalSystem.getSingleInstance().getTokenizerPool(), collection, "The mice were running.", "en"));

        // The runtime pool marks "the" as a stopword, puts the lemma before the word, and gives no
        // language field.
        assertEquals(Arrays.asList("O:the@0-3[STOPWORD]", "L:run@4-11", "O:running@4-11", "L:mouse@12-16", "O:mice@12-16"),
                     tokenize(GlobalSystem.getSingleInstance().getRuntimeTokenizerPool(), collection, "the running mice", "en"));
    }

    @Test
    public void dltTokenizerGivesTokensAndLemmasWhenTheConfigurationNamesIt() throws Exception
    {
        // the configuration factory always names uima; a caller's configuration names dlt
        Tokenizer tokenizer = new TokenizerManager(1, 1, 1).getTokenizerPool().acquire(collection);
        // The properties switch the acquired tokenizer to dlt and point its data folder and
        // break-iterator file into the UIMA data path.
        Properties dlt = new Properties();
        dlt.setProperty("tokenizer.type", "dlt");
        dlt.setProperty("whitney.tokenizer.frost.data", ConfigurationManager.getUimaDataPath() + File.separator);
        dlt.setProperty("whitney.tokenizer.frost.breakiterator", ConfigurationManager.getUimaDataPath() + File.separator + "wtfrost.brk");
        tokenizer.configure(dlt);
        // the language identified; a lemma equal to its word but for case gives one token
        assertEquals(Arrays.asList("language=en", "O:The@0-3", "O:mice@4-8", "L:mouse@4-8", "O:were@9-13", "L:be@9-13",
                                   "O:running@14-21", "L:run@14-21", "P:.@21-22", "B:Answer@23-29", "P:!@29-30"),
                     tokenize(tokenizer, "The mice were running. Answer!", null));
    }

    @Test
    public void textLongerThanTheChunkSizeIsTokenizedInChunksWithDocumentOffsets() throws Exception
    {
        // Saves the shared static value so the finally block can put it back.
        Integer chunkSize = CFG.Preloaded.System.indexingChunkSize;
        // With 12 characters per chunk, the 23-character text is cut into three chunks. Offsets
        // still count from the start of the document, so "three" is at 8-13, not 0-5.
        CFG.Preloaded.System.indexingChunkSize = 12;
        try
        {
            // chunks "one two ", "three four ", "five"; the language comes with the first
            assertEquals(Arrays.asList("O:one@0-3", "O:two@4-7", "language=en", "O:three@8-13", "O:four@14-18", "O:five@19-23"),
                         tokenize(GlobalSystem.getSingleInstance().getTokenizerPool(), collection, "one two three four five", "en"));
        }
        finally
        {
            // Restored in finally because other tests use the same static setting.
            CFG.Preloaded.System.indexingChunkSize = chunkSize;
        }
    }

    @Test
    public void languageIsIdentifiedWhenNoneIsGiven() throws Exception
    {
        // A null language makes the tokenizer identify it and report it as a field.
        assertTrue(tokenize(GlobalSystem.getSingleInstance().getTokenizerPool(), collection,
                            "Der Hund ist nicht in dem Haus.", null).contains("language=de"));

        Tokenizer recognizer = GlobalSystem.getSingleInstance().getLanguageRecognizerPool().acquire(collection);
        try
        {
            String french = "Le chien est dans la maison avec les enfants.";
            // Both candidates are given, and French is found among them.
            assertEquals("fr", recognizer.identifyLanguage(french, new String[] {"de", "fr"}, "en"));
            // a language found that is not among the possible ones, or none found: the fallback
            assertEquals("it", recognizer.identifyLanguage(french, new String[] {"de", "it"}, "it"));
            // Text with no language in it, given only an empty candidate, falls back to the third
            // argument.
            assertEquals("en", recognizer.identifyLanguage("xyzzy", new String[] {""}, "en"));
        }
        finally
        {
            // Released to the same pool it was acquired from.
            GlobalSystem.getSingleInstance().getLanguageRecognizerPool().release(recognizer);
        }
    }

    @Test
    public void ngramsAreMadeForChineseJapaneseKoreanWhenTheCollectionForcesThem() throws Exception
    {
        String japanese = "東京は日本の首都です";
        List<String> ngrams = tokenize(GlobalSystem.getSingleInstance().getTokenizerPool(), ngramCollection, japanese, null);
        // Each bigram starts one character after the last, and the final character is left as a
        // single n-gram at 9-10.
        assertEquals(Arrays.asList("N:東京@0-2", "N:京は@1-3", "N:は日@2-4", "N:日本@3-5", "N:本の@4-6", "N:の首@5-7",
                                   "N:首都@6-8", "N:都で@7-9", "N:です@8-10", "N:す@9-10", "language=ja"), ngrams);

        // The same text in the default collection is split into words.
        List<String> words = tokenize(GlobalSystem.getSingleInstance().getTokenizerPool(), collection, japanese, null);
        assertEquals(Arrays.asList("O:東京@0-2", "O:は@2-3", "O:日本@3-5", "O:の@5-6", "O:首都@6-8", "O:です@8-10",
                                   "language=ja"), words);
    }

    @Test
    public void stopwordsImportedWithStopwordToolAreMarked() throws Exception
    {
        // The same runtime pool is used before and after the import, to show the new stopwords
        // reach it.
        TokenizerPool runtime = GlobalSystem.getSingleInstance().getRuntimeTokenizerPool();
        assertEquals(Arrays.asList("O:le@0-2", "O:chien@3-8"), tokenize(runtime, collection, "le chien", "fr"));

        StopwordTool tool = new StopwordTool(false);
        // A successful import returns true and writes the French stopword dictionary.
        assertTrue(tool.importStopwordsForLanguage("fr", "<stopWords><stopWord>le</stopWord><stopWord>chien</stopWord></stopWords>"));
        assertTrue(new File(dictionaries, "fr-Stw.dic").exists());
        assertEquals(Arrays.asList("O:le@0-2[STOPWORD]", "O:chien@3-8[STOPWORD]"), tokenize(runtime, collection, "le chien", "fr"));

        // a list the dictionary builder refuses leaves the dictionary as it was
        assertFalse(tool.importStopwordsForLanguage("fr", "<stopWords><stopWord>deux mots</stopWord></stopWords>"));
        assertTrue(new File(dictionaries, "fr-Stw.dic").exists());
        // Clearing the pool makes later tokenizers come from the files on disk. The words are
        // still marked, which shows the refused import left the dictionary as it was.
        runtime.clear();
        assertEquals(Arrays.asList("O:le@0-2[STOPWORD]", "O:chien@3-8[STOPWORD]"), tokenize(runtime, collection, "le chien", "fr"));
    }

    @Test
    public void aWildcardInsideAnNgramRunKeepsItsOwnOffset() throws Exception
    {
        // A wildcard joins the n-grams on both sides and gets HAS_WILDCARD. 京* at 1-3 and *都 at
        // 2-4 both cover the wildcard's place at 2.
        assertEquals(Arrays.asList("N:東京@0-2", "N:京*@1-3[HAS_WILDCARD]", "N:*都@2-4[HAS_WILDCARD]"),
                     tokenize(GlobalSystem.getSingleInstance().getRuntimeTokenizerPool(), ngramCollection, "東京*都", "ja"));
    }

    @Test
    public void aThreadWaitingForATokenizerOfAFullPoolStopsWhenInterrupted() throws Exception
    {
        // A fresh manager, so the pool is full after the one acquire below without touching
        // GlobalSystem's pools.
        final TokenizerPool pool = new TokenizerManager(1, 1, 1).getTokenizerPool();
        Tokenizer held = pool.acquire(collection);
        final List<Exception> failures = new ArrayList<Exception>();
        Thread waiter = new Thread()
        {
            public void run()
            {
                try
                {
                    // This acquire blocks while held is out. If it ever returns, the tokenizer is
                    // released at once.
                    pool.release(pool.acquire(collection));
                }
                catch (Exception e)
                {
                    failures.add(e);
                }
            }
        };
        waiter.start();
        // Waits until the thread is blocked inside acquire, so that the interrupt hits the wait
        // and not the thread's start.
        while (waiter.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        waiter.interrupt();
        waiter.join(5000);
        // Aliveness is read before held is released. The release could otherwise let the waiter
        // finish normally and hide an interrupt it ignored.
        boolean stopped = !waiter.isAlive();
        pool.release(held);
        // If the interrupt was ignored, releasing held lets the waiter finish here instead of
        // outliving the test.
        waiter.join(5000);
        assertTrue(stopped);
        // get(0) throws if nothing was recorded, so the test also fails when acquire returned
        // without an exception.
        assertTrue(failures.get(0) instanceof TokenizerException);
    }
}
