package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.DatabaseMetadata;

/**
 * An auth context gives authentication methods access to session options,
 * metadata and credentials.
 */
public interface AuthContext {
  com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2 getSessionOptions();

  DatabaseMetadata getDatabaseMetadata();

  /**
   * Takes a list of credential names or quoted literals and returns the resolved credential
   * string.
   */
  String lookupCredential(String[] names);
}
