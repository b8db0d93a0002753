/*
 * Lists the kinds of authentication an AuthMethod reports through getType. Each constant overrides
 * toString to give its display label. Most labels match the constant name, but Parameter prints
 * "Param", OAuth1 prints "OAuth_1.0" and OAuth2 prints "OAuth_2.0".
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

/**
 * An enumeration of our auth types.
 */
public enum AuthType {
  None {
    @Override
    public String toString() {
      return "None";
    }
  },
  Basic {
    @Override
    public String toString() {
      return "Basic";
    }
  },
  /**
   * Code that compares toString output must use "Param", while name() and valueOf still use
   * "Parameter".
   */
  Parameter {
    @Override
    public String toString() {
      return "Param";
    }
  },
  Header {
    @Override
    public String toString() {
      return "Header";
    }
  },
  Digest {
    @Override
    public String toString() {
      return "Digest";
    }
  },
  Trusted {
    @Override
    public String toString() {
      return "Trusted";
    }
  },
  OAuth1 {
    @Override
    public String toString() {
      return "OAuth_1.0";
    }
  },
  OAuth2 {
    @Override
    public String toString() {
      return "OAuth_2.0";
    }
  },
  LDAP {
    @Override
    public String toString() {
      return "LDAP";
    }
  },
  Cookie {
    @Override
    public String toString() {
      return "Cookie";
    }
  },
  Kerberos {
    @Override
    public String toString() {
      return "Kerberos";
    }
  },
  Custom {
    @Override
    public String toString() {
      return "Custom";
    }
  },
  UserDefined {
    @Override
    public String toString() {
      return "UserDefined";
    }
  }
}
