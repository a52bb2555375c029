/*
 * Business entry identified by a slash-separated path code, with an order and a managed flag.
 * Static helpers read that path: the top segment, the parent path ("root" for top-level codes) and
 * the last segment as a short name. The shared UNKNOWN_BUSINESS and ROOT instances are unmanaged
 * with order 0. The two-argument constructor marks entries as managed.
 */
package live.document.generator.launcher.model;

public class BusinessModel {
    public static final BusinessModel UNKNOWN_BUSINESS = new BusinessModel("-", 0, false);
    public static final String ROOT_CODE = "root";
    public static final BusinessModel ROOT = new BusinessModel(ROOT_CODE, 0, false);
    public static final String LABEL = "BUSINESS";

    private String code;
    private int order;
    private boolean managed;

    public BusinessModel(String code, int order) {
        this(code, order, true);
    }

    public BusinessModel(String code, int order, boolean managed) {
        this.code = code;
        this.order = order;
        this.managed = managed;
    }

    public static String getTopCode(String code) {
        // Example: "sales/order/refund" gives "sales"; a code with no slash, or whose first slash
        // is at index 0, is returned whole.
        int index = code.indexOf('/');
        return index > 0 ? code.substring(0, index) : code;
    }

    public String getParentCode() {
        return getParentCode(this.code);
    }

    public static String getParentCode(String code) {
        // Example: "sales/order/refund" gives "sales/order", while "sales" has no slash and so
        // gives "root", as does a code whose last slash is its first character.
        int index = code.lastIndexOf('/');
        return index > 0 ? code.substring(0, index) : ROOT_CODE;
    }

    public String calcShortName() {
        // Example: "sales/order" gives "order"; a code ending in a slash gives an empty short
        // name.
        int index = code.lastIndexOf('/');
        return index < 0 ? code : code.substring(index + 1);
    }

    public String getCode() {
        return code;
    }

    public int getOrder() {
        return order;
    }

    public boolean isManaged() {
        return managed;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setManaged(final boolean managed) {
        this.managed = managed;
    }

    /**
     * Leaves code null until setCode runs; the path helpers call methods on the code and need it
     * set first.
     */
    public BusinessModel() {
    }
}
