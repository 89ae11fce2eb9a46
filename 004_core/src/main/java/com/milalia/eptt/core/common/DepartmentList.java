/*
 * Holds departments in a fixed-size array whose null slots are skipped. The tree is expressed
 * through parentId links, and a parent id of 0 marks a root.
 */
package com.milalia.eptt.core.common;

import com.milalia.eptt.core.platform.Debug;

/**
 * Represents the department information from the database.
 */
public class DepartmentList {

	public static class Department {
		public int dId = 0;
		public String name = null;
		public int parentId = 0;
	}

	public Department[] departments = null;

	public DepartmentList(int maxEntries) {
		this.departments = new Department[maxEntries];
	}

	/**
	 * Returns the first department with a matching id, or null.
	 */
	public Department getDepartment(int did) {
                Debug.debug1(8, "DL: getDepartment=", did);
		for(int i = 0; i < this.departments.length; i++) {
			if(this.departments[i] != null && this.departments[i].dId == did) {
				return this.departments[i];
			}
		}
		return null;
	}

	public Department[] getRootDepartments() {
		return getDepartmentsOf(0);
	}

	/**
	 * Counts the children of did, then fills an exactly sized array. It returns null when there
	 * are none.
	 */
	public Department[] getDepartmentsOf(int did) {
		Department e[];
		int count = 0;
		for(int i = 0; i < this.departments.length; i++) {
			if(this.departments[i] != null && this.departments[i].parentId == did) {
				count++;
			}
		}
		if(count == 0) {
			return null;
		}
		e = new Department[count];
		count = 0;
		for(int i = 0; i < this.departments.length; i++) {
			if(this.departments[i] != null && this.departments[i].parentId == did) {
				e[count] = this.departments[i];
				count++;
			}
		}
		return e;
	}

	@Override
	public DepartmentList clone() {
		if(this.departments != null) {
			DepartmentList dl = new DepartmentList(this.departments.length);
			System.arraycopy(this.departments, 0, dl.departments, 0, this.departments.length);
			return dl;
		}
		return null;
	}

	public void dump() {
		if(this.departments != null) {
			for(int i = 0; i < this.departments.length; i++) {
				if(this.departments[i] != null) {
                                    Debug.debug5(32, "DL: ",
					this.departments[i].name, "(", this.departments[i].dId, "), parent=",
					this.departments[i].parentId);
				}
			}
		}
	}
}
