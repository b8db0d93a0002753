/*
 * Opens index searchers and builds the Lucene directories under them. getInstance checks that the
 * index path exists. For text indexes it derives a term-index divisor from the folder's size on
 * disk, then times the open and records it in QueryMonitor counters. createDirectory chooses the
 * directory implementation: for search it uses the collection's configured type or an OS-based
 * default, and other callers get a FileExistsCachingDirectory. Every returned directory gets a
 * prefixed SimpleFSLockFactory, and the static warnedCollections list limits OS-mismatch warnings
 * to once per collection.
 */
package com.ibm.es.nuvo.search;

import com.ibm.ecmts.common.config.api.AllCollectionProperties;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.bufferCache.nio.NIOCachedDirectory;
import com.ibm.es.nuvo.bufferCache.simple.SimpleCachedDirectory;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.configuration.IndexDescriptor;
import com.ibm.es.nuvo.indexer.FileExistsCachingDirectory;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.MMapDirectory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.store.SimpleFSLockFactory;

public class SearcherFactory
{
private final static String copyright =
	    "IBM Confidential OCO Source Materials " + "\u00A9 Copyright IBM Corp. 2006, 2012. " + "  "
	        + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  private static final Logger s_logger = Logger.getLogger(SearcherFactory.class
      .getName());

/**
 * Holds the collection ids already warned about a directory type that did not suit the OS, shared
 * across all calls; a null collection id is recorded like any other id.
 */
private static  List<String> warnedCollections = new LinkedList<String>();
	 
  public static ConcurrentIndexSearcher getInstance(
      IndexDescriptor.IndexType type, String indexPath, String collectionId)
      throws IOException, ExtendedException
  {
    ConcurrentIndexSearcher searcher = null;
    
    File f = new File(indexPath);
    // A missing path throws an ExtendedException carrying G0354E instead of returning a null
    // searcher.
    if (f.exists())
    {
      if (type == IndexDescriptor.IndexType.Text)
      {
          // The divisor is the folder size integer-divided by the configured gigabytes (0 means 25
          // GB), plus one; e.g. a 60 GB index with config 0 gives 60/25 = 2, passed as 3, while
          // any index under 25 GB gets 1.
          long GIGABYTE = 1024 * 1024 * 1024;
          long denominator = CFG.System().getTermInfosIndexDivisorCollectionSizeGB();
          if (denominator==0)
              denominator = 25 * GIGABYTE;
          else
              denominator *= GIGABYTE;
          
          int divisionFactor = (int)(InyoUtil.getFolderSpace(new File(indexPath), true)/denominator);
          
          // Elapsed nanoseconds feed three QueryMonitor counters: opens, total duration, and the
          // largest single duration kept by replaceIfGreater.
          long startTm = System.nanoTime(); 
          searcher = new ConcurrentIndexSearcher(indexPath, collectionId, divisionFactor + 1);
          long elpTm = System.nanoTime() - startTm; 
          
          QueryMonitor.luceIROpened.incrementAndGet();
          QueryMonitor.luceIROpenedDuration.addAndGet(elpTm);
          QueryMonitor.replaceIfGreater(QueryMonitor.luceIROpenedMaxDuration, elpTm);
      }
      else
        searcher = new ConcurrentIndexSearcher(indexPath);
    }
    else
    {
      Message msg = new Message("G0354E.DIRECTORY_NOT_EXIST", indexPath);
      throw new ExtendedException(msg);
    }
    
    return searcher;
  }

  public static FSDirectory createDirectory(File path) throws IOException
  {
	  // With no collection and isSearch false, the result is always a FileExistsCachingDirectory
	  // with the prefixed lock factory.
	  return createDirectory(path, null, false);
  }
  
  
public static FSDirectory createDirectory(File path, String collectionId, boolean isSearch) throws IOException
{
  	// The block-cached types need a platform that is not 32-bit Windows or 32-bit Linux; otherwise
  	// they become their uncached counterparts.
  	boolean isWin32 = InyoUtil.isWindows() && !InyoUtil.isWindows64();
  	boolean isUnix32 = InyoUtil.isLinux() && !InyoUtil.isLinux64();
  	boolean canUseBlockCache = !isWin32 && !isUnix32;
    FSDirectory directory = null;
    
    if (isSearch){

      com.ibm.ecmts.common.config.meta.PropertyFactory.LuceneDirectoryForSearch dirForSearch = null;
      // The configured name is lowercased and matched with valueOf. Any exception, such as an
      // unknown name, is logged and leaves dirForSearch null, so the OS default below applies.
      try
      {
        //Retrieve configuration
        if (collectionId != null) 
        {
          AllCollectionProperties colProperties = ConfigurationManager.getConfigurationManager().getCollection(collectionId);
          if (colProperties != null)
          {
            String configuredDirectoryType = colProperties.getDirectoryTypeForSearch();
            if ( configuredDirectoryType != null && !configuredDirectoryType.isEmpty())
            {
              dirForSearch = com.ibm.ecmts.common.config.meta.PropertyFactory.LuceneDirectoryForSearch.valueOf(configuredDirectoryType.toLowerCase());
            }
          }   
        }
      }catch(Exception e)
      {
        s_logger.log(Level.WARNING, "Failed to retrieve directoryTypeForSearch from configuration. Defaulting to mmap: " + ExtendedException.getFormattedText(e));
      }
          
      if (dirForSearch == null)
      {
        // Default choice: mmap on the listed 64-bit or Unix platforms when Lucene can unmap,
        // simple on other Windows, and niofs everywhere else.
        if (( InyoUtil.isWindows64() 
          || InyoUtil.isLinux64() || InyoUtil.isAIX() || InyoUtil.isSolaris() || InyoUtil.iszLinux() || InyoUtil.isPower64()) && MMapDirectory.UNMAP_SUPPORTED)
          dirForSearch = com.ibm.ecmts.common.config.meta.PropertyFactory.LuceneDirectoryForSearch.mmap;
        else if (InyoUtil.isWindows())
          dirForSearch = com.ibm.ecmts.common.config.meta.PropertyFactory.LuceneDirectoryForSearch.simple;
        else 
          dirForSearch = com.ibm.ecmts.common.config.meta.PropertyFactory.LuceneDirectoryForSearch.niofs;
      }
          
      // Unsupported choices fall through to MMAP and then to SIMPLE
      switch (dirForSearch)
      {
        // On Windows, niofs has no break, so it falls through to try mmap.
        case niofs:
          if (!InyoUtil.isWindows())
          {
            directory = new NIOFSDirectory(path);
            if (s_logger.isLoggable(Level.FINER))
            {
              s_logger.log(Level.FINER, "Directory type NIO was created for search");
            }
            break;
          }
        // Reached either by request or by fall-through from niofs; when the platform can't map,
        // control falls on to simple. The warning fires only if the requested type was not mmap,
        // and only once per collection.
        case mmap:
          if ((InyoUtil.isWindows64() 
          || InyoUtil.isLinux64() || InyoUtil.isAIX() || InyoUtil.isSolaris() || InyoUtil.iszLinux() || InyoUtil.isPower64()) && MMapDirectory.UNMAP_SUPPORTED)
          {
            directory = new MMapDirectory(path);
            if (s_logger.isLoggable(Level.FINER))
            {
              s_logger.log(Level.FINER, "Directory type MMAP was created for search");
            }
            if (dirForSearch.compareTo(com.ibm.ecmts.common.config.meta.PropertyFactory.LuceneDirectoryForSearch.mmap)!=0 && !warnedCollections.contains(collectionId))
            {
              warnedCollections.add(collectionId);
              s_logger.log(Level.WARNING, "The onfiguration of DirectoryTypeForSearch for collection "+collectionId+
                                          " don't match the current OperatingSystem. Creating directory type MMAP for search instead.");  
            }
            break;
          } 
        // Last fallback for niofs and mmap; it warns when one of those was requested and fell
        // through to here.
        case simple:      
          directory = new SimpleFSDirectory(path);
          if (s_logger.isLoggable(Level.FINER))
          {
            s_logger.log(Level.FINER, "Directory type SIMPLE was created for search");
          }
          if (dirForSearch.compareTo(com.ibm.ecmts.common.config.meta.PropertyFactory.LuceneDirectoryForSearch.simple)!=0 && !warnedCollections.contains(collectionId))
          {
            warnedCollections.add(collectionId);
            s_logger.log(Level.WARNING, "The configuration of DirectoryTypeForSearch for collection "+collectionId+
                                        " don't match the current OperatingSystem. Creating directory type SIMPLE for search instead.");  
          }
          break;
        // The cached types never fall through; without block-cache support they quietly use the
        // plain SIMPLE or NIO directory and log no warning.
        case simplewithcache:
          if (canUseBlockCache)
          {
            directory = new SimpleCachedDirectory(path, collectionId, null);
            if (s_logger.isLoggable(Level.FINER))
            {
              s_logger.log(Level.FINER, "Directory type SIMPLE with block cache was created for search");
            }
            break;
          } 
          directory = new SimpleFSDirectory(path);
          if (s_logger.isLoggable(Level.FINER))
          {
            s_logger.log(Level.FINER, "Directory type SIMPLE was created for search");
          }
          break;
        case niofswithcache:
          if (canUseBlockCache)
          {
            directory = new NIOCachedDirectory(path, collectionId, null);
            if (s_logger.isLoggable(Level.FINER))
            {
              s_logger.log(Level.FINER, "Directory type NIO with block cache was created for search");
            }
            break;
          } 
          else
          {
            directory = new NIOFSDirectory(path);
            if (s_logger.isLoggable(Level.FINER))
            {
              s_logger.log(Level.FINER, "Directory type NIO was created for search");
            }
            break;
          } 
        default :
          break;
      }
    }
    
    // Covers non-search calls and any enum value left unhandled by the switch.
    if (directory == null){
      directory = new FileExistsCachingDirectory(path);
      if (s_logger.isLoggable(Level.FINER))
      {
        s_logger.log(Level.FINER, "Directory type SIMPLE was created for Index");
      }
    }

    // Replaces whatever lock factory the directory had with one rooted at the same path, so every
    // directory type here locks through files named with the cascadesFsLock prefix.
    SimpleFSLockFactory simpleFSLockFactory = new SimpleFSLockFactory(path);
    simpleFSLockFactory.setLockPrefix("cascadesFsLock");
    directory.setLockFactory(simpleFSLockFactory);
    return  directory;
  }

}
