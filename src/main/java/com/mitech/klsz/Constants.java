/*
 * Holds the payment key and company name as shared string constants.
 */
package com.mitech.klsz;

public class Constants {
    public static final String pay_key = "YOUR_PAY_KEY";
    public static final String comp_name = "YOUR_COMP_NAME";
}
