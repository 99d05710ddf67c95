/*
 * A SAX handler that records workbook id-to-name pairs into a caller-supplied map, keeping only
 * workbooks whose project name matches an entry of the caller's project list, ignoring case.
 * startElement captures attributes, and endElement makes the filter decision and the insert, so
 * both depend on the element order of the parsed document.
 */
package com.pelvirex.collector.plugin.tableau.parser;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WorkbookRest extends DefaultHandler {
    
    private final static Logger LOGGER = LoggerFactory.getLogger(WorkbookRest.class);
    
    private Map<String, String> workbook;
    private List<String> projectList;
    
    private String workbookId;
    private String workbookName;
    private String projectName;
    
    private boolean isWorkbook = false;
    private boolean isProject = false;
    private boolean isProjectName = false;
    private boolean viewsAllowed = true;
    
    public WorkbookRest(Map<String, String> workbook, List<String> projectList) {
        this.workbook = workbook;
        this.projectList = projectList;
    }
    
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        
        switch (qName) {
        // No break here, so a workbook element also runs the project case, setting isProject and
        // putting the workbook's name in projectName until a project element replaces it.
        case "workbook":
            workbookId = attributes.getValue("id");
            workbookName = attributes.getValue("name"); 
        case "project":
            isProject = true;
            projectName = attributes.getValue("name");
            break;
        }
              
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        // With an empty project list the check is skipped and viewsAllowed stays true, so every
        // workbook is kept. With ["sales"], the end tag of a project named "Sales" sets it true,
        // and the next workbook end tag stores that workbook's id.
        if (isProject && (!projectList.isEmpty())) {
            viewsAllowed = false;
            for (String projectStr : projectList) {
                if (projectName.equalsIgnoreCase(projectStr)) {
                    viewsAllowed = true;
                }
            }
        }
        if ("workbook".equalsIgnoreCase(qName) && viewsAllowed) {
            workbook.put(workbookId, workbookName);
        }
        if ("project".equalsIgnoreCase(qName)) {
            isProject = false;
        }
    }

}
