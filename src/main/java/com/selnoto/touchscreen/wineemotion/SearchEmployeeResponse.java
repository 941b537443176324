/*
 * Holds a list of employees on top of the common response fields. read first lets the parent read
 * its fields, then builds one Employee through the factory for each map in the "employees" list.
 * write does the reverse, turning each employee back into a map under the same key.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Map;

public class SearchEmployeeResponse extends WineRestResponse {

    protected ArrayList<Employee> employees;

    public void read(MappingFactory factory, Map m) throws Exception {
        super.read(factory, m);
        // When the key is absent, the employees field keeps whatever it held before. A present
        // value must be an ArrayList of Maps, or the casts fail.
        if(m.get("employees") != null) {
            ArrayList<Employee> employees = new ArrayList<Employee>();
            for (Object o : (ArrayList) m.get("employees")) {
                Employee employee = factory.create(Employee.class, (Map)o);
                employees.add(employee);
            }
            setEmployees(employees);
        }
    }
    public Map write(MappingFactory factory, boolean initialize) {
        Map<String, Object> m = super.write(factory, initialize);
        // A null or empty list writes no "employees" key at all, so reading the result back leaves
        // the field unset rather than empty.
        if(employees != null && !employees.isEmpty()) {
            ArrayList list = new ArrayList();
            m.put("employees", list);
            for (Employee employee : employees) {
                list.add(employee.write(factory, initialize));
            }
        }
        return m;
    }

    public ArrayList<Employee> getEmployees() {
        return employees;
    }

    public void setEmployees(ArrayList<Employee> employees) {
        this.employees = employees;
    }
}
