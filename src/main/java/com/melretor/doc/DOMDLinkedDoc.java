package com.melretor.doc;

import java.io.Serializable;

/**
 * Describes the document linked to a property, a foreign key or a chained document (see DOMDProp.LinkedDoc).
 * (package com.melretor.doc)
 */
public final class DOMDLinkedDoc implements Serializable {
}
