/*
 * Stand-in for the proprietary com.ibm.db2.tools.common.UIButtonbarLayout, which cannot be had:
 * a layout manager that lines its buttons up from the right, with no gaps.
 */
package com.ibm.db2.tools.common;

import java.awt.FlowLayout;

public class UIButtonbarLayout extends FlowLayout {

  public UIButtonbarLayout() {
    super(RIGHT, 0, 0);
  }
}
