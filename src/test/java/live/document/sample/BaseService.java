/*
 * Gives subclasses a Jdbc field and a @Doc-annotated id check: a negative id throws
 * OrderException, zero throws IllegalStateException.
 */
package live.document.sample;

import live.document.annotation.Doc;

public class BaseService {
    protected final Jdbc jdbc = new Jdbc();

    @Doc("校验订单")
    protected void check(int id) {
        if (id < 0) {
            throw new OrderException("订单号不能为负");
        }
        if (id == 0) {
            throw new IllegalStateException("zero");
        }
    }
}
