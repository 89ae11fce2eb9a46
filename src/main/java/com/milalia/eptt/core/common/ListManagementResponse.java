/*
 * Holds one page of a list-management reply: a version, the total result count, the page number
 * and an array of entries, each with an id, name, customer, first and last.
 */
package com.milalia.eptt.core.common;

import java.io.Serializable;

public class ListManagementResponse {

    public static class LmEntry implements Serializable {
        private static final long serialVersionUID = 1405028501859817525L;
        public int id;
        public String name;
        public String customer;
        public String first;
        public String last;
        
        public LmEntry() {
            
        }
        
        public LmEntry(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
    
    public int version;
    public int totalResults;
    public int pageNumber;
    public LmEntry[] results;
}
