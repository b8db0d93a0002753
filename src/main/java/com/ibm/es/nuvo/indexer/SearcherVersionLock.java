/*
 * Describes a marker file named after a version with the .wdg extension, inside a collection
 * directory. The constructor only builds the path, and writeToFile creates or overwrites the file
 * with fixed text. Two instances are equal when their versions and file names match.
 */
package com.ibm.es.nuvo.indexer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class SearcherVersionLock {

    // we are using the version as the ID of this object. 
    // two locks will be equal if their version is the same, which makes sense as no 
    // two locks ought to exist for the same version.
    private long version;
    
    private String pathCollection;
    
    private File versionLockerFile;

    public SearcherVersionLock(String pathCollection, long version) {
          this.version = version;
          this.pathCollection = pathCollection; 
          this.versionLockerFile = new File(this.pathCollection, version + ".wdg");     
    }
    
    public void writeToFile() throws Exception {
        OutputStreamWriter versionLockerWriter = null;
        try {
            // Written as UTF-8; an existing file with the same name is truncated.
            versionLockerWriter = new OutputStreamWriter(new FileOutputStream(this.versionLockerFile), "UTF-8");
            versionLockerWriter.write("SearchCommitLock");
        } finally {
            // Closing in finally releases the file even when the write throws; the exception still
            // propagates.
            if (versionLockerWriter != null)
                versionLockerWriter.close();
        }
    }
    
    public long getVersion() {
        return version;
    }
    
    public File getVersionLockerFile() {
        return versionLockerFile;
    }
    
    public String getPathCollection() {
        return pathCollection;
    }
    
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        // The cast keeps only the low 32 bits of the version.
        result = PRIME * result + (int)this.version;
        result = PRIME * result + this.versionLockerFile.getName().hashCode();
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final SearcherVersionLock other = (SearcherVersionLock) obj;
        if (this.version != other.version) {
            return false;
        }
        // Only the file name is compared, not its directory, so locks for the same version in
        // different collections compare equal.
        if (!this.versionLockerFile.getName().equals(other.versionLockerFile.getName())) {
            return false;
        }

        return true;
    }
}
