package com.melretor.doc;

import java.io.Serializable;

/**
 * A collection of documents, filled by IWebEntryPoint.CreateDocument(IDCollection, String).
 * (package com.melretor.doc)
 */
public class IDCollection implements Serializable {
}
