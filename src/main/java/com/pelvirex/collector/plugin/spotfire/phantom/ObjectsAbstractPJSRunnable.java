/*
 * Collects Spotfire web player visuals as ExternalReport entries by driving a browser. pullData
 * opens the library start page, clicks the browse link, and collectSpotfireElementsPaths walks the
 * folders breadth-first, returning document paths. Each path that passes the folder filter is
 * opened, every page tab is activated through PJSManager, and each visual is classed as text area,
 * table or graph. Text areas are dropped, and the rest become reports kept in visualElements,
 * which getParsedObjects hands out once pullData has run.
 */
package com.pelvirex.collector.plugin.spotfire.phantom;

import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.spotfire.SpotfireSettings;
import com.pelvirex.collector.plugin.spotfire.entity.SpotfireObjectType;
import com.pelvirex.collector.plugin.spotfire.entity.SpotfireVisualElement;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.openqa.selenium.By;
import org.openqa.selenium.InvalidElementStateException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectsAbstractPJSRunnable extends AbstractPJSRunnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectsAbstractPJSRunnable.class);

    private static final String WEB_PLAYER_START_PAGE = "/spotfire/wp/startPage";
    /**
     * Every library entry card, document or folder, matches this selector, and pullData waits for
     * it before walking folders.
     */
    private static final String ELEMENTS_SELECTOR = ".list-group-item-row-cardView";
    private static final String PATH_SELECTOR = "div.overflow-modified.ng-binding";
    private static final String NAME_SELECTOR = "span.overflow-modified.ng-binding";

    private static final String TITLE = "title";
    /**
     * Report titles: TABLE_TITLE for tables and GRAPH_TITLE for every other kept type.
     */
    private static final String TABLE_TITLE = "Tibco Spotfire Table";
    private static final String GRAPH_TITLE = "Tibco Spotfire Graph";

    /**
     * Queue entry for the folder walk: the page URL that lists the folder and its library path,
     * which starts at "/" and always ends with "/" so entry names can be appended directly.
     */
    private class SpotfireFolder {
        private String URL;
        private String path;

        @ConstructorProperties({"URL", "path"})
        public SpotfireFolder(String URL, String path) {
            this.URL = URL;
            this.path = path;
        }
    }

    /**
     * Holds the last completed result; it is replaced only at the end of pullData, so a run that
     * throws leaves the earlier list in place.
     */
    private List<ExternalReport> visualElements = new ArrayList<>();
    private PJSManager pjsManager = new PJSManager();

    public ObjectsAbstractPJSRunnable(SpotfireSettings settings) {
        super(settings);
    }

    @Override
    protected void pullData() throws Exception {
        List<ExternalReport> reports = new ArrayList<>();

        webDriver.get(settings.getWebPlayer() + WEB_PLAYER_START_PAGE); // collect elements from this page
        clickOnBrowseButton();

        // The folder walk reads the cards from the page as loaded here, so this wait has to come
        // first.
        pjsManager.waitPageElementLoads(webDriver, ELEMENTS_SELECTOR);

        // collecting paths to "xml" and/or "dxp" elements
        List<String> elementsPaths = collectSpotfireElementsPaths();

        // iterate through paths to dxp files and sheets
        final String filePattern = settings.getWebPlayer() + "/spotfire/wp/OpenAnalysis?file=";

        List<SpotfireVisualElement> fullPathsToVisuals = new ArrayList<>();
        for (String elementPath : elementsPaths) {
            // apply the dxps filter
            if(!settings.getFolderFilter().matchesAny(elementPath)) {
                LOGGER.debug("Skipping {}.", elementPath);
                continue;
            }
            // Only spaces and parentheses are percent-encoded, so "/Sales/Q1 (old)" becomes
            // "/Sales/Q1%20%28old%29".
            String dxpUrl = filePattern + elementPath
                    .replace(" ", "%20")
                    .replace("(", "%28")
                    .replace(")", "%29");

            LOGGER.debug("Open a document: {}", dxpUrl);

            webDriver.get(dxpUrl);
            pjsManager.waitPageElementLoads(webDriver, "div.sf-element-page-tab");

            final List<WebElement> listOfTabElements = getAllTabs();
            LOGGER.debug("Document has {} tabs - {}", listOfTabElements.size(), listOfTabElements);

            // Traverse the tabs with the keyword title
            Map<ImmutablePair<String, Integer>,SpotfireObjectType> pathsToVisuals = new HashMap<>();
            // Counts tabs in page order; it is the fallback tabindex for activation and the index
            // stored with each visual. Map keys pair the tab-relative path with this index, so a
            // repeated key on one tab, such as two visuals with the same title, keeps only the
            // last type put.
            int tabIndex = 0;
            for (WebElement listOfTabElement : listOfTabElements) {
                LOGGER.debug("Analyze new Tab!");

                String tabTitle = listOfTabElement.getAttribute(TITLE);
                // If clicking the tab found by its title attribute fails with
                // InvalidElementStateException, the tab is looked up again by its tabindex
                // attribute, using the loop counter.
                try{
                    pjsManager.waitActiveTab(webDriver, tabTitle);
                }catch (InvalidElementStateException e){
                    pjsManager.waitActiveTab(webDriver, tabIndex);
                }
                final List<WebElement> listOfElementVisual = getAllElementVisual();
                LOGGER.debug("The tab {} has {} elements", tabTitle, listOfElementVisual.size());
                // Slashes in the tab title become backslashes so the later split on "/" keeps the
                // tab as a single name part.
                tabTitle = tabTitle.replace("/","\\");
                // Traverse the Visual Element with the keyword title
                try {
                    // A tab with exactly one visual is keyed by the tab alone, such as
                    // "Overview/", with no visual title; split drops the trailing empty part, so
                    // the name ends at the tab.
                    if (listOfElementVisual.size() == 1){
                        final SpotfireObjectType visualElementType = getVisualElementType(listOfElementVisual.get(0));
                        pathsToVisuals.put(new ImmutablePair<>(tabTitle + "/", tabIndex), visualElementType);
                    }else {
                        for (WebElement el : listOfElementVisual) {
                            String titleName;
                            SpotfireObjectType visualElementType;
                            try {
                                // Skip visuals without a title
                                titleName = el
                                        .findElement(By.className(
                                                "sf-element-visual-title"))
                                        .findElement(By.className(
                                                "sf-element-text-box")).getAttribute(TITLE);
                                LOGGER.debug("Title Name: {}",titleName);
                            } catch (Exception e) {
                                continue;
                            }
                            // Visuals whose type cannot be read, for example when the content
                            // child is absent, are skipped like untitled ones.
                            try {
                                visualElementType = getVisualElementType(el);
                            }catch (Exception e){
                                continue;
                            }
                            pathsToVisuals.put(new ImmutablePair<>(tabTitle + "/" + titleName, tabIndex),visualElementType);
                        }
                    }
                }catch (StaleElementReferenceException e){
                    // A stale element ends work on the current tab only; keys already put for it
                    // stay, and the next tab is still processed.
                    LOGGER.warn("The element has been deleted entirely or The element is no longer attached to the DOM. {}",e);
                }
                tabIndex++;
            }

            LOGGER.debug("All paths to visuals");
            // HashMap order is unspecified, so the visuals of one document reach the list in no
            // set order.
            for (Map.Entry<ImmutablePair<String, Integer>, SpotfireObjectType> element : pathsToVisuals.entrySet()) {
                String name = elementPath + "/" + element.getKey().getLeft();
                // The id joins document path and tab-relative key with "*": "/Sales/Q1" and
                // "Overview/Chart" give "/Sales/Q1*Overview/Chart", and the report id later
                // appends "|" and the tab index, such as "|0".
                String id = String.format("%s*%s", elementPath, element.getKey().getLeft());
                String[] parts = name.split("/");

                name = "";
                for (String part : parts) {
                    name = name + part + " / ";
                }
                // Each part was followed by " / ", so after trim the name ends in " /"; cutting
                // two characters from the trimmed name drops that. For "/A/B", the parts "",
                // "A" and "B" give " / A / B / ", which becomes "/ A / B".
                name = name.trim();
                name = name.substring(0, name.length() - 2);

                LOGGER.debug(name);
                fullPathsToVisuals.add(new SpotfireVisualElement(id, name, element.getValue(), element.getKey().getRight()));
            }
        }
        // Build logic depending on the function of the element

        for (SpotfireVisualElement ev : fullPathsToVisuals) {
            List<ReportCapability> capability = new ArrayList<>();
            // Text areas are never reported.
            if(ev.getType().equals(SpotfireObjectType.TEXT_AREA)){
                continue;
            }

            String title;
            // Tables get DATA and IMAGE capability; every other type gets IMAGE only.
            if(ev.getType().equals(SpotfireObjectType.TABLE)){
                title = TABLE_TITLE;
                capability.addAll(Arrays.asList(ReportCapability.DATA, ReportCapability.IMAGE));
            }else {
                title = GRAPH_TITLE;
                capability.add(ReportCapability.IMAGE);
            }

            ExternalReport report = new ExternalReport(ev.getId() + "|" + ev.getIndex(), ev.getName(), capability);
            report.setTitle(title);
            reports.add(report);
        }
        visualElements = reports;
    }

    private void clickOnBrowseButton() throws InterruptedException {
        Thread.sleep(1000);
        // Takes the second link matching the navbar selector, so get(1) throws
        // IndexOutOfBoundsException when fewer than two are present; the one-second pause before
        // it gives the navbar time to render.
        WebElement browseBtn = webDriver.findElements(
                By.cssSelector("a.lh-navbar-link.ng-binding")).get(1);
        browseBtn.click();
    }

    /**
     * Breadth-first walk of the library. An entry holding a dxp marker is recorded as a document;
     * an entry holding a folder marker is queued as a subfolder. Paths start at "/" and each
     * folder adds "name/".
     */
    private List<String> collectSpotfireElementsPaths() throws InterruptedException {
        LOGGER.debug("Walking through Spotfire folders.");
        List<String> elementsPaths = new ArrayList<>();
        Queue<SpotfireFolder> folders = new LinkedList<>();
        // The first folder is the page already open after the browse click, so it is not reloaded;
        // later folders are opened by URL and given a second to render.
        folders.add(new SpotfireFolder(webDriver.getCurrentUrl(), "/"));
        boolean isFirst = true;
        while (!folders.isEmpty()) {
            SpotfireFolder nextFolder = folders.poll();

            if (!isFirst) {
                webDriver.get(nextFolder.URL);
                Thread.sleep(1000);
            } else {
                isFirst = false;
            }

            List<WebElement> elementsInCurrentFolder = webDriver.findElementsByCssSelector(ELEMENTS_SELECTOR);
            for (WebElement element : elementsInCurrentFolder) {
                try {
                    // findElement throws NoSuchElementException when the dxp marker is absent,
                    // which sends the entry to the folder branch below.
                    element.findElement(By.className("list-group-item-row-dxp-true"));
                    // Folder path plus entry text, so "/Sales/" and "Q1" give "/Sales/Q1".
                    String elementPath = nextFolder.path + element.findElement(By.className("overflow-modified")).getText();
                    LOGGER.debug("Found element - {}", elementPath);
                    elementsPaths.add(elementPath);
                } catch (NoSuchElementException e) {
                    // Entries that are neither documents nor folders, such as data files, are
                    // passed over.
                    if (element.findElements(By.className("list-group-item-row-folder")).isEmpty()) {
                        continue;
                    }
                    SpotfireFolder folder = parseFolder(element, nextFolder.path);
                    LOGGER.debug("Found folder - {}", folder.path);
                    folders.add(folder);
                }
            }
        }
        return elementsPaths;
    }

    private SpotfireFolder parseFolder(WebElement element, String currFolderPath) {
        String folderName = element.findElement(By.className("overflow-modified")).getText();
        String id = element.findElement(By.className("list-group-item-row-folder")).getAttribute("id");
        // The folder id is the id attribute from index 12 onward; an id shorter than 12 characters
        // throws StringIndexOutOfBoundsException.
        String folderId = id.substring(12);
        String URL = settings.getWebPlayer() + WEB_PLAYER_START_PAGE + "#/libraryBrowser?id=" + folderId;

        // The child path appends the name and "/", so "/Sales/" with "Q1" becomes "/Sales/Q1/".
        return new ObjectsAbstractPJSRunnable.SpotfireFolder(URL, currFolderPath + folderName + "/");
    }

    /**
     * Text area is tested first, then table, and anything else is a graph. Throws
     * NoSuchElementException when the visual has no div.sf-element-visual-content child, which
     * pullData catches on multi-visual tabs.
     */
    private SpotfireObjectType getVisualElementType(WebElement element){
        WebElement visualContentElement = element.findElement(By.cssSelector("div.sf-element-visual-content"));
        SpotfireObjectType visualElementType;
        if (pjsManager.isVisualElementAsTextArea(visualContentElement)) {
            visualElementType = SpotfireObjectType.TEXT_AREA;
        } else if(pjsManager.isTable(visualContentElement)){
            visualElementType = SpotfireObjectType.TABLE;
        }else{
            visualElementType = SpotfireObjectType.GRAPH;
        }
        return visualElementType;
    }

    private List<WebElement> getAllElementVisual(){
        // Reads the visuals of whichever tab is active at the time of the call, so it has to
        // follow the tab activation wait.
        return webDriver.findElementsByCssSelector("div.sf-element-visual");
    }
    private List<WebElement> getAllTabs(){
        return webDriver.findElementsByCssSelector("div.sf-element-page-tab");
    }

    /**
     * Gets parsed objects.
     *
     * @return List of parsed objects in Spotfire
     */
    public List<ExternalReport> getParsedObjects() {
        // Empty until pullData finishes; the returned list is the field itself, not a copy.
        return visualElements;
    }
}
