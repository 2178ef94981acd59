/*
 * Holds one workflow's client state: the current page state, a stack of earlier page states, the
 * location provider, the NFC flags, optional media-player attributes and the server. toXml writes
 * it as a Root element with the children TopPageState, PageStateStack, ClientLocation, NFC and,
 * when attributes exist, MediaPlayer. loadXml reads that layout back, and the constructor calls it
 * for non-empty workflow data.
 */
package com.jalnolix.mobiletogether.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.jalnolix.mobiletogether.common.MobileTogetherWorkingActivity.PageState;

public class WorkflowState {

    /**
     * Stays -1 until setProvider runs or a ClientLocation element is loaded.
     */
    private long provider = -1;
    private boolean nfcStart = false;
    private boolean nfcReceive = false;
    /**
     * Null means toXml writes no MediaPlayer element.
     */
    private HashMap<String, String> mediaPlayerAttributes = null;

    private Stack<PageState> getPageStack()  {
        return this.pageStack;
    }

    private final Stack<PageState> pageStack = new Stack<PageState>();

    HashMap<String, String> getMediaPlayerAttributes() { return mediaPlayerAttributes; }

    /**
     * Logs an error but still returns null when there is no server.
     */
    String getServer()  {
        if (server == null) {
            MobileTogetherActivityBase.LogE("MobileTogetherWorkflow", "This WorkFlow object was not instantiated with a server");
        }
        return this.server;
    }

    private final String server;

    PageState getTopPageState() {
        return this.topPageState;
    }

    boolean isNfcReceive() {
        return nfcReceive;
    }

    boolean isNfcStart() {
        return nfcStart;
    }

    /**
     * Returns null on an empty stack instead of throwing EmptyStackException.
     */
    PageState popPageState() {
        return getPageStack().isEmpty() ? null : getPageStack().pop();
    }

    void setTopPageState(PageState topPageState) {
        this.topPageState = topPageState;
    }

    /**
     * Given loadXml's argument order, the default is scroll -1, tab 0, empty selection text and
     * selection 0 to 0.
     */
    private PageState topPageState = new PageState(-1, 0, "", 0, 0);

    /**
     * The top page stores only ActiveTab, ScrollY and an optional SelText. Stack entries also
     * store SelStart and SelEnd, and are written from index 0 upward, so loadXml pushing them in
     * document order rebuilds the same stack. A null SelText is omitted, and loadXml then gets
     * null back through hasAttribute. A minimal result is Root containing TopPageState
     * ActiveTab="1" ScrollY="40", an empty PageStateStack, ClientLocation Provider="-1", and NFC
     * Start="false" Receive="false". On a parser or transformer error, the method logs it and
     * returns an empty string.
     */
    String toXml() {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory
                .newInstance();
        DocumentBuilder dBuilder;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();

            Element rootElement = doc.createElement("Root");
            doc.appendChild(rootElement);
            {
                Element currentPageState = doc.createElement("TopPageState");
                rootElement.appendChild(currentPageState);
                currentPageState.setAttribute("ActiveTab", String.valueOf(topPageState.getActiveTab()));
                currentPageState.setAttribute("ScrollY", String.valueOf(topPageState.getScrollY()));
                if (topPageState.getSelText() != null)
                    currentPageState.setAttribute("SelText", topPageState.getSelText());
            }

            Element pageStack = doc.createElement("PageStateStack");
            rootElement.appendChild(pageStack);
            {
                for (PageState pageState: getPageStack()) {
                    Element pageStateItem = doc.createElement("PageState");
                    pageStack.appendChild(pageStateItem);
                    pageStateItem.setAttribute("ActiveTab", String.valueOf(pageState.getActiveTab()));
                    pageStateItem.setAttribute("ScrollY", String.valueOf(pageState.getScrollY()));
                    pageStateItem.setAttribute("SelStart", String.valueOf(pageState.getSelStart()));
                    pageStateItem.setAttribute("SelEnd", String.valueOf(pageState.getSelEnd()));
                    if (pageState.getSelText() != null)
                        pageStateItem.setAttribute("SelText", pageState.getSelText());
                }
            }
            {
                Element clientLocation = doc.createElement("ClientLocation");
                rootElement.appendChild(clientLocation);
                clientLocation.setAttribute("Provider", String.valueOf(provider));
            }
            {
                Element nfc = doc.createElement("NFC");
                rootElement.appendChild(nfc);
                nfc.setAttribute("Start", String.valueOf(nfcStart));
                nfc.setAttribute("Receive", String.valueOf(nfcReceive));
            }
            if (this.mediaPlayerAttributes != null) {
                Element mediaPlayer = doc.createElement("MediaPlayer");
                rootElement.appendChild(mediaPlayer);
                for (String key : this.mediaPlayerAttributes.keySet()) {
                    mediaPlayer.setAttribute(key, this.mediaPlayerAttributes.get(key));
                }
            }
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.transform(source, result);
            return sw.toString();
        } catch (ParserConfigurationException|TransformerException e) {
            MobileTogetherActivityBase.LogE("MobileTogetherWorkflow.ToString", "Error creating XML");
        }
        return "";
    }

    /**
     * Checks only direct element children and returns the first whose name matches. Null arguments
     * or no match give null.
     */
    private Element findChildElement(Element parent, String name){
        if ((parent == null) || (name == null))
            return null;

        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = node.getNodeName();
                if (name.equals(nodeName)) {
                    return (Element) node;
                }
            }
        }
        return null;
    }

    /**
     * The top page is read from the root's first child, where toXml always writes TopPageState.
     * The page stack is cleared and refilled in document order. ClientLocation, NFC and
     * MediaPlayer are optional; when one is missing, its fields keep their current values. SAX and
     * IO errors come from parse, before any field is set, and are only printed.
     */
    void loadXml(String xmlString) {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            InputStream inStream = new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8));
            try {
                Document doc = dBuilder.parse(inStream);
                Element root = doc.getDocumentElement();

                {
                    Element currentPageState = (Element) root.getFirstChild();
                    String strActiveTab = currentPageState.getAttribute("ActiveTab");
                    String strScrollY = currentPageState.getAttribute("ScrollY");
                    String strSelText = null;
                    if (currentPageState.hasAttribute("SelText"))
                        strSelText = currentPageState.getAttribute("SelText");
                    // The constructor takes scroll position first and tab second. Selection start
                    // and end are reset to 0, because the top page does not store them.
                    topPageState = new PageState(Integer.parseInt(strScrollY), Integer.parseInt(strActiveTab), strSelText, 0, 0);
                }

                Element pageStateStack = findChildElement(root, "PageStateStack");
                NodeList pageStates = pageStateStack.getChildNodes();
                int count = pageStates.getLength();
                getPageStack().clear();
                for (int i = 0; i < count; i ++) {
                    // Each child of PageStateStack is cast to Element, matching the PageState
                    // children that toXml writes.
                    Element pageState = (Element) pageStates.item(i);
                    String strActiveTab = pageState.getAttribute("ActiveTab");
                    String strScrollY = pageState.getAttribute("ScrollY");
                    String strSelStart = pageState.getAttribute("SelStart");
                    String strSelEnd = pageState.getAttribute("SelEnd");
                    String strSelText = null;
                    if (pageState.hasAttribute("SelText"))
                        strSelText = pageState.getAttribute("SelText");
                    PageState newState = new PageState(Integer.parseInt(strScrollY), Integer.parseInt(strActiveTab), strSelText, Integer.parseInt(strSelStart), Integer.parseInt(strSelEnd));
                    getPageStack().push(newState);
                }

                Element clientLocation = findChildElement(root, "ClientLocation");
                if (clientLocation != null) {
                    provider = Long.parseLong(clientLocation.getAttribute("Provider"));
                }

                Element nfc = findChildElement(root, "NFC");
                if (nfc != null) {
                    nfcStart = Boolean.parseBoolean(nfc.getAttribute("Start"));
                    nfcReceive = Boolean.parseBoolean(nfc.getAttribute("Receive"));
                }

                Node mediaPlayer = findChildElement(root, "MediaPlayer");
                if (mediaPlayer != null) {
                    // A fresh map replaces any earlier one, and every attribute name and value of
                    // the element is copied into it.
                    mediaPlayerAttributes = new HashMap<>();
                    NamedNodeMap attributes = mediaPlayer.getAttributes();
                    for (int i = 0; i < attributes.getLength(); i++) {
                        Attr attribute = (Attr) attributes.item(i);
                        this.mediaPlayerAttributes.put(attribute.getName(), attribute.getValue());
                    }
                }
            } catch (SAXException | IOException e) {
                e.printStackTrace();
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Index 0 is the bottom of the stack, the oldest push. Out-of-range indexes return null.
     */
    PageState getPageState(int index) {
        if (index < 0 || index >= getPageStack().size())
            return null;
        return getPageStack().elementAt(index);
    }

    void pushPageState(PageState pageState) {
        getPageStack().push(pageState);
    }

    /**
     * Empty workflow data leaves every default in place. Anything else is parsed by loadXml.
     */
    public WorkflowState(String server, String workflowData) {
        this.server = server;
        if (!workflowData.isEmpty())
            loadXml(workflowData);
    }

    void setProvider(long nProvider) {
        provider = nProvider;
    }

    long getProvider() {
        return provider;
    }

    void setNfcFlags(boolean fStart, boolean fReceive) {
        nfcStart = fStart;
        nfcReceive = fReceive;
    }

    /**
     * The map is stored as passed, and toXml writes whatever it holds at the time of the call.
     */
    void setMediaPlayerAttributes(HashMap<String, String> attributes) { mediaPlayerAttributes = attributes; }

}
