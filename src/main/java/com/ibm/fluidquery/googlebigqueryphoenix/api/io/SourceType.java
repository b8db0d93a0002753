/*
 * Lists known data source kinds, each pairing a numeric code with a display label, and turns
 * either form back into a constant. Lookups scan the constants in declaration order and return
 * null when nothing matches; the label also serves as the string form.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

public enum SourceType
{
	SALESFORCE (1,"Salesforce"),
	SQLSERVERTEST (2,"SQLServerTest"),
	ADP (4,"ADP"),
	APRIMO (5,"Aprimo"),
	ELOQUA (6,"Eloqua"),
	RIGHTNOW (7,"RightNow"),
	SUCCESSFACTORS (8,"SuccessFactors"),
	SUGARCRM (9,"SugarCRM"),
	TALEO (10,"Taleo"),
	WORKDAY (11,"Workday"),
	DATABASEDOTCOM (12,"database.com"),
	FORCEDOTCOM (13,"force.com"),
	CONCUR (14,"Concur"),
	INTACCT (15,"Intacct"),
	NETSUITE (16,"NetSuite"),
	DYNAMODB (17,"DynamoDB"),
	BIGTABLE (18,"BigTable"),
	HIVE (19,"Hive"),
	CASSANDRA (20,"Cassandra"),
	MONGODB (21,"MongoDB"),
	REDIS (22,"Redis"),
	AMAZONRDS (23,"Amazon RDS"),
	SQLAZURE (24,"SQL Azure"),
	FACEBOOK (25,"facebook"),
	GOOGLEPLUS (26,"google+"),
	LINKEDIN (27,"LinkedIn"),
	TWITTER (28,"Twitter"),
	OPENACCESS (29,"OpenAccess"),
	SERVICEMAX (30,"ServiceMax"),
	VEEVACRM (31,"Veeva CRM"),
	DYNAMICSCRM (32,"Dynamics CRM"),
	FINANCIALFORCE (33,"FinancialForce"),
	HUBSPOT (34,"HubSpot"),
	SALESFORCEBASIC (35,"Salesforce Basic"),
	ROLLBASE (36,"Rollbase"),
	OPENEDGE (37,"OpenEdge"),
	MARKETO (39, "Marketo"),
	DB2 (41, "DB2"),
	MYSQL (42, "MySQL"),
	ORACLE (43, "Oracle"),
	POSTGRESQL (44, "PostgreSQL"),
	SAPHANA (45, "SAP Hana"),
	SQLSERVER (46, "SQL Server"),
	REDSHIFT (47, "Redshift"),
	IMPALA (48, "Impala"),
	HADAPT (49, "Hadapt"),
	HAWQ (50, "Hawq"),
	GREENPLUM (51, "Greenplum"),
	INFORMIX (52, "Informix"),
	SYBASE (53, "Sybase")
	;

    private int code;
    private String label;

    private SourceType(int code, String label)
    {
        this.label = label;
        this.code = code;
    }

    /**
     * Codes have gaps, so an unlisted code such as 3 or 38 returns null rather than throwing.
     */
    public static SourceType fromCode(int code)
    {
        for (SourceType field : SourceType.values())
        {
            if (field.code == code) return field;
        }
        return null;
    }

    /**
     * Matching is exact and case-sensitive: "MySQL" gives MYSQL but "mysql" gives null. A null
     * label also yields null, since equals is called on the stored label.
     */
    public static SourceType fromLabel(String label)
    {
        for (SourceType field : SourceType.values())
        {
            if (field.label.equals(label)) return field;                
        }
        return null;
    }

    public int getCode()
    {
        return code;
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * Returns the label, not the constant name, so AMAZONRDS prints as "Amazon RDS"; use name()
     * for the identifier.
     */
    public String toString()
    {
        return label;
    }
}
