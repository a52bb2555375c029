/*
 * A @BusinessDefinition of order 2 based on "shop", with two final string constants and one
 * non-final static field.
 */
package live.document.sample;

import live.document.annotation.BusinessDefinition;

@BusinessDefinition(order = 2, baseBusiness = "shop")
public class Businesses {
    public static final String ORDER = "order/place";
    public static final String BILL = "bill";
    public static String notConstant = "x";
}
