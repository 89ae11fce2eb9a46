package com.milalia.eptt.core.common;

import com.milalia.eptt.core.platform.Debug;

/**
 * The list of departments in the current company.
 */
public class DepartmentList {
    /**
     * A department.
     */
    public static class Department {
        /**
         * Department id
         */
        public int dId = 0;
        /**
         * Department name.
         */
        public String name = null;
        /**
         * Any parent department or 0 if this is already a top level.
         */

        public int parentId = 0;
    }

    /**
     * The collection of departments.
     */
    public Department[] departments = null;

    /**
     * Creates a department collection array of parameter size count
     * 
     * @param size the total number of departments available
     */
    public DepartmentList(int size) {
        // Slots start null and are filled by callers. Every method here skips null slots.
        departments = new Department[size];
    }

    /**
     * Returns the department from our master list of departments
     * 
     * @param departmentId the department id
     * @return the department, or null if it is not found
     */
    public Department getDepartment(int departmentId) {
        Debug.debug1(8, "DL: getDepartment=", departmentId);
        // Returns the first match when ids repeat.
        for (int i = 0; (i < departments.length); ++i) {
            if (departments[i] != null) {
                if (departments[i].dId == departmentId) {
                    return departments[i];
                }
            }
        }
        return null;
    }

    /**
     * Gets any top level departments
     * 
     * @return an array of departments
     */
    public Department[] getRootDepartments() {
        // Relies on parentId 0 marking a top-level department.
        return getDepartmentsOf(0);
    }

    /**
     * Gets the children departments of the parent
     * 
     * @param parentId the id of the parent department
     * @return the array of children departments
     */
    public Department[] getDepartmentsOf(int parentId) {
        // Counts first, then fills an exactly sized array. Returns null, not an empty array, when
        // there are no children.
        int count = 0;
        for (int i = 0; i < departments.length; ++i) {
            if (departments[i] != null) {
                if (departments[i].parentId == parentId) {
                    count++;
                }
            }
        }
        if (count == 0) {
            return null;
        } else {
            Department[] departmentKids = new Department[count];
            for (int i = 0, j = 0; j < departments.length; ++j) {
                if (this.departments[j] != null) {
                    if (this.departments[j].parentId == parentId) {
                        departmentKids[i++] = this.departments[j];
                    }
                }
            }
            return departmentKids;
        }
    }

    @Override
    public DepartmentList clone() {
        // Returns null only if departments was reassigned to null, since the constructor always
        // allocates it. Department objects are shared, so changes to one through the copy show in
        // the original.
        DepartmentList copy = null;
        if (departments != null) {
            copy = new DepartmentList(departments.length);
            System.arraycopy(departments, 0, copy.departments, 0, departments.length);
        }
        return copy;
    }

    /**
     * Dumps all the departments
     */
    public void dump() {
        if (departments != null) {
            for (int i = 0; i < departments.length; ++i) {
                if (departments[i] != null) {
                    Debug.debug5(32, "DL: ", departments[i].name,
                        "(", departments[i].dId, "), parent=", departments[i].parentId);
                }
            }
        }
    }

}
