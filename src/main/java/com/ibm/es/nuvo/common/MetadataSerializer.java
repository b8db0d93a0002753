/*
 * Turns metadata objects into UTF-8 XML and back, with subclasses supplying how an object is
 * written, how an empty one is created, and which parse rules fill it. The parse tree is built
 * once in the constructor and shared by every deserialize call. Each call borrows a tagger or
 * parser from a soft-reference pool under that pool's lock, uses it outside the lock, and returns
 * it in a finally block, so a failed call still recycles it.
 */
package com.ibm.es.nuvo.common;

import com.ibm.es.nuvo.util.XMLTagger;
import com.ibm.es.nuvo.util.parser.ParseException;
import com.ibm.es.nuvo.util.parser.ParseTree;
import com.ibm.es.nuvo.util.parser.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.LinkedList;
import java.util.List;

abstract class MetadataSerializer<T>  {

	private final static String COPYRIGHT = "Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012." +
											"   US Government Users Restricted Rights - Use, duplication or disclosure " +
											"restricted by GSA ADP Schedule Contract with Acme Ltd.";
	
	private ParseTree parseTree;
	
	private SoftReferencePool<Parser> parsers;
	
	private SoftReferencePool<XMLTagger> taggers = new SoftReferencePool<XMLTagger>();

	protected abstract void writeTo(T obj, XMLTagger tagger);
	
	protected abstract T createInstance();

	protected abstract void prepareParseTree(ParseTree tree);
	
    public MetadataSerializer(){
    	parsers = new SoftReferencePool<Parser>();
		this.parseTree = new ParseTree();
		prepareParseTree(this.parseTree);
    }

    void serialize(OutputStream os, T metadata) throws IOException {
		XMLTagger tagger = null;
		synchronized(taggers) {
			tagger = taggers.get();
			if (tagger == null) {
				tagger = new XMLTagger(false, 1024);
			} else {
				tagger.reset();
			}
		}
		try {
            tagger.writeText("<?xml version='1.0' encoding='UTF-8'?>", false);
			writeTo(metadata, tagger);
			os.write(tagger.getXML().getBytes("UTF-8"));
		} finally {
			synchronized(taggers) {
				taggers.add(tagger);
			}
		}
    }

    T deserialize(InputStream is) throws ParseException {
		Parser p = null;
		synchronized(parsers) {
			p = parsers.get();
			if (p == null) {
				p = new Parser();
			}
		}
		try {
			T metadata = createInstance();
			// The parser fills the fresh instance by invoking the handlers registered in the parse
			// tree, such as the property callback set up by the subclass.
			p.parse(is, this.parseTree, metadata);
			return metadata;
		} finally {
			synchronized(parsers) {
				parsers.add(p);
			}
		}
    }
    
	static class SoftReferencePool<T> {
		private static int MAX_POOL_SIZE = 5;
		private List<SoftReference<T>> objs = new LinkedList<SoftReference<T>>();
	
		public SoftReferencePool() {
		}
		
		public void add(T obj) {
			// Caps the pool at MAX_POOL_SIZE: with five references held, the oldest is removed
			// before the new one is appended, so the size stays at five.
			while (objs.size() >= MAX_POOL_SIZE) {
				objs.remove(0);
			}
			objs.add(new SoftReference<T>(obj));
		}
		
		public T get() {
			T obj = null;
			// skip references that have already been cleared
			while (obj == null && objs.size() > 0) {
				// Entries are taken from the head, and cleared ones are dropped; null means the
				// pool is empty and the caller builds a new object.
				SoftReference<T> r = objs.remove(0);
				obj = r.get();
			}
			return obj;
		}
		
	}
    
}
