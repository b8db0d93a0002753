/*
 * Gives annotator subclasses stateless static helpers for setup. They resolve types and features
 * from a type system, failing hard only when asked. They read typed configuration parameters with
 * a fallback default, reduce a locale string to its language part, and expose the internal numeric
 * codes of types and features.
 */
package com.ibm.es.nuvo.tokenizer.annotators.ngram;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_component.CasAnnotator_ImplBase;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;
import org.apache.uima.cas.impl.FeatureImpl;
import org.apache.uima.cas.impl.TypeImpl;
import org.apache.uima.cas.text.Language;
import org.apache.uima.resource.ResourceAccessException;

/**
 * Base class for annotators that provide additional checking/convenience support
 *
 */
public abstract class AnnotatorBase
    extends CasAnnotator_ImplBase
{
    private final static String copyright = 
        "Acme Confidential OCO Source Materials " +
        "\u00a9 Copyright Acme Ltd. 2006, 2012. " +
        "  US Government Users Restricted Rights - " +
        "Use, duplication or disclosure restricted " +
        "by GSA ADP Schedule Contract with Acme Ltd.";

    /**
     * Looks up typeName in ts. If the type is missing and isRequired is set, it throws an
     * AnalysisEngineProcessException carrying the message key, this class's name and the type
     * name. If the type is missing and isRequired is not set, it returns null, so callers of
     * optional types must check for null before use.
     */
    protected static Type initType(String typeName, TypeSystem ts, boolean isRequired) throws AnalysisEngineProcessException
    {
        Type type = ts.getType(typeName);
        if (type == null)
        {
            if (isRequired)
            {
                throw new AnalysisEngineProcessException("annotator_ex_type_not_found", 
                                                         new Object[] { AnnotatorBase.class.getName(), typeName });
            }
            
            return null;
        }
        return type;
    }

    /**
     * Same contract as initType, except that featName must be a fully qualified feature name as
     * getFeatureByFullName expects, which in UIMA is the type name and the feature's short name
     * joined by a colon.
     */
    protected static Feature initFeature(String featName, TypeSystem ts, boolean isRequired) throws AnalysisEngineProcessException
    {
        Feature feat = ts.getFeatureByFullName(featName);
        if (feat == null)
        {
            if (isRequired)
            {
                throw new AnalysisEngineProcessException("annotator_ex_feature_not_found", 
                                                         new Object[] { AnnotatorBase.class.getName(), featName });
            }
            
            return null;
        }
        return feat;
    }
    
    /**
     * Trim the language specifiers from the text 
     * (e.g. en_us -> en, zh_tw -> zh)
     * 
     * @param lang language
     * @return the language code associated with the text
     */
    protected static final String trimLanguage(String lang)
    {
        Language language = new Language(lang);
        return language.getLanguagePart();
    }
    
    /**
     * Casts to the UIMA implementation class to read the type's internal integer code. A Type from
     * any other implementation makes the cast throw ClassCastException.
     */
    protected final static int getTypeCode(Type t)
    {
        return ((TypeImpl)t).getCode();
    }
    
    /**
     * Same as getTypeCode, for a feature's internal code through FeatureImpl.
     */
    protected final static int getFeatCode(Feature f)
    {
        return ((FeatureImpl)f).getCode();
    }
    
    /**
     * Returns the configured value when the parameter is set, and defaultValue when
     * getConfigParameterValue gives null. A parameter whose value is not an Integer makes the cast
     * throw ClassCastException. The three overloads below follow the same rule for Boolean, String
     * and String array.
     */
    protected static int safeGetConfigParameterValue(UimaContext context, String param, int defaultValue) 
        throws ResourceAccessException
        {
            Integer v = (Integer)context.getConfigParameterValue(param);
            if (v != null)
            {
                return v.intValue();
            }
            return defaultValue;
        }

    protected static boolean safeGetConfigParameterValue(UimaContext context, String param, boolean defaultValue) 
        throws ResourceAccessException
        {
            Boolean v = (Boolean)context.getConfigParameterValue(param);
            if (v != null)
            {
                return v.booleanValue();
            }
            return defaultValue;
        }
    
    protected static String safeGetConfigParameterValue(UimaContext context, String param, String defaultValue) 
        throws ResourceAccessException
        {
            String value = (String)context.getConfigParameterValue(param);
            if (value != null)
            {
                return value;
            }
            return defaultValue;
        }
    
    protected static String[] safeGetConfigParameterValue(UimaContext context, String param, String[] defaultValue) 
        throws ResourceAccessException
        {
            String value[] = (String[])context.getConfigParameterValue(param);
            if (value != null)
            {
                return value;
            }
            return defaultValue;
        }
}
