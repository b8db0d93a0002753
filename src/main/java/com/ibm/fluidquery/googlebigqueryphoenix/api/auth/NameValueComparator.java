/*
 * Orders NameValuePair objects by name alone with String.compareTo, which is case-sensitive and
 * ignores values. Passing any other type fails the cast.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.NameValuePair;

import java.util.Comparator;

/**
 * A simple comparator class used to sort NameValuePair objects.
 */
public class NameValueComparator implements Comparator {
  public int compareByName(NameValuePair nameValuePair1, NameValuePair nameValuePair2) {
    return nameValuePair1.getName().compareTo(nameValuePair2.getName());
  }

  @Override
  public int compare(Object obj1, Object obj2) {
    return compareByName((NameValuePair) obj1, (NameValuePair) obj2);
  }
}
