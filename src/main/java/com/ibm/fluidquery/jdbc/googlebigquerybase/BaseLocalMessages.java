/*
 * Extends UtilLocalMessages with int constants, each named MESSAGE_CODE_ plus its own value,
 * running from 6000 through 6203 with no entry for 6034. The constants add no behavior of their
 * own. In the license checking shown alongside, BaseLicFileWrapper passes these same numbers as
 * int literals to the connection's exception factory (createException,
 * createExceptionWithArgsOnly) and warnings holder (addWithArgs). The argument list each message
 * receives is therefore fixed by those call sites, not here. Changing a value below would not
 * change what those calls send.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.UtilLocalMessages;

public class BaseLocalMessages extends UtilLocalMessages {
	private static String footprint = "$Revision$";
	public final static int MESSAGE_CODE_6000 = 6000;
	public final static int MESSAGE_CODE_6001 = 6001;
	public final static int MESSAGE_CODE_6002 = 6002;
	public final static int MESSAGE_CODE_6003 = 6003;
	public final static int MESSAGE_CODE_6004 = 6004;
	public final static int MESSAGE_CODE_6005 = 6005;
	public final static int MESSAGE_CODE_6006 = 6006;
	public final static int MESSAGE_CODE_6007 = 6007;
	public final static int MESSAGE_CODE_6008 = 6008;
	public final static int MESSAGE_CODE_6009 = 6009;
	public final static int MESSAGE_CODE_6010 = 6010;
	public final static int MESSAGE_CODE_6011 = 6011;
	public final static int MESSAGE_CODE_6012 = 6012;
	public final static int MESSAGE_CODE_6013 = 6013;
	public final static int MESSAGE_CODE_6014 = 6014;
	public final static int MESSAGE_CODE_6015 = 6015;
	public final static int MESSAGE_CODE_6016 = 6016;
	public final static int MESSAGE_CODE_6017 = 6017;
	public final static int MESSAGE_CODE_6018 = 6018;
	public final static int MESSAGE_CODE_6019 = 6019;
	public final static int MESSAGE_CODE_6020 = 6020;
	public final static int MESSAGE_CODE_6021 = 6021;
	public final static int MESSAGE_CODE_6022 = 6022;
	public final static int MESSAGE_CODE_6023 = 6023;
	public final static int MESSAGE_CODE_6024 = 6024;
	public final static int MESSAGE_CODE_6025 = 6025;
	public final static int MESSAGE_CODE_6026 = 6026;
	public final static int MESSAGE_CODE_6027 = 6027;
	public final static int MESSAGE_CODE_6028 = 6028;
	public final static int MESSAGE_CODE_6029 = 6029;
	public final static int MESSAGE_CODE_6030 = 6030;
	public final static int MESSAGE_CODE_6031 = 6031;
	public final static int MESSAGE_CODE_6032 = 6032;
	public final static int MESSAGE_CODE_6033 = 6033;
	public final static int MESSAGE_CODE_6035 = 6035;
	public final static int MESSAGE_CODE_6036 = 6036;
	public final static int MESSAGE_CODE_6037 = 6037;
	public final static int MESSAGE_CODE_6038 = 6038;
	public final static int MESSAGE_CODE_6039 = 6039;
	public final static int MESSAGE_CODE_6040 = 6040;
	public final static int MESSAGE_CODE_6041 = 6041;
	public final static int MESSAGE_CODE_6042 = 6042;
	public final static int MESSAGE_CODE_6043 = 6043;
	public final static int MESSAGE_CODE_6044 = 6044;
	public final static int MESSAGE_CODE_6045 = 6045;
	public final static int MESSAGE_CODE_6046 = 6046;
	public final static int MESSAGE_CODE_6047 = 6047;
	public final static int MESSAGE_CODE_6048 = 6048;
	public final static int MESSAGE_CODE_6049 = 6049;
	public final static int MESSAGE_CODE_6050 = 6050;
	public final static int MESSAGE_CODE_6051 = 6051;
	public final static int MESSAGE_CODE_6052 = 6052;
	public final static int MESSAGE_CODE_6053 = 6053;
	public final static int MESSAGE_CODE_6054 = 6054;
	public final static int MESSAGE_CODE_6055 = 6055;
	public final static int MESSAGE_CODE_6056 = 6056;
	public final static int MESSAGE_CODE_6057 = 6057;
	public final static int MESSAGE_CODE_6058 = 6058;
	public final static int MESSAGE_CODE_6059 = 6059;
	public final static int MESSAGE_CODE_6060 = 6060;
	public final static int MESSAGE_CODE_6061 = 6061;
	public final static int MESSAGE_CODE_6062 = 6062;
	public final static int MESSAGE_CODE_6063 = 6063;
	public final static int MESSAGE_CODE_6064 = 6064;
	public final static int MESSAGE_CODE_6065 = 6065;
	public final static int MESSAGE_CODE_6066 = 6066;
	public final static int MESSAGE_CODE_6067 = 6067;
	public final static int MESSAGE_CODE_6068 = 6068;
	public final static int MESSAGE_CODE_6069 = 6069;
	public final static int MESSAGE_CODE_6070 = 6070;
	public final static int MESSAGE_CODE_6071 = 6071;
	public final static int MESSAGE_CODE_6072 = 6072;
	public final static int MESSAGE_CODE_6073 = 6073;
	public final static int MESSAGE_CODE_6074 = 6074;
	public final static int MESSAGE_CODE_6075 = 6075;
	public final static int MESSAGE_CODE_6076 = 6076;
	public final static int MESSAGE_CODE_6077 = 6077;
	public final static int MESSAGE_CODE_6078 = 6078;
	public final static int MESSAGE_CODE_6079 = 6079;
	public final static int MESSAGE_CODE_6080 = 6080;
	public final static int MESSAGE_CODE_6081 = 6081;
	public final static int MESSAGE_CODE_6082 = 6082;
	public final static int MESSAGE_CODE_6083 = 6083;
	public final static int MESSAGE_CODE_6084 = 6084;
	public final static int MESSAGE_CODE_6085 = 6085;
	public final static int MESSAGE_CODE_6086 = 6086;
	public final static int MESSAGE_CODE_6087 = 6087;
	public final static int MESSAGE_CODE_6088 = 6088;
	public final static int MESSAGE_CODE_6089 = 6089;
	public final static int MESSAGE_CODE_6090 = 6090;
	public final static int MESSAGE_CODE_6091 = 6091;
	public final static int MESSAGE_CODE_6092 = 6092;
	public final static int MESSAGE_CODE_6093 = 6093;
	public final static int MESSAGE_CODE_6094 = 6094;
	public final static int MESSAGE_CODE_6095 = 6095;
	public final static int MESSAGE_CODE_6096 = 6096;
	public final static int MESSAGE_CODE_6097 = 6097;
	public final static int MESSAGE_CODE_6098 = 6098;
	public final static int MESSAGE_CODE_6099 = 6099;
	public final static int MESSAGE_CODE_6100 = 6100;
	public final static int MESSAGE_CODE_6101 = 6101;
	public final static int MESSAGE_CODE_6102 = 6102;
	public final static int MESSAGE_CODE_6103 = 6103;
	public final static int MESSAGE_CODE_6104 = 6104;
	public final static int MESSAGE_CODE_6105 = 6105;
	public final static int MESSAGE_CODE_6106 = 6106;
	public final static int MESSAGE_CODE_6107 = 6107;
	public final static int MESSAGE_CODE_6108 = 6108;
	public final static int MESSAGE_CODE_6109 = 6109;
	public final static int MESSAGE_CODE_6110 = 6110;
	public final static int MESSAGE_CODE_6111 = 6111;
	public final static int MESSAGE_CODE_6112 = 6112;
	public final static int MESSAGE_CODE_6113 = 6113;
	/**
	 * Thrown by checkCpuLicense once the current date is past the warning end date and the decoded
	 * product version equals PRODUCT_VERSION, so a CPU shortfall is the cause. Its three arguments
	 * are licensed CPU count, detected CPU count and the warning duration in whole days; with no
	 * stored duration that is 15 days, giving "15".
	 */
	public final static int MESSAGE_CODE_6114 = 6114;
	/**
	 * Added as a warning by reportCpuLicenseWhine and printed to both standard output and standard
	 * error. Its arguments are licensed CPU count, detected CPU count and the remaining days,
	 * which is (whineEndDate - currentDate) / 86,400,000 truncated. An end date 2.5 days ahead
	 * therefore reports "2".
	 */
	public final static int MESSAGE_CODE_6115 = 6115;
	/**
	 * Added as a warning with one argument, the lic or dat file path, when that file is needed but
	 * createNewFile fails; for the lic file the path must also not exist. The calling check then
	 * returns without throwing. It is used this way by checkCpuLicense, checkEvaluationPeriod and
	 * checkLicenseTerm.
	 */
	public final static int MESSAGE_CODE_6116 = 6116;
	public final static int MESSAGE_CODE_6117 = 6117;
	public final static int MESSAGE_CODE_6118 = 6118;
	public final static int MESSAGE_CODE_6119 = 6119;
	public final static int MESSAGE_CODE_6120 = 6120;
	public final static int MESSAGE_CODE_6121 = 6121;
	public final static int MESSAGE_CODE_6122 = 6122;
	public final static int MESSAGE_CODE_6123 = 6123;
	public final static int MESSAGE_CODE_6124 = 6124;
	public final static int MESSAGE_CODE_6125 = 6125;
	public final static int MESSAGE_CODE_6126 = 6126;
	public final static int MESSAGE_CODE_6127 = 6127;
	public final static int MESSAGE_CODE_6128 = 6128;
	public final static int MESSAGE_CODE_6129 = 6129;
	public final static int MESSAGE_CODE_6130 = 6130;
	public final static int MESSAGE_CODE_6131 = 6131;
	public final static int MESSAGE_CODE_6132 = 6132;
	public final static int MESSAGE_CODE_6133 = 6133;
	public final static int MESSAGE_CODE_6134 = 6134;
	/**
	 * Thrown by checkCpuLicense after the warning period ends when the decoded version differs
	 * from PRODUCT_VERSION. This case takes priority over 6114. The arguments are the decoded
	 * version and "DriverVer:600"; a version value whose remainder check fails decodes to 0 and
	 * lands here.
	 */
	public final static int MESSAGE_CODE_6135 = 6135;
	/**
	 * Thrown with a single argument, the accumulated diagnostic log text. This happens whenever
	 * the diagnose_lic system property is set and a warning is reported or a warning period has
	 * ended. With diagnostics on, every warning report therefore ends in this exception. The
	 * constructor also throws it when the class's own location cannot be resolved.
	 */
	public final static int MESSAGE_CODE_6136 = 6136;
	public final static int MESSAGE_CODE_6137 = 6137;
	public final static int MESSAGE_CODE_6138 = 6138;
	public final static int MESSAGE_CODE_6139 = 6139;
	public final static int MESSAGE_CODE_6140 = 6140;
	public final static int MESSAGE_CODE_6141 = 6141;
	public final static int MESSAGE_CODE_6142 = 6142;
	public final static int MESSAGE_CODE_6143 = 6143;
	public final static int MESSAGE_CODE_6144 = 6144;
	public final static int MESSAGE_CODE_6145 = 6145;
	public final static int MESSAGE_CODE_6146 = 6146;
	public final static int MESSAGE_CODE_6147 = 6147;
	public final static int MESSAGE_CODE_6148 = 6148;
	public final static int MESSAGE_CODE_6149 = 6149;
	public final static int MESSAGE_CODE_6150 = 6150;
	public final static int MESSAGE_CODE_6151 = 6151;
	public final static int MESSAGE_CODE_6152 = 6152;
	public final static int MESSAGE_CODE_6153 = 6153;
	public final static int MESSAGE_CODE_6154 = 6154;
	public final static int MESSAGE_CODE_6155 = 6155;
	public final static int MESSAGE_CODE_6156 = 6156;
	public final static int MESSAGE_CODE_6157 = 6157;
	public final static int MESSAGE_CODE_6158 = 6158;
	public final static int MESSAGE_CODE_6159 = 6159;
	public final static int MESSAGE_CODE_6160 = 6160;
	public final static int MESSAGE_CODE_6161 = 6161;
	public final static int MESSAGE_CODE_6162 = 6162;
	public final static int MESSAGE_CODE_6163 = 6163;
	public final static int MESSAGE_CODE_6164 = 6164;
	public final static int MESSAGE_CODE_6165 = 6165;
	public final static int MESSAGE_CODE_6166 = 6166;
	public final static int MESSAGE_CODE_6167 = 6167;
	public final static int MESSAGE_CODE_6168 = 6168;
	public final static int MESSAGE_CODE_6169 = 6169;
	public final static int MESSAGE_CODE_6170 = 6170;
	  
	/**
	 * Thrown without arguments by checkEvaluationPeriod, and only when the connection reports the
	 * license as expired. It fires once more than 15 days have passed since the timestamp stored
	 * under driverName plus ".febod". On the first call that key is written instead, so the
	 * failure can come only on later calls.
	 */
	public final static int MESSAGE_CODE_6171 = 6171;
	public final static int MESSAGE_CODE_6172 = 6172;
	public final static int MESSAGE_CODE_6173 = 6173;
	public final static int MESSAGE_CODE_6174 = 6174;
	public final static int MESSAGE_CODE_6175 = 6175;
	public final static int MESSAGE_CODE_6176 = 6176;
	public final static int MESSAGE_CODE_6177 = 6177;
	public final static int MESSAGE_CODE_6178 = 6178;
	public final static int MESSAGE_CODE_6179 = 6179;
	public final static int MESSAGE_CODE_6180 = 6180;
	public final static int MESSAGE_CODE_6181 = 6181;
	public final static int MESSAGE_CODE_6182 = 6182;
	public final static int MESSAGE_CODE_6183 = 6183;
	public final static int MESSAGE_CODE_6184 = 6184;
	public final static int MESSAGE_CODE_6185 = 6185;
	public final static int MESSAGE_CODE_6186 = 6186;
	public final static int MESSAGE_CODE_6187 = 6187;
	public final static int MESSAGE_CODE_6188 = 6188;
	public final static int MESSAGE_CODE_6189 = 6189;
	public final static int MESSAGE_CODE_6190 = 6190;
	public final static int MESSAGE_CODE_6191 = 6191;
	public final static int MESSAGE_CODE_6192 = 6192;
	public final static int MESSAGE_CODE_6193 = 6193;
	public final static int MESSAGE_CODE_6194 = 6194;
	public final static int MESSAGE_CODE_6195 = 6195;
	public final static int MESSAGE_CODE_6196 = 6196;
	/**
	 * Thrown without arguments by checkLicenseTerm once the current date passes the term end date.
	 * That date is the stored ".ltwdbgn" start plus the ".ltwdur" duration, or 30 days when no
	 * duration is stored.
	 */
	public final static int MESSAGE_CODE_6197 = 6197;
          
	/**
	 * Added as a warning by reportLicenseTermWhine with one argument, the whole days left until
	 * the term end date. It is issued at most daily, then at most hourly during the last five days
	 * before the end.
	 */
	public final static int MESSAGE_CODE_6198 = 6198;

	public final static int MESSAGE_CODE_6199 = 6199;
	public final static int MESSAGE_CODE_6200 = 6200;
	public final static int MESSAGE_CODE_6201 = 6201;
	public final static int MESSAGE_CODE_6202 = 6202;
	public final static int MESSAGE_CODE_6203 = 6203;

	 
}
