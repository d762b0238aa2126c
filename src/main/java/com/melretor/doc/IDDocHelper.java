package com.melretor.doc;

import java.io.Serializable;

/**
 * Document helper of an entry point (WebEntryPoint.DocHelper).
 * (package com.melretor.doc)
 */
public class IDDocHelper implements Serializable {
}
