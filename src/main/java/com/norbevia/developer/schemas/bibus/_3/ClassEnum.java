/*
 * Defines a closed set of string-valued constants as shared singleton objects for use with Apache
 * Axis SOAP encoding. During class initialization one instance is created per string, and each
 * constructor records itself in a shared static map keyed by that string. fromValue and fromString
 * read the map to turn wire text back into the shared instance, while getValue and toString give
 * the string back. Identity equality depends on every instance being the single registered one,
 * and readResolve keeps that true across Java serialization. Static Axis hooks supply enum
 * serializer and deserializer objects and a type descriptor that binds the class to an XML type
 * named classEnum.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * Instances are meant to be compared with ==. Outside code can only get one through the public
 * constants or the lookup methods, because the constructor is protected. A subclass, however, can
 * construct more instances, and each of those registers itself too.
 */
public class ClassEnum implements java.io.Serializable {
    /**
     * Holds the exact wire string for this instance, case preserved. It is set once in the
     * constructor and never reassigned. It also drives toString, hashCode and readResolve.
     */
    private java.lang.String _value_;
    /**
     * Shared registry from wire string to instance. It is declared above the value constants on
     * purpose, because static fields initialize in textual order. If it were moved below them, it
     * would still be null when the first constructor runs, and class initialization would fail.
     * The map is a raw, unsynchronized HashMap. It is written during class initialization and read
     * by fromValue.
     */
    private static java.util.HashMap _table_ = new java.util.HashMap();

    // Constructor
    protected ClassEnum(java.lang.String value) {
        // Stores the string before using it as the map key in the next step. Registration
        // therefore always uses the same text that getValue later returns.
        _value_ = value;
        // Registration is the only thing that makes an instance reachable through fromValue. put
        // replaces any earlier entry with the same key. If a subclass built a second instance with
        // an existing string, lookups would return the newer object, and the older one would no
        // longer equal the result of fromValue.
        _table_.put(_value_,this);
    }

    /**
     * The string constants are compile-time constants, so the compiler inlines them and their
     * position does not affect initialization order. Each _valueN is paired with the instance
     * valueN declared further down. Lookup is case-sensitive, so _value52 "EVService" and
     * _value162 "SQL" must be matched exactly.
     */
    public static final java.lang.String _value1 = "account";
    public static final java.lang.String _value2 = "adaptiveAnalyticsService";
    public static final java.lang.String _value3 = "adminFolder";
    public static final java.lang.String _value4 = "agentDefinition";
    public static final java.lang.String _value5 = "agentDefinitionView";
    public static final java.lang.String _value6 = "agentOutputHotList";
    public static final java.lang.String _value7 = "agentService";
    public static final java.lang.String _value8 = "agentState";
    public static final java.lang.String _value9 = "agentTaskDefinition";
    public static final java.lang.String _value10 = "agentTaskState";
    public static final java.lang.String _value11 = "aliasRoot";
    public static final java.lang.String _value12 = "analysis";
    public static final java.lang.String _value13 = "annotation";
    public static final java.lang.String _value14 = "annotationFolder";
    public static final java.lang.String _value15 = "annotationService";
    public static final java.lang.String _value16 = "archiveLocation";
    public static final java.lang.String _value17 = "batchReportService";
    public static final java.lang.String _value18 = "cacheOutput";
    public static final java.lang.String _value19 = "capability";
    public static final java.lang.String _value20 = "catalog";
    public static final java.lang.String _value21 = "catalogFolder";
    public static final java.lang.String _value22 = "configuration";
    public static final java.lang.String _value23 = "configurationFolder";
    public static final java.lang.String _value24 = "contact";
    public static final java.lang.String _value25 = "content";
    public static final java.lang.String _value26 = "contentManagerCacheService";
    public static final java.lang.String _value27 = "contentManagerService";
    public static final java.lang.String _value28 = "contentTask";
    public static final java.lang.String _value29 = "credential";
    public static final java.lang.String _value30 = "dashboard";
    public static final java.lang.String _value31 = "dataAdvisorService";
    public static final java.lang.String _value32 = "dataIntegrationService";
    public static final java.lang.String _value33 = "dataMovementService";
    public static final java.lang.String _value34 = "dataMovementTask";
    public static final java.lang.String _value35 = "dataMovementTaskAlias";
    public static final java.lang.String _value36 = "dataSource";
    public static final java.lang.String _value37 = "dataSourceConnection";
    public static final java.lang.String _value38 = "dataSourceCredential";
    /**
     * Mixed case here is significant: fromValue("evService") finds no entry and throws.
     */
    public static final java.lang.String _value39 = "dataSourceNameBinding";
    public static final java.lang.String _value40 = "dataSourceSignon";
    public static final java.lang.String _value41 = "deliveryService";
    public static final java.lang.String _value42 = "deploymentDetail";
    public static final java.lang.String _value43 = "dimensionManagementService";
    public static final java.lang.String _value44 = "directory";
    public static final java.lang.String _value45 = "dispatcher";
    public static final java.lang.String _value46 = "distributionList";
    public static final java.lang.String _value47 = "document";
    public static final java.lang.String _value48 = "documentContent";
    public static final java.lang.String _value49 = "documentVersion";
    public static final java.lang.String _value50 = "drillPath";
    public static final java.lang.String _value51 = "eventManagementService";
    public static final java.lang.String _value52 = "EVService";
    public static final java.lang.String _value53 = "exportDeployment";
    public static final java.lang.String _value54 = "favoritesFolder";
    public static final java.lang.String _value55 = "folder";
    public static final java.lang.String _value56 = "graphic";
    public static final java.lang.String _value57 = "graphicsService";
    public static final java.lang.String _value58 = "group";
    public static final java.lang.String _value59 = "history";
    public static final java.lang.String _value60 = "historyDetail";
    public static final java.lang.String _value61 = "historyDetailAgentService";
    public static final java.lang.String _value62 = "historyDetailDataMovementService";
    public static final java.lang.String _value63 = "historyDetailDeploymentSummary";
    public static final java.lang.String _value64 = "historyDetailMigrationService";
    public static final java.lang.String _value65 = "historyDetailRelatedHistory";
    public static final java.lang.String _value66 = "historyDetailRelatedReports";
    public static final java.lang.String _value67 = "historyDetailReportService";
    public static final java.lang.String _value68 = "historyDetailRequestArguments";
    public static final java.lang.String _value69 = "humanTask";
    public static final java.lang.String _value70 = "humanTaskService";
    public static final java.lang.String _value71 = "idVizService";
    public static final java.lang.String _value72 = "importDeployment";
    public static final java.lang.String _value73 = "indexDataService";
    public static final java.lang.String _value74 = "indexSearchService";
    public static final java.lang.String _value75 = "indexUpdateService";
    public static final java.lang.String _value76 = "indexUpdateTask";
    public static final java.lang.String _value77 = "installedComponent";
    public static final java.lang.String _value78 = "interactiveReport";
    public static final java.lang.String _value79 = "jobDefinition";
    public static final java.lang.String _value80 = "jobService";
    public static final java.lang.String _value81 = "jobStepDefinition";
    public static final java.lang.String _value82 = "launchable";
    public static final java.lang.String _value83 = "logService";
    public static final java.lang.String _value84 = "memo";
    public static final java.lang.String _value85 = "metadataService";
    public static final java.lang.String _value86 = "metricsDataSourceETLTask";
    public static final java.lang.String _value87 = "metricsExportTask";
    public static final java.lang.String _value88 = "metricsFileImportTask";
    public static final java.lang.String _value89 = "metricsMaintenanceTask";
    public static final java.lang.String _value90 = "metricsManagerService";
    public static final java.lang.String _value91 = "migrationService";
    public static final java.lang.String _value92 = "migrationTask";
    public static final java.lang.String _value93 = "mobileService";
    public static final java.lang.String _value94 = "model";
    public static final java.lang.String _value95 = "modelView";
    public static final java.lang.String _value96 = "monitorService";
    public static final java.lang.String _value97 = "mruFolder";
    public static final java.lang.String _value98 = "namespace";
    public static final java.lang.String _value99 = "namespaceFolder";
    /**
     * "nil" is an ordinary member string in this set. fromValue("nil") returns value100, not null.
     */
    public static final java.lang.String _value100 = "nil";
    public static final java.lang.String _value101 = "output";
    public static final java.lang.String _value102 = "package";
    public static final java.lang.String _value103 = "packageConfiguration";
    public static final java.lang.String _value104 = "page";
    public static final java.lang.String _value105 = "pageDefinition";
    public static final java.lang.String _value106 = "pagelet";
    public static final java.lang.String _value107 = "pageletFolder";
    public static final java.lang.String _value108 = "pageletInstance";
    public static final java.lang.String _value109 = "periodical";
    public static final java.lang.String _value110 = "personalization";
    public static final java.lang.String _value111 = "personalizationFolder";
    public static final java.lang.String _value112 = "planningAdministrationConsoleService";
    public static final java.lang.String _value113 = "planningApplication";
    public static final java.lang.String _value114 = "planningDataService";
    public static final java.lang.String _value115 = "planningEList";
    public static final java.lang.String _value116 = "planningMacroTask";
    public static final java.lang.String _value117 = "planningRuntimeService";
    public static final java.lang.String _value118 = "planningTask";
    public static final java.lang.String _value119 = "planningTaskService";
    public static final java.lang.String _value120 = "portal";
    public static final java.lang.String _value121 = "portalPackage";
    public static final java.lang.String _value122 = "portalSkin";
    public static final java.lang.String _value123 = "portalSkinFolder";
    public static final java.lang.String _value124 = "portlet";
    public static final java.lang.String _value125 = "portletFolder";
    public static final java.lang.String _value126 = "portletInstance";
    public static final java.lang.String _value127 = "portletProducer";
    public static final java.lang.String _value128 = "powerPlay8Report";
    public static final java.lang.String _value129 = "powerPlay8ReportView";
    public static final java.lang.String _value130 = "powerPlayCube";
    public static final java.lang.String _value131 = "powerPlayReport";
    public static final java.lang.String _value132 = "powerPlayService";
    public static final java.lang.String _value133 = "presentationService";
    public static final java.lang.String _value134 = "printer";
    public static final java.lang.String _value135 = "query";
    public static final java.lang.String _value136 = "queryService";
    public static final java.lang.String _value137 = "queryServiceTask";
    public static final java.lang.String _value138 = "relationalMetadataService";
    public static final java.lang.String _value139 = "report";
    public static final java.lang.String _value140 = "reportCache";
    public static final java.lang.String _value141 = "reportDataService";
    public static final java.lang.String _value142 = "reportDataServiceAgentDefinition";
    public static final java.lang.String _value143 = "reportService";
    public static final java.lang.String _value144 = "reportTemplate";
    public static final java.lang.String _value145 = "reportVersion";
    public static final java.lang.String _value146 = "reportView";
    public static final java.lang.String _value147 = "repositoryService";
    public static final java.lang.String _value148 = "resource";
    public static final java.lang.String _value149 = "rolapDataSource";
    public static final java.lang.String _value150 = "rolapVirtualDataSource";
    public static final java.lang.String _value151 = "role";
    public static final java.lang.String _value152 = "root";
    public static final java.lang.String _value153 = "runTimeState";
    public static final java.lang.String _value154 = "saCAMService";
    public static final java.lang.String _value155 = "schedule";
    public static final java.lang.String _value156 = "securedFeature";
    public static final java.lang.String _value157 = "securedFunction";
    public static final java.lang.String _value158 = "session";
    public static final java.lang.String _value159 = "shortcut";
    public static final java.lang.String _value160 = "shortcutAgentRSSTask";
    public static final java.lang.String _value161 = "shortcutRSSTask";
    /**
     * This is the last string constant. A string declared here has no effect on lookups until a
     * matching instance line is also added below.
     */
    public static final java.lang.String _value162 = "SQL";
    public static final java.lang.String _value163 = "storedProcedureTask";
    public static final java.lang.String _value164 = "subscriptionFolder";
    public static final java.lang.String _value165 = "systemMetricThresholds";
    public static final java.lang.String _value166 = "systemService";
    public static final java.lang.String _value167 = "tenant";
    public static final java.lang.String _value168 = "tenants";
    public static final java.lang.String _value169 = "transientStateFolder";
    public static final java.lang.String _value170 = "uiProfile";
    public static final java.lang.String _value171 = "uiProfileFolder";
    public static final java.lang.String _value172 = "URL";
    public static final java.lang.String _value173 = "urlRSSTask";
    public static final java.lang.String _value174 = "visualization";
    public static final java.lang.String _value175 = "webServiceTask";
    /**
     * The instance constants are created in order, and each constructor call adds one map entry.
     * After value175 is built, the map holds one entry per distinct string. Any code that calls
     * fromValue during this stretch of class initialization sees only the entries registered so
     * far.
     */
    public static final ClassEnum value1 = new ClassEnum(_value1);
    public static final ClassEnum value2 = new ClassEnum(_value2);
    public static final ClassEnum value3 = new ClassEnum(_value3);
    public static final ClassEnum value4 = new ClassEnum(_value4);
    public static final ClassEnum value5 = new ClassEnum(_value5);
    public static final ClassEnum value6 = new ClassEnum(_value6);
    public static final ClassEnum value7 = new ClassEnum(_value7);
    public static final ClassEnum value8 = new ClassEnum(_value8);
    public static final ClassEnum value9 = new ClassEnum(_value9);
    public static final ClassEnum value10 = new ClassEnum(_value10);
    public static final ClassEnum value11 = new ClassEnum(_value11);
    public static final ClassEnum value12 = new ClassEnum(_value12);
    public static final ClassEnum value13 = new ClassEnum(_value13);
    public static final ClassEnum value14 = new ClassEnum(_value14);
    public static final ClassEnum value15 = new ClassEnum(_value15);
    public static final ClassEnum value16 = new ClassEnum(_value16);
    public static final ClassEnum value17 = new ClassEnum(_value17);
    public static final ClassEnum value18 = new ClassEnum(_value18);
    public static final ClassEnum value19 = new ClassEnum(_value19);
    public static final ClassEnum value20 = new ClassEnum(_value20);
    public static final ClassEnum value21 = new ClassEnum(_value21);
    public static final ClassEnum value22 = new ClassEnum(_value22);
    public static final ClassEnum value23 = new ClassEnum(_value23);
    public static final ClassEnum value24 = new ClassEnum(_value24);
    public static final ClassEnum value25 = new ClassEnum(_value25);
    public static final ClassEnum value26 = new ClassEnum(_value26);
    public static final ClassEnum value27 = new ClassEnum(_value27);
    public static final ClassEnum value28 = new ClassEnum(_value28);
    public static final ClassEnum value29 = new ClassEnum(_value29);
    public static final ClassEnum value30 = new ClassEnum(_value30);
    public static final ClassEnum value31 = new ClassEnum(_value31);
    public static final ClassEnum value32 = new ClassEnum(_value32);
    public static final ClassEnum value33 = new ClassEnum(_value33);
    public static final ClassEnum value34 = new ClassEnum(_value34);
    public static final ClassEnum value35 = new ClassEnum(_value35);
    public static final ClassEnum value36 = new ClassEnum(_value36);
    public static final ClassEnum value37 = new ClassEnum(_value37);
    public static final ClassEnum value38 = new ClassEnum(_value38);
    public static final ClassEnum value39 = new ClassEnum(_value39);
    public static final ClassEnum value40 = new ClassEnum(_value40);
    public static final ClassEnum value41 = new ClassEnum(_value41);
    public static final ClassEnum value42 = new ClassEnum(_value42);
    public static final ClassEnum value43 = new ClassEnum(_value43);
    public static final ClassEnum value44 = new ClassEnum(_value44);
    public static final ClassEnum value45 = new ClassEnum(_value45);
    public static final ClassEnum value46 = new ClassEnum(_value46);
    public static final ClassEnum value47 = new ClassEnum(_value47);
    public static final ClassEnum value48 = new ClassEnum(_value48);
    public static final ClassEnum value49 = new ClassEnum(_value49);
    public static final ClassEnum value50 = new ClassEnum(_value50);
    public static final ClassEnum value51 = new ClassEnum(_value51);
    public static final ClassEnum value52 = new ClassEnum(_value52);
    public static final ClassEnum value53 = new ClassEnum(_value53);
    public static final ClassEnum value54 = new ClassEnum(_value54);
    public static final ClassEnum value55 = new ClassEnum(_value55);
    public static final ClassEnum value56 = new ClassEnum(_value56);
    public static final ClassEnum value57 = new ClassEnum(_value57);
    public static final ClassEnum value58 = new ClassEnum(_value58);
    public static final ClassEnum value59 = new ClassEnum(_value59);
    public static final ClassEnum value60 = new ClassEnum(_value60);
    public static final ClassEnum value61 = new ClassEnum(_value61);
    public static final ClassEnum value62 = new ClassEnum(_value62);
    public static final ClassEnum value63 = new ClassEnum(_value63);
    public static final ClassEnum value64 = new ClassEnum(_value64);
    public static final ClassEnum value65 = new ClassEnum(_value65);
    public static final ClassEnum value66 = new ClassEnum(_value66);
    public static final ClassEnum value67 = new ClassEnum(_value67);
    public static final ClassEnum value68 = new ClassEnum(_value68);
    public static final ClassEnum value69 = new ClassEnum(_value69);
    public static final ClassEnum value70 = new ClassEnum(_value70);
    public static final ClassEnum value71 = new ClassEnum(_value71);
    public static final ClassEnum value72 = new ClassEnum(_value72);
    public static final ClassEnum value73 = new ClassEnum(_value73);
    public static final ClassEnum value74 = new ClassEnum(_value74);
    public static final ClassEnum value75 = new ClassEnum(_value75);
    public static final ClassEnum value76 = new ClassEnum(_value76);
    public static final ClassEnum value77 = new ClassEnum(_value77);
    public static final ClassEnum value78 = new ClassEnum(_value78);
    public static final ClassEnum value79 = new ClassEnum(_value79);
    public static final ClassEnum value80 = new ClassEnum(_value80);
    public static final ClassEnum value81 = new ClassEnum(_value81);
    public static final ClassEnum value82 = new ClassEnum(_value82);
    public static final ClassEnum value83 = new ClassEnum(_value83);
    public static final ClassEnum value84 = new ClassEnum(_value84);
    public static final ClassEnum value85 = new ClassEnum(_value85);
    public static final ClassEnum value86 = new ClassEnum(_value86);
    public static final ClassEnum value87 = new ClassEnum(_value87);
    public static final ClassEnum value88 = new ClassEnum(_value88);
    public static final ClassEnum value89 = new ClassEnum(_value89);
    public static final ClassEnum value90 = new ClassEnum(_value90);
    public static final ClassEnum value91 = new ClassEnum(_value91);
    public static final ClassEnum value92 = new ClassEnum(_value92);
    public static final ClassEnum value93 = new ClassEnum(_value93);
    public static final ClassEnum value94 = new ClassEnum(_value94);
    public static final ClassEnum value95 = new ClassEnum(_value95);
    public static final ClassEnum value96 = new ClassEnum(_value96);
    public static final ClassEnum value97 = new ClassEnum(_value97);
    public static final ClassEnum value98 = new ClassEnum(_value98);
    public static final ClassEnum value99 = new ClassEnum(_value99);
    public static final ClassEnum value100 = new ClassEnum(_value100);
    public static final ClassEnum value101 = new ClassEnum(_value101);
    public static final ClassEnum value102 = new ClassEnum(_value102);
    public static final ClassEnum value103 = new ClassEnum(_value103);
    public static final ClassEnum value104 = new ClassEnum(_value104);
    public static final ClassEnum value105 = new ClassEnum(_value105);
    public static final ClassEnum value106 = new ClassEnum(_value106);
    public static final ClassEnum value107 = new ClassEnum(_value107);
    public static final ClassEnum value108 = new ClassEnum(_value108);
    public static final ClassEnum value109 = new ClassEnum(_value109);
    public static final ClassEnum value110 = new ClassEnum(_value110);
    public static final ClassEnum value111 = new ClassEnum(_value111);
    public static final ClassEnum value112 = new ClassEnum(_value112);
    public static final ClassEnum value113 = new ClassEnum(_value113);
    public static final ClassEnum value114 = new ClassEnum(_value114);
    public static final ClassEnum value115 = new ClassEnum(_value115);
    public static final ClassEnum value116 = new ClassEnum(_value116);
    public static final ClassEnum value117 = new ClassEnum(_value117);
    public static final ClassEnum value118 = new ClassEnum(_value118);
    public static final ClassEnum value119 = new ClassEnum(_value119);
    public static final ClassEnum value120 = new ClassEnum(_value120);
    public static final ClassEnum value121 = new ClassEnum(_value121);
    public static final ClassEnum value122 = new ClassEnum(_value122);
    public static final ClassEnum value123 = new ClassEnum(_value123);
    public static final ClassEnum value124 = new ClassEnum(_value124);
    public static final ClassEnum value125 = new ClassEnum(_value125);
    public static final ClassEnum value126 = new ClassEnum(_value126);
    public static final ClassEnum value127 = new ClassEnum(_value127);
    public static final ClassEnum value128 = new ClassEnum(_value128);
    public static final ClassEnum value129 = new ClassEnum(_value129);
    public static final ClassEnum value130 = new ClassEnum(_value130);
    public static final ClassEnum value131 = new ClassEnum(_value131);
    public static final ClassEnum value132 = new ClassEnum(_value132);
    public static final ClassEnum value133 = new ClassEnum(_value133);
    public static final ClassEnum value134 = new ClassEnum(_value134);
    public static final ClassEnum value135 = new ClassEnum(_value135);
    public static final ClassEnum value136 = new ClassEnum(_value136);
    public static final ClassEnum value137 = new ClassEnum(_value137);
    public static final ClassEnum value138 = new ClassEnum(_value138);
    public static final ClassEnum value139 = new ClassEnum(_value139);
    public static final ClassEnum value140 = new ClassEnum(_value140);
    public static final ClassEnum value141 = new ClassEnum(_value141);
    public static final ClassEnum value142 = new ClassEnum(_value142);
    public static final ClassEnum value143 = new ClassEnum(_value143);
    public static final ClassEnum value144 = new ClassEnum(_value144);
    public static final ClassEnum value145 = new ClassEnum(_value145);
    public static final ClassEnum value146 = new ClassEnum(_value146);
    public static final ClassEnum value147 = new ClassEnum(_value147);
    public static final ClassEnum value148 = new ClassEnum(_value148);
    public static final ClassEnum value149 = new ClassEnum(_value149);
    public static final ClassEnum value150 = new ClassEnum(_value150);
    public static final ClassEnum value151 = new ClassEnum(_value151);
    public static final ClassEnum value152 = new ClassEnum(_value152);
    public static final ClassEnum value153 = new ClassEnum(_value153);
    public static final ClassEnum value154 = new ClassEnum(_value154);
    public static final ClassEnum value155 = new ClassEnum(_value155);
    public static final ClassEnum value156 = new ClassEnum(_value156);
    public static final ClassEnum value157 = new ClassEnum(_value157);
    public static final ClassEnum value158 = new ClassEnum(_value158);
    public static final ClassEnum value159 = new ClassEnum(_value159);
    public static final ClassEnum value160 = new ClassEnum(_value160);
    public static final ClassEnum value161 = new ClassEnum(_value161);
    public static final ClassEnum value162 = new ClassEnum(_value162);
    public static final ClassEnum value163 = new ClassEnum(_value163);
    public static final ClassEnum value164 = new ClassEnum(_value164);
    public static final ClassEnum value165 = new ClassEnum(_value165);
    public static final ClassEnum value166 = new ClassEnum(_value166);
    public static final ClassEnum value167 = new ClassEnum(_value167);
    public static final ClassEnum value168 = new ClassEnum(_value168);
    public static final ClassEnum value169 = new ClassEnum(_value169);
    public static final ClassEnum value170 = new ClassEnum(_value170);
    public static final ClassEnum value171 = new ClassEnum(_value171);
    public static final ClassEnum value172 = new ClassEnum(_value172);
    public static final ClassEnum value173 = new ClassEnum(_value173);
    public static final ClassEnum value174 = new ClassEnum(_value174);
    /**
     * Once this final line runs, every string from _value1 to _value175 has an instance in the
     * registry, and later code in the class can look up any of them.
     */
    public static final ClassEnum value175 = new ClassEnum(_value175);
    /**
     * Returns the same text that was registered as the map key, so fromValue(x.getValue()) yields
     * x again. For example, value139.getValue() is "report".
     */
    public java.lang.String getValue() { return _value_;}
    /**
     * Maps wire text to the shared instance by exact key match. Tracing "report": it finds the
     * entry put by value139 and returns that object. "Report", an unlisted string, or null finds
     * nothing and leads to an exception.
     */
    public static ClassEnum fromValue(java.lang.String value)
          throws java.lang.IllegalArgumentException {
        // HashMap.get accepts a null key and simply returns null for it. A null argument therefore
        // reaches the check below rather than failing here.
        ClassEnum enumeration = (ClassEnum)
            _table_.get(value);
        // An unknown or null string becomes an IllegalArgumentException with no message. The
        // offending text is not carried in the exception, so callers that want to report it must
        // keep it themselves.
        if (enumeration==null) throw new java.lang.IllegalArgumentException();
        return enumeration;
    }
    /**
     * This is a second public entry point with the same behavior. Code that looks types up through
     * fromString gets exactly the same checks and result as fromValue.
     */
    public static ClassEnum fromString(java.lang.String value)
          throws java.lang.IllegalArgumentException {
        // Delegating keeps one lookup path, so both names throw the same exception for unknown
        // text.
        return fromValue(value);
    }
    /**
     * Identity comparison is enough only because every value has a single registered instance and
     * deserialization maps back onto it. Two objects holding the same string but created
     * separately, for example by a subclass, would not be equal.
     */
    public boolean equals(java.lang.Object obj) {return (obj == this);}
    /**
     * Uses the hash of the wire string. This stays consistent with identity equality, because
     * equal objects are the same object and therefore have the same string. For example,
     * value139.hashCode() equals "report".hashCode().
     */
    public int hashCode() { return toString().hashCode();}
    /**
     * Returns the raw wire string, the same as getValue. It is not a descriptive form, so code
     * that prints or parses it sees exactly what travels on the wire.
     */
    public java.lang.String toString() { return _value_;}
    /**
     * Java deserialization first creates a new object with the stored string. Returning the
     * registered instance here replaces that copy, so == and equals keep working on deserialized
     * values. If the stored string is not in this class's registry, fromValue throws
     * IllegalArgumentException from inside the deserialization call.
     */
    public java.lang.Object readResolve() throws java.io.ObjectStreamException { return fromValue(_value_);}
    /**
     * Factory hook that hands Axis a serializer for this type. A new EnumSerializer is built on
     * each call, bound to the given Java class and XML type. The mechType argument is not
     * consulted.
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // The serializer receives the Java class and XML type exactly as passed in. Nothing from
        // this class's own typeDesc is substituted here.
        return 
          new org.apache.axis.encoding.ser.EnumSerializer(
            _javaType, _xmlType);
        }
    /**
     * Counterpart hook for reading values off the wire. Each call builds a new EnumDeserializer
     * for the given Java class and XML type, and mechType is again ignored.
     */
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // The deserializer receives the Java class and XML type as passed in, mirroring the
        // serializer hook above.
        return 
          new org.apache.axis.encoding.ser.EnumDeserializer(
            _javaType, _xmlType);
        }
    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(ClassEnum.class);

    static {
        // This runs after typeDesc has been created on the line above, because the field
        // initializer precedes the static block in textual order. Swapping them would call
        // setXmlType on a null field. The QName names the XML type classEnum within the schema
        // namespace given as the first argument.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "classEnum"));
    }
    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the single shared descriptor built during class initialization, not a new copy.
        // Changes made through the returned object are therefore visible to every caller.
        return typeDesc;
    }
}
