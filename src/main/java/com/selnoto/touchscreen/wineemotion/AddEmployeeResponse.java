/*
 * Response that may carry one employee on top of the base response fields. Read builds the
 * employee from a nested map, and write nests the employee's own map.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class AddEmployeeResponse extends WineRestResponse {
    protected Employee employee;

    @Override
    public void read(MappingFactory f, Map m) throws Exception {
        super.read(f, m);
        // A missing or null employee key leaves the field untouched, so on a fresh object it stays
        // null.
        if(m.get("employee") != null) {
            employee = f.create(Employee.class, (Map)m.get("employee"));
        }
    }

    @Override
    public Map write(MappingFactory f, boolean r) {
        Map m = super.write(f, r);
        // A null employee omits the key rather than writing a null entry.
        if(employee != null){
            m.put("employee", employee.write(f, r));
        }
        return m;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }
}
