/*
 * Sample service whose @Doc methods form a call tree. place runs check, validate, save and,
 * through a lambda, audit, then calls the order_pkg procedure. save inserts and calls the same
 * procedure. query runs a join. Each documented method checks the id first, and audit, whose
 * children are hidden, executes a string that is not SQL.
 */
package live.document.sample;

import live.document.annotation.Doc;

public class OrderService extends BaseService {
    @Doc(value = "下单", root = true, chapters = {"shop/order/place", "shop/bill"})
    public void place(int id) {
        check(id);
        validate(id);
        save(id);
        Runnable audit = () -> audit(id);
        audit.run();
        jdbc.execute("{call order_pkg.place(?)}");
    }

    @Doc(value = "查询订单", root = true)
    public void query(int id) {
        check(id);
        jdbc.execute("select * from orders o join customers c on o.cid = c.id");
    }

    @Doc("保存订单")
    void save(int id) {
        check(id);
        jdbc.execute("insert into orders (id) values (?)");
        jdbc.execute("{call order_pkg.place(?)}");
    }

    private void validate(int id) {
        if (id > 1000) {
            throw new OrderException("金额无效");
        }
    }

    @Doc(value = "审计", childrenVisible = false)
    void audit(int id) {
        check(id);
        jdbc.execute("not sql at all");
    }
}
