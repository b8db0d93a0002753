/*
 * Holds integer message codes and turns a code into text by looking up its decimal string in a
 * ResourceBundle. The bundle is supplied through setResourceBundle, which must be called before
 * getString. Each code is an offset from a base of 1000, so the number in a constant's name equals
 * its value and the key looked up.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Each instance carries its own bundle, so two instances can answer from different bundles.
 */
public class UtilLocalMessages
{
    private static String footprint = "$Revision$";

    /**
     * Base of the code range. Every constant below is defined relative to it, so changing it would
     * change every bundle key looked up.
     */
    protected static final int MESSAGE_CODE_1000_MIN = 1000;

    /**
     * Top of the code range, 5999; the defined constants run only from 1000 to 1093.
     */
    protected static final int MESSAGE_CODE_5999_MAX = 5999;

    // Message codes; the text of each code is looked up in the resource bundle.
    public static final int MESSAGE_CODE_1000 = MESSAGE_CODE_1000_MIN;
    public static final int MESSAGE_CODE_1001 = MESSAGE_CODE_1000_MIN + 1;
    /**
     * END_OF_STREAM keeps the slot 1002 that the numbering gives it, so its bundle key is "1002"
     * even though its name carries no number.
     */
    public static final int END_OF_STREAM = MESSAGE_CODE_1000_MIN + 2;
    /**
     * From here on each constant is the base plus its offset, for example 1000 + 3 = 1003. The
     * codes 1000 to 1093 follow one another with no gaps or repeats.
     */
    public static final int MESSAGE_CODE_1003 = MESSAGE_CODE_1000_MIN + 3;
    public static final int MESSAGE_CODE_1004 = MESSAGE_CODE_1000_MIN + 4;
    public static final int MESSAGE_CODE_1005 = MESSAGE_CODE_1000_MIN + 5;
    public static final int MESSAGE_CODE_1006 = MESSAGE_CODE_1000_MIN + 6;
    public static final int MESSAGE_CODE_1007 = MESSAGE_CODE_1000_MIN + 7;
    public static final int MESSAGE_CODE_1008 = MESSAGE_CODE_1000_MIN + 8;
    public static final int MESSAGE_CODE_1009 = MESSAGE_CODE_1000_MIN + 9;
    public static final int MESSAGE_CODE_1010 = MESSAGE_CODE_1000_MIN + 10;
    public static final int MESSAGE_CODE_1011 = MESSAGE_CODE_1000_MIN + 11;
    public static final int MESSAGE_CODE_1012 = MESSAGE_CODE_1000_MIN + 12;
    public static final int MESSAGE_CODE_1013 = MESSAGE_CODE_1000_MIN + 13;
    public static final int MESSAGE_CODE_1014 = MESSAGE_CODE_1000_MIN + 14;
    public static final int MESSAGE_CODE_1015 = MESSAGE_CODE_1000_MIN + 15;
    public static final int MESSAGE_CODE_1016 = MESSAGE_CODE_1000_MIN + 16;
    public static final int MESSAGE_CODE_1017 = MESSAGE_CODE_1000_MIN + 17;
    public static final int MESSAGE_CODE_1018 = MESSAGE_CODE_1000_MIN + 18;
    public static final int MESSAGE_CODE_1019 = MESSAGE_CODE_1000_MIN + 19;
    public static final int MESSAGE_CODE_1020 = MESSAGE_CODE_1000_MIN + 20;
    public static final int MESSAGE_CODE_1021 = MESSAGE_CODE_1000_MIN + 21;
    public static final int MESSAGE_CODE_1022 = MESSAGE_CODE_1000_MIN + 22;
    public static final int MESSAGE_CODE_1023 = MESSAGE_CODE_1000_MIN + 23;
    public static final int MESSAGE_CODE_1024 = MESSAGE_CODE_1000_MIN + 24;
    public static final int MESSAGE_CODE_1025 = MESSAGE_CODE_1000_MIN + 25;
    public static final int MESSAGE_CODE_1026 = MESSAGE_CODE_1000_MIN + 26;
    public static final int MESSAGE_CODE_1027 = MESSAGE_CODE_1000_MIN + 27;
    public static final int MESSAGE_CODE_1028 = MESSAGE_CODE_1000_MIN + 28;
    public static final int MESSAGE_CODE_1029 = MESSAGE_CODE_1000_MIN + 29;
    public static final int MESSAGE_CODE_1030 = MESSAGE_CODE_1000_MIN + 30;
    public static final int MESSAGE_CODE_1031 = MESSAGE_CODE_1000_MIN + 31;
    public static final int MESSAGE_CODE_1032 = MESSAGE_CODE_1000_MIN + 32;
    public static final int MESSAGE_CODE_1033 = MESSAGE_CODE_1000_MIN + 33;
    public static final int MESSAGE_CODE_1034 = MESSAGE_CODE_1000_MIN + 34;
    public static final int MESSAGE_CODE_1035 = MESSAGE_CODE_1000_MIN + 35;
    public static final int MESSAGE_CODE_1036 = MESSAGE_CODE_1000_MIN + 36;
    public static final int MESSAGE_CODE_1037 = MESSAGE_CODE_1000_MIN + 37;
    public static final int MESSAGE_CODE_1038 = MESSAGE_CODE_1000_MIN + 38;
    public static final int MESSAGE_CODE_1039 = MESSAGE_CODE_1000_MIN + 39;
    public static final int MESSAGE_CODE_1040 = MESSAGE_CODE_1000_MIN + 40;
    public static final int MESSAGE_CODE_1041 = MESSAGE_CODE_1000_MIN + 41;
    public static final int MESSAGE_CODE_1042 = MESSAGE_CODE_1000_MIN + 42;
    public static final int MESSAGE_CODE_1043 = MESSAGE_CODE_1000_MIN + 43;
    public static final int MESSAGE_CODE_1044 = MESSAGE_CODE_1000_MIN + 44;
    public static final int MESSAGE_CODE_1045 = MESSAGE_CODE_1000_MIN + 45;
    public static final int MESSAGE_CODE_1046 = MESSAGE_CODE_1000_MIN + 46;
    public static final int MESSAGE_CODE_1047 = MESSAGE_CODE_1000_MIN + 47;
    public static final int MESSAGE_CODE_1048 = MESSAGE_CODE_1000_MIN + 48;
    public static final int MESSAGE_CODE_1049 = MESSAGE_CODE_1000_MIN + 49;
    public static final int MESSAGE_CODE_1050 = MESSAGE_CODE_1000_MIN + 50;
    public static final int MESSAGE_CODE_1051 = MESSAGE_CODE_1000_MIN + 51;
    public static final int MESSAGE_CODE_1052 = MESSAGE_CODE_1000_MIN + 52;
    public static final int MESSAGE_CODE_1053 = MESSAGE_CODE_1000_MIN + 53;
    public static final int MESSAGE_CODE_1054 = MESSAGE_CODE_1000_MIN + 54;
    public static final int MESSAGE_CODE_1055 = MESSAGE_CODE_1000_MIN + 55;
    public static final int MESSAGE_CODE_1056 = MESSAGE_CODE_1000_MIN + 56;
    public static final int MESSAGE_CODE_1057 = MESSAGE_CODE_1000_MIN + 57;
    public static final int MESSAGE_CODE_1058 = MESSAGE_CODE_1000_MIN + 58;
    public static final int MESSAGE_CODE_1059 = MESSAGE_CODE_1000_MIN + 59;
    public static final int MESSAGE_CODE_1060 = MESSAGE_CODE_1000_MIN + 60;
    public static final int MESSAGE_CODE_1061 = MESSAGE_CODE_1000_MIN + 61;
    public static final int MESSAGE_CODE_1062 = MESSAGE_CODE_1000_MIN + 62;
    public static final int MESSAGE_CODE_1063 = MESSAGE_CODE_1000_MIN + 63;
    public static final int MESSAGE_CODE_1064 = MESSAGE_CODE_1000_MIN + 64;
    public static final int MESSAGE_CODE_1065 = MESSAGE_CODE_1000_MIN + 65;
    public static final int MESSAGE_CODE_1066 = MESSAGE_CODE_1000_MIN + 66;
    public static final int MESSAGE_CODE_1067 = MESSAGE_CODE_1000_MIN + 67;
    public static final int MESSAGE_CODE_1068 = MESSAGE_CODE_1000_MIN + 68;
    public static final int MESSAGE_CODE_1069 = MESSAGE_CODE_1000_MIN + 69;
    public static final int MESSAGE_CODE_1070 = MESSAGE_CODE_1000_MIN + 70;
    public static final int MESSAGE_CODE_1071 = MESSAGE_CODE_1000_MIN + 71;
    public static final int MESSAGE_CODE_1072 = MESSAGE_CODE_1000_MIN + 72;
    public static final int MESSAGE_CODE_1073 = MESSAGE_CODE_1000_MIN + 73;
    public static final int MESSAGE_CODE_1074 = MESSAGE_CODE_1000_MIN + 74;
    public static final int MESSAGE_CODE_1075 = MESSAGE_CODE_1000_MIN + 75;
    public static final int MESSAGE_CODE_1076 = MESSAGE_CODE_1000_MIN + 76;
    public static final int MESSAGE_CODE_1077 = MESSAGE_CODE_1000_MIN + 77;
    public static final int MESSAGE_CODE_1078 = MESSAGE_CODE_1000_MIN + 78;
    public static final int MESSAGE_CODE_1079 = MESSAGE_CODE_1000_MIN + 79;
    public static final int MESSAGE_CODE_1080 = MESSAGE_CODE_1000_MIN + 80;
    public static final int MESSAGE_CODE_1081 = MESSAGE_CODE_1000_MIN + 81;
    public static final int MESSAGE_CODE_1082 = MESSAGE_CODE_1000_MIN + 82;
    public static final int MESSAGE_CODE_1083 = MESSAGE_CODE_1000_MIN + 83;
    public static final int MESSAGE_CODE_1084 = MESSAGE_CODE_1000_MIN + 84;
    public static final int MESSAGE_CODE_1085 = MESSAGE_CODE_1000_MIN + 85;
    public static final int MESSAGE_CODE_1086 = MESSAGE_CODE_1000_MIN + 86;
    public static final int MESSAGE_CODE_1087 = MESSAGE_CODE_1000_MIN + 87;
    public static final int MESSAGE_CODE_1088 = MESSAGE_CODE_1000_MIN + 88;
    public static final int MESSAGE_CODE_1089 = MESSAGE_CODE_1000_MIN + 89;
    public static final int MESSAGE_CODE_1090 = MESSAGE_CODE_1000_MIN + 90;
    public static final int MESSAGE_CODE_1091 = MESSAGE_CODE_1000_MIN + 91;
    public static final int MESSAGE_CODE_1092 = MESSAGE_CODE_1000_MIN + 92;
    /**
     * Last defined code, 1000 + 93 = 1093. A new code would be the base plus 94, and every bundle
     * would need the key "1094".
     */
    public static final int MESSAGE_CODE_1093 = MESSAGE_CODE_1000_MIN + 93;

    /**
     * Null until setResourceBundle is called; getString then throws NullPointerException when it
     * dereferences it.
     */
    protected ResourceBundle messages = null;

    /**
     * Leaves the bundle unset, so setResourceBundle must follow before any lookup.
     */
    public UtilLocalMessages()
    {
        super();
    }

    /**
     * Replaces any earlier bundle, so later lookups use only the last one set. Passing null
     * returns the object to the unset state.
     */
    public void setResourceBundle( ResourceBundle bundle)
    {
        messages = bundle;
    }

    /**
     * Looks up Integer.toString(code), so END_OF_STREAM reads the key "1002". The code is not
     * checked against the 1000 to 5999 range, so 42 would look up "42". A key absent from the
     * bundle and its parents raises MissingResourceException.
     */
    public String getString( int code, String[] args) throws MissingResourceException
    {
        // the arguments are not applied to the message text
        return messages.getString(Integer.toString(code));
    }
}
