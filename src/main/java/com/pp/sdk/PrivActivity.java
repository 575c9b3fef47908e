/*
 * Holds a public mutable SDK type string, empty until a caller assigns it.
 */
package com.pp.sdk;

public class PrivActivity {
    public static String PRIV_SDK_TYPE = "";
}
