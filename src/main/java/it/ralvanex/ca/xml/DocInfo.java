/*
 * Holds per-document stylesheet information: the stylesheet processing-instruction node and a
 * separate string reference to a stylesheet, each set and read on its own.
 */
package it.ralvanex.ca.xml;

import org.w3c.dom.ProcessingInstruction;

/**
 * Informazioni relative al documento
 */
public class DocInfo {
    
    /**
     * Null until set. Nothing here keeps it in step with referredStylesheet.
     */
    private ProcessingInstruction nodeStylesheet;
    private String referredStylesheet;

    public ProcessingInstruction getNodeStylesheet() {
        return nodeStylesheet;
    }

    public void setNodeStylesheet(ProcessingInstruction nodeStylesheet) {
        this.nodeStylesheet = nodeStylesheet;
    }

    public String getReferredStylesheet() {
        return referredStylesheet;
    }

    public void setReferredStylesheet(String referredStylesheet) {
        this.referredStylesheet = referredStylesheet;
    }
}
