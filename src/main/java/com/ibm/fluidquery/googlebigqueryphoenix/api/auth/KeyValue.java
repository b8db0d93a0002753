package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

/**
 * A key-value pair which may be used as a name-value pair.
 */
public class KeyValue {
  private final String name;
  private final String value;
  /**
   * flag is null when the two-argument constructor was used, so callers can tell "not set" from
   * false.
   */
  private final Boolean flag;

  /**
   * Constructs a new name-value pair.
   *
   * @param name the name
   * @param value the value
   */
  public KeyValue(String name, String value) {
    this.name = name;
    this.value = value;
    this.flag = null;
  }

  /**
   * Constructs a new name-value pair.
   *
   * @param name the name
   * @param value the value
   * @param flag an additional flag
   */
  public KeyValue(String name, String value, boolean flag) {
    this.name = name;
    this.value = value;
    this.flag = flag;
  }

  String getName() {
    return name;
  }

  String getValue() {
    return value;
  }

  Boolean getFlag() {
    return flag;
  }
}
