/*
 * Holds ranking weights and proximity parameters with fixed defaults, writes them as a scoring
 * element with a nested proximity section, and registers parse paths that feed element text back
 * through string setters. The string setters parse each text with Double.parseDouble or
 * Integer.parseInt and delegate to the typed setters, so a value read from XML overwrites its
 * default and a missing element leaves the default in place. prepareParseTree only records paths;
 * the caller supplies the instance that receives the calls during parsing.
 */
package com.ibm.es.nuvo.configuration;

import com.ibm.es.nuvo.util.XMLTagger;
import com.ibm.es.nuvo.util.parser.ParseTree;

import java.io.Serializable;

// CHECKSTYLE: OFF
public class ScoringWeights implements Serializable {

	/**
	 * Fixed serialization id; changing it makes previously serialized instances unreadable by this
	 * class.
	 */
	private static final long serialVersionUID = -6648068464342727922L;
	private static final String copyright = "IBM Confidential OCO Source Materials \u00a9 Copyright IBM Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";


	// The following final static elements define the elements
	static final String ScoringElement  = "scoring";
	/**
	 * Element names shared by writeTo and prepareParseTree so written and parsed paths agree; the
	 * proximity children reuse short names such as weight that are only unique under proximity.
	 */
	static final String TextWeightElement = "text_weight";
	static final String AgeWeightElement = "age_weight";
	static final String DepthWeightElement = "depth_weight";
	static final String LinkCountWeightElement = "link_weight";
	static final String ProximityElement = "proximity";
	static final String ProximityWeightElement = "weight";
	static final String ProximityWindowSizeElement = "window_size";
	static final String ProximityGaussDeviationElement = "gauss_deviation";
	static final String ProximityMinNumberOfPositionsToProcessElement = "min_number_of_positions_to_process";
	static final String ProximityFractionOfPositionsToProcessElement = "fraction_of_positions_to_process";

	/**
	 * Defaults used until a setter or parsed element replaces them; text weight starts at three
	 * times the link, age and depth weights.
	 */
	private double textWeight = 3;
	private double linkCountWeight = 1;
	private double ageWeight = 1;
	private double depthWeight = 1;
	private double proximityWeight = 2;
	/**
	 * Integer fields are written with Integer.toString and read with Integer.parseInt, so a file
	 * value such as "5.0" makes parsing throw NumberFormatException.
	 */
	private int proximityWindowSize = 5;
	private double proximityGaussDeviation = 3.5d;
	private int proximityMinNumberOfPositionsToProcess = 20;
	private double proximityFractionOfPositionsToProcess = 0.20d;

	public double getProximityWeight() {
		return proximityWeight;
	}

	public int getProximityWindowSize() {
		return proximityWindowSize;
	}

	public double getProximityGaussDeviation() {
		return proximityGaussDeviation;
	}

	public int getProximityMinNumberOfPositionsToProcess() {
		return proximityMinNumberOfPositionsToProcess;
	}

	public double getProximityFractionOfPositionsToProcess() {
		return proximityFractionOfPositionsToProcess;
	}

	public void setAgeWeight(double ageWeight) {
		this.ageWeight = ageWeight;
	}

	public void setDepthWeight(double depthWeight) {
		this.depthWeight = depthWeight;
	}

	public void setLinkCountWeight(double linkCountWeight) {
		this.linkCountWeight = linkCountWeight;
	}

	public void setTextWeight(double textWeight) {
		this.textWeight = textWeight;
	}

	public void setProximityWeight(double proximityWeight) {
		this.proximityWeight = proximityWeight;
	}

	public void setProximityWindowSize(int proximityWindowSize) {
		this.proximityWindowSize = proximityWindowSize;
	}

	public void setProximityGaussDeviation(double proximityGaussDeviation) {
		this.proximityGaussDeviation = proximityGaussDeviation;
	}

	public void setProximityMinNumberOfPositionsToProcess(int proximityMinNumberOfPositionsToProcess) {
		this.proximityMinNumberOfPositionsToProcess = proximityMinNumberOfPositionsToProcess;
	}

	public void setProximityFractionOfPositionsToProcess(double proximityFractionOfPositionsToProcess) {
		this.proximityFractionOfPositionsToProcess = proximityFractionOfPositionsToProcess;
	}


	/**
	 * Emits elements in a fixed order with link_weight before age_weight; reading matches by path,
	 * so this order does not affect loading.
	 */
	public void writeTo(XMLTagger tagger) {

		// scoring
		tagger.startElement(ScoringElement);

		// text_weight
		tagger.startElement(TextWeightElement);
		// Double.toString renders the default 3 as "3.0", which Double.parseDouble reads back
		// unchanged.
		tagger.writeText(Double.toString(textWeight));
		tagger.endElement(TextWeightElement);

		// link_weight
		tagger.startElement(LinkCountWeightElement);
		tagger.writeText(Double.toString(linkCountWeight));
		tagger.endElement(LinkCountWeightElement);

		// age_weight
		tagger.startElement(AgeWeightElement);
		tagger.writeText(Double.toString(ageWeight));
		tagger.endElement(AgeWeightElement);

		// depth_weight
		tagger.startElement(DepthWeightElement);
		tagger.writeText(Double.toString(depthWeight));
		tagger.endElement(DepthWeightElement);

		// proximity weights section
		tagger.startElement(ProximityElement);
		// Proximity values nest one level deeper, under scoring/proximity, which prepareParseTree
		// mirrors with an extra path segment.
		tagger.startElement(ProximityWeightElement);
		tagger.writeText(Double.toString(proximityWeight));
		tagger.endElement(ProximityWeightElement);
		tagger.startElement(ProximityWindowSizeElement);
		tagger.writeText(Integer.toString(proximityWindowSize));
		tagger.endElement(ProximityWindowSizeElement);
		tagger.startElement(ProximityGaussDeviationElement);
		tagger.writeText(Double.toString(proximityGaussDeviation));
		tagger.endElement(ProximityGaussDeviationElement);
		tagger.startElement(ProximityMinNumberOfPositionsToProcessElement);
		tagger.writeText(Integer.toString(proximityMinNumberOfPositionsToProcess));
		tagger.endElement(ProximityMinNumberOfPositionsToProcessElement);
		tagger.startElement(ProximityFractionOfPositionsToProcessElement);
		tagger.writeText(Double.toString(proximityFractionOfPositionsToProcess));
		tagger.endElement(ProximityFractionOfPositionsToProcessElement);	
		tagger.endElement(ProximityElement);
		tagger.endElement(ScoringElement);

	}

	/**
	 * Normalizes the parent path to end in a slash before adding scoring; with a parent of
	 * "/settings" the window size path becomes "/settings/scoring/proximity/window_size". Each
	 * path is bound by name to a string setter below, so renaming one of those methods breaks
	 * loading without a compile error.
	 */
	static protected void prepareParseTree(String parentPath, ParseTree tree) {

		if (parentPath.endsWith("/") != true) {
			parentPath = parentPath + "/";
		}
		parentPath += ScoringWeights.ScoringElement + "/";

		tree.addCallMethod(parentPath+ScoringWeights.TextWeightElement, "setTextWeightStr");

		tree.addCallMethod(parentPath+ScoringWeights.AgeWeightElement, "setAgeWeightStr");

		tree.addCallMethod(parentPath+ScoringWeights.DepthWeightElement, "setDepthWeightStr");

		tree.addCallMethod(parentPath+ScoringWeights.LinkCountWeightElement, "setLinkCountWeightStr");

		// Proximity paths add the proximity segment and a slash explicitly, since parentPath
		// already ends in "scoring/".
		tree.addCallMethod(parentPath + ScoringWeights.ProximityElement +"/"+ ScoringWeights.ProximityWeightElement, "setProximityWeightStr");

		tree.addCallMethod(parentPath + ScoringWeights.ProximityElement +"/"+ ScoringWeights.ProximityWindowSizeElement, "setProximityWindowSizeStr");

		tree.addCallMethod(parentPath + ScoringWeights.ProximityElement +"/"+ ScoringWeights.ProximityGaussDeviationElement, "setProximityGaussDeviationStr");

		tree.addCallMethod(parentPath + ScoringWeights.ProximityElement +"/"+ ScoringWeights.ProximityMinNumberOfPositionsToProcessElement, "setProximityMinNumberOfPositionsToProcessStr");

		tree.addCallMethod(parentPath + ScoringWeights.ProximityElement +"/"+ ScoringWeights.ProximityFractionOfPositionsToProcessElement, "setProximityFractionOfPositionsToProcessStr");

	}

	// container methods

	public void setTextWeightStr(String strDouble) {
		// Parse failures propagate as NumberFormatException, and a null text makes
		// Double.parseDouble throw NullPointerException.
		double value = Double.parseDouble(strDouble);
		setTextWeight(value);
	}

	public void setAgeWeightStr(String strDouble) {
		double value = Double.parseDouble(strDouble);
		setAgeWeight(value);
	}

	public void setDepthWeightStr(String strDouble) {
		double value = Double.parseDouble(strDouble);
		setDepthWeight(value);
	}

	public void setLinkCountWeightStr(String strDouble) {
		double value = Double.parseDouble(strDouble);
		setLinkCountWeight(value);
	}

	public void setProximityWeightStr(String strDouble) {
		double value = Double.parseDouble(strDouble);
		setProximityWeight(value);
	}

	public void setProximityWindowSizeStr(String strInt) {
		// Integer.parseInt rejects decimal text and surrounding whitespace, whereas
		// Double.parseDouble trims leading and trailing whitespace.
		int value = Integer.parseInt(strInt);
		setProximityWindowSize(value);
	}

	public void setProximityGaussDeviationStr(String strDouble) {
		double value = Double.parseDouble(strDouble);
		setProximityGaussDeviation(value);
	}

	public void setProximityMinNumberOfPositionsToProcessStr(String strInt) {
		int value = Integer.parseInt(strInt);
		setProximityMinNumberOfPositionsToProcess(value);
	}

	public void setProximityFractionOfPositionsToProcessStr(String strDouble) {
		// No range check is made, so a fraction above 1 or below 0 is stored as given.
		double value = Double.parseDouble(strDouble);
		setProximityFractionOfPositionsToProcess(value);
	}

}
// CHECKSTYLE: ON
