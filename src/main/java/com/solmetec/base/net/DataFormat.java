/*
 * Request body encodings; HttpHelper uses FORM when none is set.
 */
package com.solmetec.base.net;

public enum DataFormat {
    FORM,
    JSON,
    XML
}
