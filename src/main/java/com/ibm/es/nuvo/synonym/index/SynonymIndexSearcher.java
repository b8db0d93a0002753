package com.ibm.es.nuvo.synonym.index;

import com.ibm.es.nuvo.normalizer.NormalizedStringBuffer;
import com.ibm.es.nuvo.search.SearcherFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermFreqVector;
import org.apache.lucene.search.IndexSearcher;

/**
 * SynonymIndexSearcher.java
 *
 */
public class SynonymIndexSearcher {


    private static final String COPYRIGHT = "Northwind Confidential OCO Source Materials " + 
                                            "\u00A9 Copyright Northwind Ltd. 2006, 2012. " + 
                                            "  US Government Users Restricted Rights - Use, duplication or disclosure " + 
                                            "restricted by GSA ADP Schedule Contract with Northwind Ltd."; 


    // reader for Synonym Lucene index
    private IndexReader synonymIndexReader = null;
    
        
    /**
     * The reader is borrowed from the searcher, and close() on this class closes that shared
     * reader.
     */
    public SynonymIndexSearcher(IndexSearcher indexSearcher) {
    	updateIndexSearcher(indexSearcher);
    }

    
    /**
     *  Get the synonyms for a type 2 normalized query, excluding the query
     *  itself from the result.
     *
     *  @param   query  -  type 2 normalized query string
     *
     *  @return  array of terms (excluding the one passed in) that are synonymous
     */
    public String[] getSynonyms(String query) {
    	return getSynonyms(query, true);
    }
    

    /**
     *  For a query in a type 2 string form, get all synonyms defined for the term.
     *  The original query can be excluded from the list.
     *
     *  @param   queryType2Normalized  -  type 2 normalized query string
     *  @param   excludeQueryFromOutput  -  flag indicating whether query itself
     *                                      should be excluded from the list of
     *                                      synonyms
     *
     *  @return  array of synonyms for the query.  If query is not defined as a
     *           synonym the array should be empty.
     */
    public String[] getSynonyms(String queryType2Normalized, boolean excludeQueryFromOutput) {
        String[] synonyms = null;
        try {
            // lookup synonyms for this term
            Term term = new Term(SynonymIndexConstants.Field_synonymIndex, queryType2Normalized);
            
            // docFreq still counts deleted documents, so a positive count does not mean termDocs
            // will yield anything.
            if ( synonymIndexReader.docFreq(term) > 0 ) { // if there are matches to this term in the index
            	
            	ArrayList<String> retSynonyms = new ArrayList<String>();
                
                //	look for term in index
                TermDocs termDocs = synonymIndexReader.termDocs(term);
                while ( termDocs.next() ) {
                	Document doc = synonymIndexReader.document(termDocs.doc());
                	String[] values = doc.getValues(SynonymIndexConstants.Field_synonymStore);
                	if (null != values) {
                		for(int i=0; i<values.length; i++) {
                			retSynonyms.add(values[i]);
                		}
                	}
                }

                // Each stored synonym is normalized the way the index was built before it is
                // compared, so raw stored forms still match the normalized query.
                if (excludeQueryFromOutput) {
                	//	remove the term we search on
                	NormalizedStringBuffer normalizer = SynonymIndexWriter.createNormalizerForIndexSearch();
                    int size = retSynonyms.size();
                	// After a removal, i and size both step back so the element that slides into
                	// slot i is checked too. Example: [a,q,q,b] with query q leaves [a,b].
                	for(int i=0;i<size;i++) {
                		normalizer.setLength(0);
                		normalizer.append(retSynonyms.get(i));
                		String normalized = normalizer.toString();
                		if (normalized.equals(queryType2Normalized)) {
                			retSynonyms.remove(i);
                			i--;
                            size--;
                		}
                	}
                }

                // convert synonymStrings to String[] for output - returning an empty array if no synonyms are found
                if (retSynonyms.size() > 0) {
                    synonyms = new String[retSynonyms.size()];
                    retSynonyms.toArray(synonyms);
                }
            } // end of "if there are matches to this term in the index"
        } catch (IOException ioe) {
            // Read errors are swallowed and reported as "no synonyms", which callers cannot tell
            // apart from a real miss.
            synonyms = null;
        }
        
        // if the query is not found in any synonyms or an error occurs while searching then an empty array is returned
        if (null == synonyms) {
        	synonyms = new String[0];
        }
            
        return synonyms;
    }


	/**
	 * Get all synonyms stored in the index.
	 * @return synonyms, each an individual element in the List
	 */
	public List<String> getAllSynonyms() throws CorruptIndexException, IOException {
		// Each group is joined into one string with a '^' after every member, for example "a^b^".
		// The loop reads values without a null check.
		List<String> synonyms = new ArrayList<String>();

		//	for every document in the index
		for(int i=0;i<synonymIndexReader.maxDoc();i++) {
			if (!synonymIndexReader.isDeleted(i)) {
				Document doc = synonymIndexReader.document(i);
				String[] values = doc.getValues(SynonymIndexConstants.Field_synonymStore);
				StringBuffer synonymsBuffer = new StringBuffer();
				for(int j=0;j<values.length;j++) {
					synonymsBuffer.append(values[j]);
					synonymsBuffer.append("^"); //$NON-NLS-1$
				}
				synonyms.add(synonymsBuffer.toString());
			}
		}

		return synonyms;
	}


    /**
     *  close IndexReader
     */
    public void close(){
    	// Close failures are ignored. The reader is shared with the searcher that supplied it.
    	if( synonymIndexReader != null ){
    		try {
				synonymIndexReader.close();
			} catch (IOException e) {
				//	ignored
			}
    	}
    }

    
    /**
     *  Look for candidate synonyms based on the first word of the terms.
     *  The candidate counts are returned so that the caller can determine how
     *  many terms to inspect for possible synonyms.  For example:  for a candidate
     *  count of 2 for the first term, you might want to call getSynonyms() for the
     *  first, second, and first two words of the sequence.
     *
     *  For example, query = "four score and seven", a candidate count of 3 for "four"
     *  would cause getSynonyms("four"), getSynonyms("four score"), and
     *  getSynonyms("four score and") to be called (in that order).
     *
     *  @param   termsType2Normalized - array of type 2 normalized strings
     *
     *  @return  Array of identified candidates for each input term (0 if none or on error)
     */
    public int[] identifyCandidates(String[] termsType2Normalized) {
    	// A null array gives null, while an empty array gives an empty result.
    	if (null == termsType2Normalized) {
    		return null;
    	}	
    	
    	int candidateMatches[] = new int[termsType2Normalized.length];

    	// if terms are specified, then check each of them
        if (termsType2Normalized.length > 0) {
        	for(int i=0;i<termsType2Normalized.length;i++) {
        		candidateMatches[i] = identifyCandidate(termsType2Normalized[i]);
        	}
        }	
    	
    	return candidateMatches;
    }

    
    /**
     *  Look for candidate synonyms for a term.  The candidate count returned is
     *  the highest frequency of the term in the first word field over all
     *  synonym documents containing it.
     *
     *  @param   termType2Normalized - first word to identify candidates for.
     *
     *  @return  Count of identified candidates (0 if none or on error)
     */
    public int identifyCandidate(String termType2Normalized) {
    	if (null == termType2Normalized) {
    		return 0;
    	}
    	
    	Term term = new Term(SynonymIndexConstants.Field_firstWord, termType2Normalized);
    	int retValue =0;
    	
    	try {
    		// The result is the highest in-document frequency of this word in the first-word
    		// field, which callers take as the longest phrase length to try.
    		if (synonymIndexReader.docFreq(term) > 0) {
    			
    			//	loop through term freq vectors for synonyms looking for
    			//	longest synonym that matches us
    			TermDocs termDocs = synonymIndexReader.termDocs(term);
    			
    			if (null != termDocs) {
    				while (termDocs.next()) {
    					int docNumber = termDocs.doc();
    					//	get term frequency vector for the field we are interested in
        				TermFreqVector tfVector = synonymIndexReader.getTermFreqVector(docNumber, SynonymIndexConstants.Field_firstWord);
        				if (null != tfVector) {
        					int termIndex = tfVector.indexOf(termType2Normalized);
        					if (termIndex >= 0 ) {
        						int[] termFrequencies = tfVector.getTermFrequencies();
        						if (termFrequencies[termIndex] > retValue) {
        							retValue = termFrequencies[termIndex];
        						}
        					}
        				}
    				}
    			}
    		}
    	} catch (IOException ioe) {
    		retValue = 0;
    	}
    	
    	return retValue;
    }
    
    
    /**
     * Update indexSearcher Reader
     * @param indexSearcher
     */
    public void updateIndexSearcher( IndexSearcher indexSearcher ) {
        // Rejected here so the constructor fails fast rather than on the first lookup.
        if (null == indexSearcher) {
            throw new NullPointerException("indexSearcher is null"); // $NON-NLS-1$
        }
        
        //	only allow one thread at a time through here because if we update the
        //	readers at the same time, we could get weird effects
        synchronized (this) {
        	// Only the assignment is synchronized; lookups read the field without locking and may
        	// still use the previous reader.
        	synonymIndexReader = indexSearcher.getIndexReader();
        }
    }
    
    
    /**
     * Prompts the user for input queries and returns the synonyms
     * @param args path to index
     */
    public static void main(String[] args) {
    	try {
	        IndexSearcher searcher = new IndexSearcher( SearcherFactory.createDirectory(new File(args[0])));
	        SynonymIndexSearcher synSearcher = new SynonymIndexSearcher(searcher);
	        
	        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
	
	        //	user is prompted for a query to search
	        for(;;) {
	            String candidate = reader.readLine();
	
	            if (candidate == null || candidate.length() == 0) {
	                break;
	            }

	            //	tokenize the input based on whitespace
	            StringTokenizer tok = new StringTokenizer(candidate);
	            int numTerms = tok.countTokens();
	            String[] terms = new String[numTerms];
	            for(int i=0;i<numTerms;i++) {
	            	terms[i] = tok.nextToken();
	            }
	            
	            //	loop through terms
	            for(int i=0;i<numTerms;i++) {
	                //	get max length for this starting word
	                int maxLen = synSearcher.identifyCandidate(terms[i]);
	                
	                System.out.println("  max len starting with \"" + terms[i] +  //$NON-NLS-1$
	                                   "\": " + maxLen); //$NON-NLS-1$
	                
	                //  loop backwards from longest length to
	                //  see if there are synonyms
	                int maxCheck = maxLen;
	                //	if we don't have enough terms left for this max length, shorten the max length
	                if( maxCheck + i > numTerms ) {
	                	maxCheck = numTerms - i;
	                }
	                //	build set of terms from i to i + hits found 
	                StringBuffer termsSeq = new StringBuffer();
	                // Longest phrases are tried first and every shorter prefix down to one word is
	                // tried after them, with no stop after the first hit.
	                for(int j=maxCheck;j>0;j--) {
	                	termsSeq.setLength(0);
	                	for(int k=0; k<j; k++) {
	                		if (k>0) {
	                			termsSeq.append(' ');
	                		}
	                		termsSeq.append(terms[i+k]);
	                	}
	                    String[] synonyms = synSearcher.getSynonyms(termsSeq.toString(), true);
	                    System.out.println("    synonyms for \"" + termsSeq.toString() + "\": "); //$NON-NLS-1$ //$NON-NLS-2$
	                    for(int k=0;k<synonyms.length;k++) {
	                        System.out.println("      " + synonyms[k]); //$NON-NLS-1$
	                    }
	                }
	            }
	        }   
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
