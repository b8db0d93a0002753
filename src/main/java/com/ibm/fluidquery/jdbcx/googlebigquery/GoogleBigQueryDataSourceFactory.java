/*
 * Copies settings from a JNDI Reference onto a GoogleBigQueryDataSource during object-factory
 * lookup. The inherited loader fills the common base properties first, then the override here
 * reads each data-source-specific address by its key. Each setting is converted according to the
 * type of the field it fills: strings are copied as is, flags go through Boolean.parseBoolean, and
 * numbers through Integer.parseInt or Long.parseLong. A private helper can also turn address
 * content into a URI.
 */
package com.ibm.fluidquery.jdbcx.googlebigquery;

import com.ibm.fluidquery.googlebigqueryphoenix.jdbcx.PhoenixPropertyLoader;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseDataSource;

import java.net.URI;
import java.net.URISyntaxException;

import javax.naming.RefAddr;
import javax.naming.Reference;

/**
 * JNDI object factory that fills a GoogleBigQueryDataSource from the string addresses of a
 * Reference. Its class name comes from PhoenixPropertyLoader, so this class only adds the data-source-specific
 * properties.
 */
public class GoogleBigQueryDataSourceFactory extends PhoenixPropertyLoader
{
  @Override
  protected void implLoadProperties(Reference reference, BaseDataSource source)
  {
    // The base loader runs first, so the data-source-specific fields are assigned after the common
    // ones. Any value the base step leaves on these fields is replaced when the matching address
    // is present.
    super.implLoadProperties(reference, source);

    // The cast assumes the caller passed a GoogleBigQueryDataSource; any other BaseDataSource
    // subtype fails here with ClassCastException.
    GoogleBigQueryDataSource dataSource = (GoogleBigQueryDataSource)source;
    // One RefAddr variable is reused for every lookup. Each test assigns and checks it in one
    // expression, so a key that is absent leaves its field at the value it already had.
    RefAddr addr;
    // For string settings, a present address with null content stores null, which clears any
    // earlier value rather than keeping it.
    if ((addr = getAddress(reference, "AccessToken")) != null)
      dataSource.accessToken = ((String)addr.getContent());
    // Boolean.parseBoolean yields true only for "true" in any letter case; "yes", "1" or null
    // content all give false.
    if ((addr = getAddress(reference, "AllowLargeResults")) != null)
      dataSource.allowLargeResults = Boolean.parseBoolean((String)addr.getContent());
    if ((addr = getAddress(reference, "ClientID")) != null)
      dataSource.clientId = ((String)addr.getContent());
    if ((addr = getAddress(reference, "ClientSecret")) != null)
      dataSource.clientSecret = ((String)addr.getContent());
    if ((addr = getAddress(reference, "ConfigOptions")) != null)
      dataSource.configOptions = ((String)addr.getContent());
    if ((addr = getAddress(reference, "CreateMap")) != null)
      dataSource.createMap = ((String)addr.getContent());
    if ((addr = getAddress(reference, "Dataset")) != null)
      dataSource.dataset = ((String)addr.getContent());
    if ((addr = getAddress(reference, "DebugRecord")) != null)
      dataSource.debugRecord = ((String)addr.getContent());
    // For integer settings, null content maps to 0, while text that is not a valid int, such as
    // "abc" or "3000000000", throws NumberFormatException out of the loader.
    if ((addr = getAddress(reference, "FetchSize")) != null)
      dataSource.fetchSize = (addr.getContent() == null ? 0 : Integer.parseInt((String)addr.getContent()));
    // JobTimeout is parsed as a long, so "10000000000" is accepted here although it would overflow
    // an int field; null content becomes 0L.
    if ((addr = getAddress(reference, "JobTimeout")) != null)
      dataSource.jobTimeout = (addr.getContent() == null ? 0L : Long.parseLong((String)addr.getContent()));
    if ((addr = getAddress(reference, "JSONFormat")) != null)
      dataSource.jsonFormat = ((String)addr.getContent());
    if ((addr = getAddress(reference, "KMSKeyName")) != null)
      dataSource.kmsKeyName = ((String)addr.getContent());
    if ((addr = getAddress(reference, "LegacyDataset")) != null)
      dataSource.legacyDatasetId = ((String)addr.getContent());
    if ((addr = getAddress(reference, "LegacyTable")) != null)
      dataSource.legacyTableId = ((String)addr.getContent());
    if ((addr = getAddress(reference, "Location")) != null)
      dataSource.location = ((String)addr.getContent());
    if ((addr = getAddress(reference, "MaximumBillingTier")) != null)
      dataSource.maximumBillingTier = (addr.getContent() == null ? 0 : Integer.parseInt((String)addr.getContent()));
    // MaximumBytesBilled also uses long parsing, so byte limits above 2147483647 load without
    // error.
    if ((addr = getAddress(reference, "MaximumBytesBilled")) != null)
      dataSource.maximumBytesBilled = (addr.getContent() == null ? 0L : Long.parseLong((String)addr.getContent()));
    if ((addr = getAddress(reference, "Project")) != null)
      dataSource.project = ((String)addr.getContent());
    // The ReadAhead key fills the readAheadThreads field, so the address name and the field name
    // differ here.
    if ((addr = getAddress(reference, "ReadAhead")) != null)
      dataSource.readAheadThreads = (addr.getContent() == null ? 0 : Integer.parseInt((String)addr.getContent()));
    if ((addr = getAddress(reference, "ReadOnly")) != null)
      dataSource.readOnly = Boolean.parseBoolean((String)addr.getContent());
    if ((addr = getAddress(reference, "RefreshDirtyCache")) != null)
      dataSource.refreshDirtyCache = Boolean.parseBoolean((String)addr.getContent());
    if ((addr = getAddress(reference, "RefreshSchema")) != null)
      dataSource.refreshSchema = Boolean.parseBoolean((String)addr.getContent());
    if ((addr = getAddress(reference, "RefreshToken")) != null)
      dataSource.refreshToken = ((String)addr.getContent());
    if ((addr = getAddress(reference, "SchemaMap")) != null)
      dataSource.schemaMap = ((String)addr.getContent());
    // The Scope key is stored in oauthScope, and the Syntax key below fills defaultSqlSyntax.
    if ((addr = getAddress(reference, "Scope")) != null)
      dataSource.oauthScope = ((String)addr.getContent());
    if ((addr = getAddress(reference, "SecurityToken")) != null)
      dataSource.securityToken = ((String)addr.getContent());
    if ((addr = getAddress(reference, "ServiceAccountEmail")) != null)
      dataSource.serviceAccountEmail = ((String)addr.getContent());
    if ((addr = getAddress(reference, "ServiceAccountKeyContent")) != null)
      dataSource.serviceAccountKeyContent = ((String)addr.getContent());
    if ((addr = getAddress(reference, "ServiceAccountPrivateKey")) != null)
      dataSource.serviceAccountPrivateKey = ((String)addr.getContent());
    if ((addr = getAddress(reference, "StmtCallLimit")) != null)
      dataSource.stmtCallLimit = (addr.getContent() == null ? 0 : Integer.parseInt((String)addr.getContent()));
    if ((addr = getAddress(reference, "StmtCallLimitBehavior")) != null)
      dataSource.stmtCallLimitBehavior = ((String)addr.getContent());
    if ((addr = getAddress(reference, "StorageAPIMinPageCount")) != null)
      dataSource.storageApiMinPageCount = (addr.getContent() == null ? 0 : Integer.parseInt((String)addr.getContent()));
    if ((addr = getAddress(reference, "StorageAPIThreshold")) != null)
      dataSource.storageApiThreshold = (addr.getContent() == null ? 0 : Integer.parseInt((String)addr.getContent()));
    if ((addr = getAddress(reference, "TransactionMode")) != null)
      dataSource.transactionMode = ((String)addr.getContent());
    if ((addr = getAddress(reference, "UseQueryCache")) != null)
      dataSource.useQueryCache = Boolean.parseBoolean((String)addr.getContent());
    if ((addr = getAddress(reference, "UseStorageAPI")) != null)
      dataSource.useStorageApi = Boolean.parseBoolean((String)addr.getContent());
    if ((addr = getAddress(reference, "WSFetchSize")) != null)
      dataSource.wsFetchSize = (addr.getContent() == null ? 0 : Integer.parseInt((String)addr.getContent()));
    if ((addr = getAddress(reference, "WSPoolSize")) != null)
      dataSource.wsPoolSize = (addr.getContent() == null ? 0 : Integer.parseInt((String)addr.getContent()));
    if ((addr = getAddress(reference, "WSRetryCount")) != null)
      dataSource.wsRetryCount = (addr.getContent() == null ? 0 : Integer.parseInt((String)addr.getContent()));
    if ((addr = getAddress(reference, "WSTimeout")) != null)
      dataSource.wsTimeout = (addr.getContent() == null ? 0 : Integer.parseInt((String)addr.getContent()));
    if ((addr = getAddress(reference, "BinaryLength")) != null)
      dataSource.binaryLength = (addr.getContent() == null ? 0 : Integer.parseInt((String)addr.getContent()));
    if ((addr = getAddress(reference, "EnableCatalogSupport")) != null)
      dataSource.enableCatalogSupport = Boolean.parseBoolean((String)addr.getContent());
    if ((addr = getAddress(reference, "KeywordConflictSuffix")) != null)
      dataSource.keywordConflictSuffix = ((String)addr.getContent());
    if ((addr = getAddress(reference, "SchemaSet")) != null)
      dataSource.schemaset = ((String)addr.getContent());
    if ((addr = getAddress(reference, "Syntax")) != null)
      dataSource.defaultSqlSyntax = ((String)addr.getContent());
    if ((addr = getAddress(reference, "VarcharLength")) != null)
      dataSource.varcharLength = (addr.getContent() == null ? 0 : Integer.parseInt((String)addr.getContent()));
    // This key begins with a lowercase letter, unlike every other key in this method, and is
    // passed to getAddress exactly as written.
    if ((addr = getAddress(reference, "authenticationMethod")) != null)
      dataSource.authenticationMethod = ((String)addr.getContent());
  }

  // Converts the address content to a URI; null content yields null.
  private static URI toURI(RefAddr addr)
    throws IllegalArgumentException
  {
    if (addr.getContent() == null)
      return null;
    try
    {
      // The content object is turned into text with toString before parsing, so non-string content
      // is accepted as long as its text forms a valid URI.
      return new URI(addr.getContent().toString());
    }
    catch (URISyntaxException e)
    {
      // The checked URISyntaxException is wrapped in an unchecked IllegalArgumentException, which
      // keeps the original exception as its cause. Callers therefore see malformed text such as "a
      // b" as a runtime failure rather than a declared checked exception.
      throw new IllegalArgumentException(e);
    }
  }
}
