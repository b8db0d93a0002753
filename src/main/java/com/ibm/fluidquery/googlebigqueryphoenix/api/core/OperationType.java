/*
 * Lists the operation kinds, each with a category that is itself except for HEALTH, which counts
 * as SELECT. The enum also builds a string of lower-case initials and looks kinds up by name.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

public enum OperationType // update the initials method if you add to this!!
 {
  INSERT, 
  SELECT, 
  UPDATE, 
  DELETE, 
  LOGIN,
  API, 
  GOODBYE, 
  HEALTH(SELECT);  
 
  private final OperationType category;
  
  OperationType()
   { this.category = this;
   }
  
  OperationType(OperationType archetype)
   { this.category = archetype;
   }
  
  /**
   * Checks the category rather than the constant, so HEALTH also counts as data manipulation.
   */
  public boolean isDataManipulation()
   { return category == INSERT || category == SELECT || category == UPDATE || category == DELETE;
   }
  
  public OperationType getCategory()
   { return this.category;
   }
  
  private static String initials = null;
  
  public static String getInitials()
   { 
    if (initials == null)
      {  
       // Has one slot fewer than the number of constants because HEALTH, the last one, is skipped;
       // the result is "isudlag", built once and then cached.
       final char[] chars = new char[values().length - 1];
       for (OperationType type : values())
         { 
          if (type.ordinal() < HEALTH.ordinal())
            { 
             chars[type.ordinal()] = Character.toLowerCase(type.name().charAt(0));
            } 
         }
       initials = new String(chars);  
      }
    return initials;
   }
  
  public static OperationType fromString(String value) 
    { 
     if (value != null) for (OperationType me : OperationType.values())
       { 
        // Matches the constant name exactly; null or unknown input returns null.
        if (value.equals(me.toString()))
          {
            return me;
          }
       }
     return null;
    }
 }
