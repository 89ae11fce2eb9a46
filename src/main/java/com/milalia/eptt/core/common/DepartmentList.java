/*
 * Fixed-size table of departments that form a tree through parentId, with linear-scan queries by
 * id, by parent and by channel count, and a separate id-to-name map. The map is filled only by
 * buildDepartmentNames, so getDepartmentName returns null until that runs; clone runs it for the
 * copy.
 */
package com.milalia.eptt.core.common;

import com.milalia.eptt.core.platform.Debug;

import java.util.ArrayList;
import java.util.HashMap;

public class DepartmentList {
	public static class Department {
		public int dId = 0;
		public String name = null;
		public int parentId = 0;
		public int customerId = 0;
		public String customerName = null;
		public transient int channelCount = -1;
		public transient int maxChannelNumber = -1;
		public transient int minChannelNumber = -1;
		public transient boolean isHome = false;
	}
	
	private final HashMap departmentNames;
	public final Department[] departments;
	
	private DepartmentList() {
		departments = new Department[1];
		departmentNames = new HashMap(Math.min(1, 256), 1f);
		
	}

	public DepartmentList(int size) {
		departments = new Department[size];
    	// The map's initial capacity is capped at 256, and its load factor is 1.
    	departmentNames = new HashMap(Math.min(size, 256), 1f);
	}


	/**
	 * Returns a department matching a department id.
	 * @param dId the department id
	 * @return the department or null pointer if there isn't one with the given ID
	 */
	public Department getDepartment(int dId) {
		for (Department dept : departments) {
			if (dept != null && dept.dId == dId) {
				return dept;
			}
		}
		return null;
	}
	
	public String getDepartmentName(int dId) {
		return (String)departmentNames.get(dId);
	}

	/**
	 * Departments whose parentId is 0 count as roots.
	 */
	public Department[] getRootDepartments() {
		return getDepartmentsOf(0);
	}	

	/**
	 * Returns all departments holding channels.
	 */
	public Department[] getPopulatedDepartments() {
		ArrayList list = new ArrayList();
		for (Department dept : departments) {
			// channelCount starts at -1, so departments whose count was never set are left out
			// along with those at 0.
			if (dept != null && dept.channelCount > 0) {
				list.add(dept);
			}
		}
		return (Department[])list.toArray(new Department[0]);
	}
	/**
	 * Returns an empty array, never null, when no department has parent pId.
	 */
	public Department[] getDepartmentsOf(int pId) {
		ArrayList list = new ArrayList();
		for (Department dept : departments) {
			if (dept != null && dept.parentId == pId) {
				// we found a subdepartment of the parent id
				list.add(dept);
			}
		}
		return (Department[])list.toArray(new Department[0]);
	}
	
	@Override
	public DepartmentList clone() {
		DepartmentList list = new DepartmentList(departments.length);
		// Copies references, so both lists share the same Department objects and a change through
		// one shows in the other.
		System.arraycopy(departments, 0, list.departments, 0, departments.length);
		list.buildDepartmentNames();
		return list;
	}
	
	public void dump() {
		for (Department dept : departments) {
			if (dept != null) {
				Debug.debug5(32, "DL: ", dept.name, "(", dept.dId, "), parent=", dept.parentId);
			}
		}
	}
	
	// fills the id-to-name lookup from the departments array
    void buildDepartmentNames() {
	  	for (Department dept : departments) {
	  		if (dept != null) {
				// A later department with the same dId replaces the earlier name.
				departmentNames.put(dept.dId, dept.name);
	  		}
	  	}
    }
}
