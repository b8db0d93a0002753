/*
 * Wraps a lexical annotator, forwarding its lifecycle calls and deciding per document whether and
 * how it runs. typeSystemInit resolves the DocumentAnnotation type and its language, CJK n-gram,
 * Hebrew morphology and lemma-indexing feature codes. process reads these from the document
 * annotation. For ja, zh or ko with the n-gram flag at 2, or he with the morphology flag at 2, the
 * wrapped annotator is skipped; otherwise that flag is set to 0. When indexAllLemmas is not 1,
 * lemma entries are dropped from a copy of the result specification before the wrapped annotator
 * runs.
 */
package com.ibm.es.nuvo.tokenizer.annotators;

import com.ibm.langware.annotator.jFrostLexAnnotatorOF;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.analysis_engine.ResultSpecification;
import org.apache.uima.analysis_engine.TypeOrFeature;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.TypeSystem;
import org.apache.uima.cas.impl.LowLevelCAS;
import org.apache.uima.cas.impl.LowLevelIterator;
import org.apache.uima.resource.ResourceConfigurationException;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * Wrapper on top of {@link jFrostLexAnnotatorOF}.
 *
 */
public class FrostWrapperAnnotator
extends AbstractTextAnnotator 
{
	static final private String copyright =
		"Example Corp Confidential " +
		"OCO Source Materials " +
		"\u00a9 Copyright Example Corp. 2006, 2012.  " +
		" US Government Users Restricted Rights" +
		" - Use, duplication or disclosure restricted" +
		" by GSA ADP Schedule Contract with Example Corp."
	;
	

	/**
	 * Low-level codes filled by typeSystemInit and read in process.
	 */
	private int documentTypeCode;
	private int languageFeatureCode;
	private	int useNgramForCJKFeatureCode;
	private	int useMorphologicalForHebrewFeatureCode;
	private	int indexAllLemmasFeatureCode;
	/**
	 * Created in initialize, which must run before any other method here uses it.
	 */
	private jFrostLexAnnotatorOF wrappedAnnot = null;

  
  /** Constructor */
  public FrostWrapperAnnotator()
  {
	
  }

  
  public void process(CAS cas)
  throws AnalysisEngineProcessException
  {
	  
	  ResultSpecification resultSpec=getResultSpecification();
	  
	  LowLevelCAS llcas = cas.getLowLevelCAS();
	  // The first DocumentAnnotation in the annotation index is taken as the document annotation.
	  LowLevelIterator llIter=llcas.ll_getIndexRepository().ll_getIndex("AnnotationIndex", this.documentTypeCode).ll_iterator();
		// Document annotation
		int docAnAddr = llIter.ll_get();
		String existingLanguage=llcas.ll_getStringValue(docAnAddr, languageFeatureCode);
		// The first two characters, lowercased: "zh-TW" gives "zh" and "EN" gives "en"; the
		// language feature needs at least two characters.
		String twoLetterLanguage=existingLanguage.substring(0, 2).toLowerCase();
		//If Japanese Chinese Korean and flag was explicitly set, than we do not want to lemmatize
		if(twoLetterLanguage.equals("ja") || twoLetterLanguage.equals("zh") || twoLetterLanguage.equals("ko") ){
			int useNgramForCJK=llcas.ll_getIntValue(docAnAddr, this.useNgramForCJKFeatureCode);
			// A value of 2 skips the wrapped annotator for this document; any other value is
			// overwritten with 0 before it runs.
			if (useNgramForCJK==2)
				return;
			//if Asian language
			llcas.ll_setIntValue(docAnAddr, this.useNgramForCJKFeatureCode, 0);
			
		} 
		if(twoLetterLanguage.equals("he") ){
			int useMorphologicalForHebrew=llcas.ll_getIntValue(docAnAddr, this.useMorphologicalForHebrewFeatureCode);
			if (useMorphologicalForHebrew==2)
				return;
			
			llcas.ll_setIntValue(docAnAddr, this.useMorphologicalForHebrewFeatureCode, 0);
		}
		int indexAllLemmas=llcas.ll_getIntValue(docAnAddr, this.indexAllLemmasFeatureCode);
		// The specification is cloned so that removing lemmaEntries leaves this annotator's own
		// specification unchanged.
		if (indexAllLemmas!=1){
			resultSpec = (ResultSpecification) resultSpec.clone();
			TypeOrFeature[] typesAndFeatures = resultSpec.getResultTypesAndFeatures("uima.tt.TokenAnnotation:lemmaEntries");
			// Drop lemma entries from the result specification
		
			for(int i=0;i<typesAndFeatures.length;i++) {
				
				// The feature is removed only where its name matches exactly.
				if(typesAndFeatures[i].getName().equals("uima.tt.TokenAnnotation:lemmaEntries")) {
					// This changes the copy, which is then handed to the wrapped annotator.
					resultSpec.removeTypeOrFeature(typesAndFeatures[i]);
					
				} 
			} 
		}
			
		 
		// The specification is set for every document, so a document with indexAllLemmas 1
		// restores the full one after a document that dropped lemmas.
		wrappedAnnot.setResultSpecification(resultSpec);
		
		try {
			this.wrappedAnnot.process(cas);
		}
		catch (AnalysisEngineProcessException e)
		{
			throw new AnalysisEngineProcessException(e);
		}
  }


  public void initialize(UimaContext ctx)
  throws ResourceInitializationException
  { 
	// typeSystemInit, setResultSpecification and process all use wrappedAnnot, so this must happen
	// first.
	this.wrappedAnnot = new jFrostLexAnnotatorOF();
    try
    {
    	this.wrappedAnnot.initialize(ctx);
    	
    }
    catch (ResourceInitializationException e)
    {
      throw new  ResourceInitializationException(e);
    }
  }

  
  public void typeSystemInit(TypeSystem ts)
  throws AnalysisEngineProcessException
  {
    try
    {
    	// Any name missing from the type system becomes an AnalysisEngineProcessException before
    	// the wrapped annotator sees the type system.
    	this.documentTypeCode =
        getTypeCodeForName(
          "uima.tcas.DocumentAnnotation",
          ts.getLowLevelTypeSystem()
        );

      this.languageFeatureCode =
        AbstractTextAnnotator.getFeatureCodeForName(
          "uima.tcas.DocumentAnnotation:language",
          ts.getLowLevelTypeSystem()
        );
      
    this.useNgramForCJKFeatureCode =
        getFeatureCodeForName(
          "uima.tcas.DocumentAnnotation:useNgramForCJK",
          ts.getLowLevelTypeSystem()
        );
    this.useMorphologicalForHebrewFeatureCode =
        getFeatureCodeForName(
          "uima.tcas.DocumentAnnotation:enableHebrewMorphologicalDictionary",
          ts.getLowLevelTypeSystem()
        );
    
    this.indexAllLemmasFeatureCode =
      getFeatureCodeForName(
        "uima.tcas.DocumentAnnotation:indexAllLemmas",
        ts.getLowLevelTypeSystem()
        );
    }
    catch (ResourceInitializationException e)
    {
      throw new AnalysisEngineProcessException(e);
    }
    
    try
    {
        // The wrapped annotator resolves its own codes only after this class's codes succeed.
        this.wrappedAnnot.typeSystemInit(ts);
        
    }
    catch (AnalysisEngineProcessException e)
    {
      throw new AnalysisEngineProcessException(e);
    }


  }

  
  public void reconfigure()
  throws ResourceConfigurationException, ResourceInitializationException
  {
    try
    {
    		this.wrappedAnnot.reconfigure();
    }
    catch (ResourceConfigurationException e)
    {
      throw new ResourceConfigurationException(e);
    }
    catch (ResourceInitializationException e)
    {
      throw new ResourceInitializationException(e);
    }
  }

  
  public void destroy()
  {
	  this.wrappedAnnot.destroy();
  }


	@Override
	public void setResultSpecification(ResultSpecification resultSpec)
	{
		super.setResultSpecification(resultSpec);
		// Keeps the wrapped annotator on the same specification; process may replace it with a
		// copy per document.
		this.wrappedAnnot.setResultSpecification(resultSpec);
	}
}
