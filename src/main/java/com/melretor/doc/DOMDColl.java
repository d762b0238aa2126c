package com.melretor.doc;

import java.io.Serializable;

/**
 * Describes a collection of a document class (see DOMDObj.SetColl/GetColl).
 * (package com.melretor.doc)
 */
public final class DOMDColl implements Serializable {
}
