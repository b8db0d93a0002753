/*
 * Builds small item trees to check walking, sorting and replacing, plus calendar arithmetic on a
 * Date. The byDescription processor drives both traversal and sorting: it records each visited
 * item and orders items by description.
 */
package com.ibm.extend.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ibm.extend.awt.ContainerItem;

import org.junit.Test;

public class ItemTest {

  /**
   * Appends each item's description and then customData to visited, and returns false only at the
   * item described as stopAt. A null stopAt never matches, so the walk runs to the end.
   */
  private static ItemProcessor byDescription(StringBuffer visited, final String stopAt) {
    return new ItemProcessor() {
      public boolean processItem(Item item, Object customData) {
        visited.append(item.getDescription()).append(customData);
        return !item.getDescription().equals(stopAt);
      }
      public int compareItems(Item item1, Item item2) {
        return Integer.signum(((String) item1.getDescription()).compareTo((String) item2.getDescription()));
      }
    };
  }

  @Test
  public void walksAndSortsATreeOfContainerItems() {
    ContainerItem root = new ContainerItem(null, "r");
    Item c = new ContainerItem(null, "c").addAsChild(root);
    Item a = new ContainerItem(null, "a").addAfter(c);
    new ContainerItem(null, "b").addAfter(a);
    new ContainerItem(null, "x").addAsChild(a);

    StringBuffer visited = new StringBuffer();
    // Expects preorder: each item, then its children's subtrees in order. That gives r, c, a, x
    // (a's child), b.
    root.traverse(byDescription(visited, null), "/");
    assertEquals("r/c/a/x/b/", visited.toString());

    // Sorting the first child reorders it with its siblings c, a, b into a, b, c, and x stays
    // under a.
    root.getFirstChild().sort(byDescription(visited, null));
    assertEquals("a", root.getFirstChild().getDescription());
    assertSame(root.getFirstChild(), root.getChild(0));
    assertEquals("c", root.getChild(2).getDescription());
    assertSame(root, root.getFirstChild().getNext().getNext().getParent());
    visited.setLength(0);
    // Returning false at x ends the whole walk, so b and c are not recorded.
    root.traverse(byDescription(visited, "x"), ".");
    assertEquals("r.a.x.", visited.toString());
  }

  @Test
  public void replaceTakesTheItemsPlaceAmongItsSiblings() {
    Item root = new Item("r");
    Item a = new Item("a").addAsChild(root);
    Item b = new Item("b").addAfter(a);
    new Item("c").addAfter(b);
    Item x = new Item("x").replace(b);

    StringBuffer visited = new StringBuffer();
    root.traverse(byDescription(visited, null), "/");
    assertEquals("r/a/x/c/", visited.toString());
    assertSame(root, x.getParent());
    assertEquals(null, b.getParent());
  }

  @Test
  public void countsCalendarDays() {
    Date date = new Date(2024, 2, 28);
    assertEquals(29, date.daysInMonth());
    assertEquals(2, new Date(2024, 3, 1).toJulian() - date.toJulian());
    date.nextMonth();
    assertEquals(3, date.getMonth());
    assertEquals(1, date.getDay());
    date.previousMonth();
    assertEquals(29, date.getDay());
    // 2024060 is the year times 1000 plus day of year 60, which is 31 January days plus 29.
    assertEquals(2024060, new Date(2024, 2, 29).toJulian());
    assertEquals("Thursday", new Date(2024, 2, 29).getWeekdayName());
  }
}
