package com.ibm.es.nuvo.tokenizer.uima;

import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.tokenizer.ResultHandler;
import com.ibm.es.nuvo.tokenizer.TokenizerException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.impl.LowLevelCAS;
import org.apache.uima.cas.impl.LowLevelIndexRepository;
import org.apache.uima.cas.impl.LowLevelIterator;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.ResourceManager;
import org.apache.uima.resource.ResourceSpecifier;
import org.apache.uima.util.InvalidXMLException;
import org.apache.uima.util.XMLInputSource;

public class LanguageRecognizer extends AbstractCASTokenizer {

	/**
	 * Runs the language recognizer on the text, with the possible languages
	 * joined by ";" as document language and the given fallback language.
	 * Returns null if processing fails.
	 */
	@Override
	public String identifyLanguage(String text, String[] possibleLanguages, String fallbackLanguage) {
		String language = null;
		try {
			// The CAS is shared and reset after each call, so calls must not run concurrently.
			tcas.setDocumentText(text);
			LowLevelCAS llcas = tcas.getLowLevelCAS();
			LowLevelIndexRepository llir = llcas.ll_getIndexRepository();
			LowLevelIterator llIter = llir.ll_getIndex("AnnotationIndex", documentTypeCode)
					.ll_iterator();
			// Takes the first document annotation in the index.
			int docAnAddr = llIter.ll_get();
			llcas.ll_setStringValue(docAnAddr, fallbackLanguageFeatureCode, fallbackLanguage);

			String possibleLanguagesStr = null;
			for (int i = 0; i < possibleLanguages.length; i++) {
				if (possibleLanguages[i] != null && !possibleLanguages[i].trim().equals("")) {
					// A trailing ";" can remain when the last entries are blank; stays null if no
					// entry is usable.
					possibleLanguagesStr = (possibleLanguagesStr == null ? "" : possibleLanguagesStr) + possibleLanguages[i]
							+ (i < possibleLanguages.length - 1 ? ";" : "");
				}
			}
			tcas.setDocumentLanguage(possibleLanguagesStr);

			tae.process(tcas);

			language = tcas.getDocumentLanguage();
			// Not reached when processing throws, so the CAS keeps its text and null is returned.
			tcas.reset();
		} catch (AnalysisEngineProcessException e) {

		}

		return language;
	}

	@Override
	protected void extractAnnotations(CAS cas, ResultHandler handler) {

	}

	@Override
	protected void extractAnnotations(CAS cas, ResultHandler handler, int chunkBeginPosition, boolean isLastChunk, int chunkEndPosition) {
		// empty

	}

	/**
	 * Sets up the tokenizer.
	 *
	 * @param params
	 *            a <code>Properties</code> containing the configuration
	 *            parameters for the tokenizer.
	 * @exception TokenizerException
	 *                tokenizer set up exception
	 */
	@Override
	public void configure(Properties params) throws TokenizerException {
		// A missing descriptor property yields a null path, which fails when the File is created.
		if (params == null)
			throw new NullPointerException();

		String desc = params.getProperty("whitney.tokenizer.uima.descriptor");
		String data = params.getProperty("whitney.tokenizer.uima.data");
		String init = params.getProperty("whitney.tokenizer.uima.cas.initsize");

		// Any previous engine is destroyed before building the new one, so reconfiguring does not
		// leak resources.
		destroyTAE();
		initUimaTae(desc, data, init);

	}

	private void initUimaTae(String aTaeDescriptorName, String uimaDataPath, String initSize) throws TokenizerException {
		boolean validArg = false;
		// the descriptor must exist and not be a directory
		File taeDescriptor = new File(aTaeDescriptorName);
		// Rejected before any resources are created.
		validArg = taeDescriptor.exists() && !taeDescriptor.isDirectory();
		if (!validArg) {
			throw new IllegalArgumentException(taeDescriptor + " TAE descriptor file not found.");
		}

		try {
			// Load the language recognizer aggregate next to the TAE descriptor.
			XMLInputSource langIn = new XMLInputSource(taeDescriptor.getParentFile().getAbsolutePath()
					+ java.io.File.separator + "aggregate_language_recognizer_default.xml");

			ResourceSpecifier langRecognizerSpecifier = UIMAFramework.getXMLParser().parseResourceSpecifier(langIn);

			ResourceManager rsrcMgr = UIMAFramework.newDefaultResourceManager();
			// set the data path only if one is given
			if (uimaDataPath != null) {
				rsrcMgr.setDataPath(uimaDataPath);
			}

			Properties perfProps = UIMAFramework.getDefaultPerformanceTuningProperties();
			if (initSize != null) {
				// Sets the initial heap size of the CAS only when configured.
				perfProps.setProperty("cas_initial_heap_size", initSize);
			}

			HashMap<String, Object> props = new HashMap<String, Object>();
			props.put("PERFORMANCE_TUNING_SETTINGS", perfProps);

			// instantiate and store the TAE
			tae = UIMAFramework.produceTAE(langRecognizerSpecifier,
					rsrcMgr, props);

			// instantiate CAS since it will be reused for all documents
			tcas = tae.newCAS();

			// get type code for document annotations
			LowLevelCAS llCas = tcas.getLowLevelCAS();
			// Codes are looked up once per configuration and reused for every document in
			// identifyLanguage.
			documentTypeCode = llCas.ll_getTypeSystem().ll_getCodeForTypeName("uima.tcas.DocumentAnnotation");

			// get feature code for fallbackLanguage
			fallbackLanguageFeatureCode = llCas
					.ll_getTypeSystem()
					.ll_getCodeForFeatureName("uima.tcas.DocumentAnnotation:fallbackLanguage");
		} catch (IOException e) {
			Message msg = new Message("P6000E.CANNOT_CREATE_CAS_TOKENIZER");
			msg.addArgument(aTaeDescriptorName);
			msg.addArgument(uimaDataPath);
			throw new TokenizerException(msg, e);
		} catch (InvalidXMLException e) {
			Message msg = new Message("P6000E.CANNOT_CREATE_CAS_TOKENIZER");
			msg.addArgument(aTaeDescriptorName);
			msg.addArgument(uimaDataPath);
			throw new TokenizerException(msg, e);
		} catch (ResourceInitializationException e) {
			Message msg = new Message("P6000E.CANNOT_CREATE_CAS_TOKENIZER");
			msg.addArgument(aTaeDescriptorName);
			msg.addArgument(uimaDataPath);
			throw new TokenizerException(msg, e);
		}

	}

	/**
	 * Destroys the UIMA TAE and releases the CAS.
	 */
	private void destroyTAE() {
		// force clean up of existing objects especially UIMA resources
		tcas = null;
		xll = null;
		if (tae != null) {
			tae.destroy();
			tae = null;
		}
	}

}
