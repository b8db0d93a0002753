/*
 * Tree node holding a name, description, labels and child entries. Labels are excluded from
 * Jackson JSON through @JsonIgnore. Getters return the live sets rather than copies.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.portal;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.annotation.JsonIgnore;

import java.util.HashSet;
import java.util.Set;

public class TableEntry {
  private String name;
  private String description;
  @JsonIgnore
  private Set<String> labels = new HashSet<String>();
  /**
   * TableEntry does not override equals or hashCode, so the set drops only the same instance added
   * twice; two entries with equal names both stay.
   */
  private Set<TableEntry> children = new HashSet<TableEntry>();
  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }
  public Set<String> getLabels() {
    return labels;
  }
  public void addLabel(String label) {
    this.labels.add(label);
  }
  public TableEntry(String name) {
    this.name = name;
  }
  public Set<TableEntry> getChildren() {
    return children;
  }
  public void addChild(TableEntry child) {
    this.children.add(child);
  }
  public String getDescription() {
    return description;
  }
  public void setDescription(String description) {
    this.description = description;
  }
}
