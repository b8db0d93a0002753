/*
 * Writes a snapshot of the running JVM as XML: the current heap size and how much of it is in use,
 * then every live thread with its name and stack frames. getStatus reads both Runtime figures
 * before emitting any element, then nests threads, stacks and frames in matched start and end
 * pairs.
 */
package com.ibm.es.nuvo.status;

import com.ibm.es.nuvo.util.XMLTagger;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class JvmStatus {

	private static final String copyright 
	= "IBM Confidential OCO Source Materials"
		+" \u00A9 Copyright IBM Corp. 2006, 2012.  "
		+ " US Government Users Restricted Rights - Use, duplication" +
		" or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";	

	private static final String JvmElement = "jvm";
	private static final String HeapSizeElement = "heap_size";
	private static final String HeapUsedElement = "heap_used";
	private static final String ThreadsElement = "threads";
	private static final String ThreadElement = "thread";		
	private static final String ThreadNameElement = "name";		
	private static final String ThreadStackElement = "stack";		
	private static final String ThreadStackFrameElement = "sf";		
	private static final String ThreadStackFrameTextElement = "txt";		
	
	
    /**
     * Heap figures are in bytes. totalMemory is the currently committed heap, not the maximum, and
     * used is total minus free; for example, 512 MB total with 200 MB free gives 312 MB in
     * heap_used.
     */
    public static void getStatus(XMLTagger tagger)
    {	    
	    long freeMemory = Runtime.getRuntime().freeMemory();
	    long heapSize = Runtime.getRuntime().totalMemory();
	    tagger.startElement(JvmElement);
	    {	    	
	    	tagger.startElement(HeapSizeElement); tagger.writeText(Long.toString(heapSize)); tagger.endElement(HeapSizeElement);
	    	tagger.startElement(HeapUsedElement); tagger.writeText(Long.toString(heapSize - freeMemory)); tagger.endElement(HeapUsedElement);
	    	
	    	tagger.startElement(ThreadsElement);
	    	{
	    		// getAllStackTraces returns one snapshot map, so the thread set and the stacks
	    		// come from the same call, and threads started afterwards are absent.
	    		Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
	    		Set<Thread> threads = stacks.keySet();
	    		Iterator<Thread> iterator = threads.iterator();
	    		while (iterator.hasNext())
	    		{
	    			Thread t = iterator.next();
	    			StackTraceElement[] stack = stacks.get(t);
	    			tagger.startElement(ThreadElement);
	    			{
	    				tagger.startElement(ThreadNameElement); tagger.writeText(t.getName()); tagger.endElement(ThreadNameElement);
	    				// When a thread has no stack array, the stack element is skipped and the
	    				// thread element holds only its name.
	    				if (stack != null)
	    				{	    					
	    					tagger.startElement(ThreadStackElement);
	    					{
	    						for (int i=0; i<stack.length; i++)
	    						{
	    			    			// Each frame goes in its own sf element with a txt child
	    			    			// holding the frame's toString text, innermost frame first as
	    			    			// the array lists it.
	    			    			tagger.startElement(ThreadStackFrameElement);
	    			    			{
	    			    				tagger.startElement(ThreadStackFrameTextElement); tagger.writeText(stack[i].toString()); tagger.endElement(ThreadStackFrameTextElement);
	    			    			}
	    							tagger.endElement(ThreadStackFrameElement);
	    						}	    						
	    					}
	    					tagger.endElement(ThreadStackElement);	    					
	    				}
	    			}
					tagger.endElement(ThreadElement);
	    		}
	    	}
	    	tagger.endElement(ThreadsElement);
	    }
	    tagger.endElement(JvmElement);		
	}
}
