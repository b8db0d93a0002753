/*
 * Cleans up the debug record and playback directory properties while a connection's properties are
 * prepared. Each non-empty value is kept only if it names an existing directory, and then as its
 * absolute path. Any other value becomes an empty string. Both results are written back, and
 * validate adds no checks.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;

import java.io.File;

public class DebugPathNormalizer implements PropertyHook {

  public static final DebugPathNormalizer INSTANCE = new DebugPathNormalizer();
  
  @Override
	public void prepare(AbstractSqlDriver driver,
			PropertyDescriptor desc,
			ConnectionProperties2 properties) {
    String recordPath = properties.getString(PropertyProvider.DEBUG_RECORD);
    String playbackPath = properties.getString(PropertyProvider.DEBUG_PLAYBACK);
    
    // A relative value such as "rec" becomes the absolute path of "rec" under the working
    // directory. A value naming a regular file, or a path that does not exist, becomes "", because
    // isDirectory is false in both cases.
    if (!TextUtils.isEmpty(recordPath)) {
      final File f = new File(recordPath);
      recordPath = f.isDirectory() ? f.getAbsolutePath() : "";
    }
    if (!TextUtils.isEmpty(playbackPath)) {
      final File f = new File(playbackPath);
      playbackPath = f.isDirectory() ? f.getAbsolutePath() : "";
    }
    if (!TextUtils.isEmpty(recordPath) && !TextUtils.isEmpty(playbackPath)) {
      // both are set, nothing to do now
    }
    
    properties.setValue(PropertyProvider.DEBUG_PLAYBACK, playbackPath);
    properties.setValue(PropertyProvider.DEBUG_RECORD, recordPath);
	}

	@Override
	public void validate(AbstractSqlDriver driver,
			PropertyDescriptor desc,
			ConnectionProperties2 properties) {
  }
}
