package com.ibm.es.nuvo.search.highlighter;

import com.ibm.ecmts.client.api.HighlightResult;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.ilel.markup.query.MarkupContainsQuery;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.OOMEShutDown;
import com.ibm.es.nuvo.search.query.EnhancedPhraseQuery;
import com.ibm.es.nuvo.search.query.NegatedQuery;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.SimpleSpanFragmenter;
import org.apache.lucene.search.highlight.TokenSources;
import org.apache.lucene.search.vectorhighlight.FastVectorHighlighter;
import org.apache.lucene.search.vectorhighlight.FieldQuery;
import org.apache.lucene.search.vectorhighlight.FragListBuilder;
import org.apache.lucene.search.vectorhighlight.FragmentsBuilder;
import org.apache.lucene.search.vectorhighlight.ScoreOrderFragmentsBuilder;
import org.apache.lucene.search.vectorhighlight.SimpleFragListBuilder;

/**
 * Generates the highlighted snipped for the current document. Actually delegates the job to one of the lucene highlighters, i.e. Highlighter, FastVectorHighlighter
 * 
 */
public class ECMTSHighlighter
{

  private final static Logger s_logger = Logger.getLogger(ECMTSHighlighter.class.getName());

  private final static int DEFAULT_FRAGMENT_SIZE = 100;
  public final static String HIGHLIGHTING_FIELD_NAME_SUFFIX = "_highlighting";
  private static final int MAXIMUM_HIGHLIGHTING_LENGTH = 25600;
  private IndexSearcher searcher;
  private int docId;

  private Document doc;
  private Query query;
  private int fragmentSize = DEFAULT_FRAGMENT_SIZE;
  Set<String> fields;
  private String collectionId;

  public static final String PRE_TAG = "S1T2A3R4T5_M6A7R8K9U0P";
  public static final String POST_TAG = "E1N2D3_M4A5R6K7U8P";

  /**
   * Basic constructor
   * 
   * @param searcher
   *          The lucene index searcher
   * @param docId
   *          The lucene document id
   * @param doc
   *          The lucene document
   * @param query
   *          The query that results in the current document to be returned from lucene
   * @param fields
   *          The fields used to compute the snippet
   * @param collId
   *          The collection identifier
   */
  public ECMTSHighlighter(IndexSearcher searcher, int docId, Document doc, Query query, Set<String> fields, String collId)
  {
    this.searcher = searcher;
    this.docId = docId;
    this.doc = doc;
    this.query = query;
    this.fields = fields;
    this.collectionId = collId;
  }

  /**
   * Set the desired fragment size. Non-positive values are ignored.
   * 
   * @param fragmentSize
   *          the fragment size
   */
  public void setFragmentSize(int fragmentSize)
  {
    if (fragmentSize > 0)
      this.fragmentSize = fragmentSize;
  }

  /**
   * Generates the snippet for the current document
   * 
   * @return the snippet, or null if none could be produced
   */
  public HighlightResult getHighlightedFragment()
  {
    // The FastVectorHighlighter and Highlighter are never tried when the document has no
    // "_plain_highlighting" value.
    if (doc.get("_plain_highlighting") == null)
      return null;

    HighlightResult highlightResult = null;
    try
    {
      // Only queries that isBasicQuery accepts reach the FastVectorHighlighter. Any other query,
      // or any non-OOM failure inside it, goes to the term-by-term Highlighter.
      if (isBasicQuery(query))
      {
        try
        {
          highlightResult = getFVHighlight();
        } catch (java.lang.OutOfMemoryError e)
        {
          // An OutOfMemoryError is not turned into a fallback. It is handed to OOMEShutDown, and
          // highlightResult stays null.
          OOMEShutDown.shutDown(e);
        } catch (Throwable t)
        {
          // fall back to the normal highlighter
          highlightResult = getHighlight();
        }
      } else
      {
        highlightResult = getHighlight();
      }

      if (highlightResult != null)
      {
        // The output conversion runs before the length check, so the 25600 limit applies to the
        // converted text and not to the raw fragment.
        highlightResult.convertForOutput();
      }

      // we should not return a snippet bigger than 25600
      if (highlightResult != null && highlightResult.getTextFragment().length() > MAXIMUM_HIGHLIGHTING_LENGTH)
      {
        s_logger.log(Level.WARNING, "Returned highlighted string is longer than " + MAXIMUM_HIGHLIGHTING_LENGTH + " and therefore it is dropped.");
        highlightResult = null;
      }
    } catch (java.lang.OutOfMemoryError e)
    {
      // Any other failure is logged with the query text and swallowed, so callers get null and
      // never an exception.
      Message msg = new Message("I0065E.HIGHLIGHTING_ERROR", query.toString());
      InyoException e2 = new InyoException("!!!!!" + msg, e);
      s_logger.log(Level.SEVERE, e2.getFormattedText(true));
      OOMEShutDown.shutDown(e);
    } catch (Throwable t)
    {
      Message msg = new Message("I0065E.HIGHLIGHTING_ERROR", query.toString());
      InyoException e = new InyoException(msg, t);
      s_logger.log(Level.SEVERE, e.getFormattedText(true));
    }
    return highlightResult;
  }

  /**
   * This compares both highlighters on the same document and reports each fragment with its
   * wall-clock time in milliseconds. Any failure except OOM gives null.
   */
  private String getHighlightedFragmentsAndTimes()
  {
    try
    {
      String fieldName = null;
      String hFragment = null;
      String fvFragment = null;

      long start1 = System.currentTimeMillis();
      HighlightResult highlightResult = getHighlight();
      long end1 = System.currentTimeMillis();
      if (highlightResult != null)
      {
        hFragment = highlightResult.getTextFragment();
      }

      long start2 = System.currentTimeMillis();
      highlightResult = getFVHighlight();
      long end2 = System.currentTimeMillis();
      if (highlightResult != null)
      {
        fvFragment = highlightResult.getTextFragment();
      }

      long t1 = end1 - start1;
      long t2 = end2 - start2;

      return "\n" + "Using highlighter: " + hFragment + "\n" + "Using fast vector highlighter: " + fvFragment + "\n" + "higlighterTime: " + t1 + "\n"
          + "fastVectorTime: " + t2;
    } catch (java.lang.OutOfMemoryError e)
    {
      OOMEShutDown.shutDown(e);
    } catch (Throwable t)
    {
      t.printStackTrace();
    }

    return null;
  }

  /**
   * The marker strings, not HTML tags, wrap matches in both highlighters. A marker that also
   * occurs in document text would be taken for a highlight.
   */
  private static final String[] PRE_TAGS = new String[] { PRE_TAG };
  private static final String[] POST_TAGS = new String[] { POST_TAG };
  public final static String DEFAULT_PRE_TAG = "<b>";
  public final static String DEFAULT_POST_TAG = "</b>";
  public final static String LT = "<";
  public final static String ESCAPED_LT = "\\<";
  public final static String BACKSLASH = "\\";
  public final static String ESCAPED_BACKSLASH = "\\\\";

  private HighlightResult getFVHighlight() throws IOException
  {
    HighlightResult highlightResult = null;
    FragListBuilder fragListBuilder = new SimpleFragListBuilder();
    // ScoreOrderFragmentsBuilder picks the highest-scoring fragment first, so getBestFragment
    // returns the best-scoring one and not the earliest.
    FragmentsBuilder fragmentsBuilder = new ScoreOrderFragmentsBuilder(PRE_TAGS, POST_TAGS);

    // The two true flags are Lucene's phraseHighlight and fieldMatch. Phrases are highlighted as
    // units, and terms match only in their own field.
    FastVectorHighlighter fvHighlighter = new FastVectorHighlighter(true, true, fragListBuilder, fragmentsBuilder);

    FieldQuery fq = fvHighlighter.getFieldQuery(query);
    Iterator<String> fieldsIter = fields.iterator();
    String bestFragment = null;
    // The iteration order of fields decides which field the snippet comes from. The first field
    // that yields any fragment wins, and the rest are not tried.
    while (fieldsIter.hasNext())
    {
      String highlightingField = fieldsIter.next();
      bestFragment = fvHighlighter.getBestFragment(fq, searcher.getIndexReader(), docId, highlightingField, fragmentSize);
      if (bestFragment != null)
      {
        highlightResult = new HighlightResult(highlightingField, bestFragment);
        break;
      }
    }
    return highlightResult;
  }

  private HighlightResult getHighlight() throws IOException, InvalidTokenOffsetsException
  {
    HighlightResult highlightResult = null;
    Iterator<String> fieldsIter = fields.iterator();
    String bestFragment = null;
    while (fieldsIter.hasNext())
    {
      String highlightingField = fieldsIter.next();
      // The scorer is built per field so that only query terms aimed at that field count for its
      // fragment.
      QueryScorer scorer = new QueryScorer(query, highlightingField);
      Formatter formatter = new SimpleHTMLFormatter(PRE_TAG, POST_TAG);

      Highlighter hl = new Highlighter(formatter, scorer);
      // Without this the Highlighter analyses only a prefix of the text, and matches beyond it
      // would never be highlighted.
      hl.setMaxDocCharsToAnalyze(Integer.MAX_VALUE);
      hl.setTextFragmenter(new SimpleSpanFragmenter(scorer, fragmentSize));

      String docText = doc.get(highlightingField);

      // The token stream is rebuilt from the index for this document and field. docText must be
      // the same stored text, or the token offsets fail with InvalidTokenOffsetsException.
      TokenStream tokenStream = TokenSources.getTokenStream(searcher.getIndexReader(), docId, highlightingField);
      bestFragment = hl.getBestFragment(tokenStream, docText);
      if (bestFragment != null)
      {
        highlightResult = new HighlightResult(highlightingField, bestFragment);
        break;
      }
    }
    return highlightResult;
  }



  /**
   * Returns true if the inner query is either TermQuery or PhraseQuery Any inner query having another complex lucene query instance as componemnt is treated as not basic
   * query (e.g. ANDQuery, LongSpanQuery, etc)
   * 
   * @param q
   *          the query to check
   * @return True if the query is a basic query from the highlighting point of view. Actually is a PhraseQuery, or TermsQuery, or BoolelanQuery with TermsQuery subclauses
   */
  private static boolean isBasicQuery(final Query q)
  {
    // Only basic queries go to the FastVectorHighlighter. Anything unrecognised is treated as not
    // basic and falls back.
    if (q instanceof TermQuery || q instanceof PhraseQuery)
    {
      return true;
    } else if (q instanceof BooleanQuery)
    {
      return isBasicQuery((BooleanQuery) q);
    } else if (q instanceof MarkupContainsQuery)
    {
      return true;
    } else if (q instanceof EnhancedPhraseQuery)
    {
      return isBasicQuery((EnhancedPhraseQuery) q);
    } else if (q instanceof NegatedQuery)
    {
      return isBasicQuery((NegatedQuery) q);
    } else
    {
      return false;
    }
  }

  /**
   * All clauses must be basic, including prohibited ones. A BooleanQuery with no clauses counts as
   * basic.
   */
  private static boolean isBasicQuery(final BooleanQuery q)
  {
    BooleanClause[] clauses = q.getClauses();

    boolean result = true;
    for (int i = 0; i < clauses.length; i++)
    {
      BooleanClause clause = clauses[i];
      Query clauseQuery = clause.getQuery();
      result = result && isBasicQuery(clauseQuery);
    }
    return result;
  }

  private static boolean isBasicQuery(final NegatedQuery q)
  {
    return isBasicQuery(q.getQuery());
  }

  /**
   * Always highlights the enhanced phrase query using the 'normal' default highlighter, so returns false
   * 
   * @param q
   *          the query to check
   * @return false
   */
  private static boolean isBasicQuery(final EnhancedPhraseQuery q)
  {
    // This always returns false, so any query containing an EnhancedPhraseQuery takes the
    // Highlighter path.
    return false;
  }

}
