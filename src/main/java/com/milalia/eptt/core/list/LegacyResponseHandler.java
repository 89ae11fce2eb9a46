/*
 * Turns the text reply of a list-management transaction into callbacks on the owning
 * LegacyListManager's observer. onResponse takes a leading integer result code and maps it to an
 * observer status. For code 7 it instead parses a search reply: a count line, then
 * "name:description" entries separated by tabs, sized by the manager's page field. onError maps
 * transport error codes to statuses the same way, except error 6, which reports nothing.
 */
package com.milalia.eptt.core.list;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.transaction.TransactionProcessor;

class LegacyResponseHandler implements TransactionProcessor.TransactionListener {
    final LegacyListManager listManager;

    LegacyResponseHandler(LegacyListManager listManager) {
        this.listManager = listManager;
    }

    @Override
    public void onResponse(TransactionProcessor.Transaction transaction, byte[] response) {
        String data = Helpers.byteArrayToString(response);
        // Stays -1 when the code text is not numeric. No case matches it, so the default reports
        // status 4.
        int status = -1;
        Debug.debug1(8, "LMv1: Result len: ", String.valueOf(data.length()));
        Debug.debug1(32, "LMv1: Result data: ", data);
        // The result code ends at the first ':', ' ', '\r' or '\n'
        int index = data.indexOf(':');
        int spaceIndex = data.indexOf(' ');
        // The earliest delimiter wins, but only one at a position above 0 counts. For "7\n12\n..."
        // the code ends at index 1 and parses as 7. A reply starting with a delimiter and having
        // no later one leaves index at -1.
        if (spaceIndex > 0 && (spaceIndex < index || index < 0)) {
            index = spaceIndex;
        }
        int crIndex = data.indexOf('\r');
        if (crIndex > 0 && (crIndex < index || index < 0)) {
            index = crIndex;
        }
        int lfIndex = data.indexOf('\n');
        if (lfIndex > 0 && (lfIndex < index || index < 0)) {
            index = lfIndex;
        }
        // A reply with no delimiter at all is reported as status 14, the same status onError gives
        // for unlisted errors.
        if (index < 0) {
            Debug.debug0(2, "LMv1: Could not find result code");
            this.listManager.observer.result(14);
            return;
        }
        Debug.debug3(8, "LMv1: Index: ", Integer.toString(index), ", substring: ", data.substring(0, index));
        try {
            status = Integer.parseInt(data.substring(0, index));
        } catch (NumberFormatException nfe) {
            Debug.debug1(2, "LMv1: ", nfe.toString());
        }
        Debug.debug1(8, "LMv1: Result Code: ", Integer.toString(status));
        // Each listed server code becomes an observer status. The first group all report 0, and
        // any code not listed reports 4.
        switch (status) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 9:
            case 11:
            case 13:
            case 15:
            case 17:
            case 19:
            case 34:
            case 35:
            case 40:
                this.listManager.observer.result(0);
                return;
            case 7: {
                // From here data starts just after the code delimiter and any line feed following
                // it, and index is reused as a position in this shorter string.
                data = data.substring(index + 1);
                if (data.startsWith("\n")) {
                    data = data.substring(1);
                }
                if (data == null) {
                    this.listManager.observer.searchResults(0, 0, null);
                    return;
                }
                // The count line runs up to the first line feed. Without one, empty search results
                // are reported.
                if ((index = data.indexOf('\n')) < 0) {
                    Debug.debug0(2, "LMv1: Could not find result count delimeter");
                    this.listManager.observer.searchResults(0, 0, null);
                    return;
                }
                // This parse is not inside a try, so a non-numeric count throws
                // NumberFormatException out of onResponse.
                int count = Integer.parseInt(data.substring(0, index).trim());
                Debug.debug1(8, "LMv1: Result count: ", Integer.toString(count));
                if (count <= 0) {
                    Debug.debug1(2, "LMv1: Results size error: ", Integer.toString(count));
                    this.listManager.observer.searchResults(0, 0, null);
                    return;
                }
                // Ceiling division by the page size: count 2500 gives 2 + 1 = 3 pages, and count
                // 2000 gives exactly 2.
                int numPages = count / 1000 + (count % 1000 > 0 ? 1 : 0);
                Debug.debug5(8, "LMv1: pages: ", Integer.toString(numPages), ", results: ", Integer.toString(count), ", results/page: ", Integer.toString(1000));
                // Entries expected on the requested page, capped at 1000. Count 2500: page 1 gives
                // 1500 then 1000, page 3 gives 500. A page past the last gives an empty array.
                int maxEntries = count - (this.listManager.page - 1) * 1000;
                if (maxEntries < 0) {
                    maxEntries = 0;
                }
                if (maxEntries > 1000) {
                    Debug.debug3(8, "LMv1: Reduce max ", Integer.toString(maxEntries), " -> ", Integer.toString(1000));
                    maxEntries = 1000;
                }
                // The array keeps its full length even when fewer entries parse, so the trailing
                // slots stay null.
                ListManagementResponse.LmEntry[] entries = new ListManagementResponse.LmEntry[maxEntries];
                int found = 0;
                // Each entry is "name:description", entries separated by tabs
                while (index > 0 && index < data.length() && found < maxEntries) {
                    int nameIndex = index + 1;
                    index = data.indexOf(':', nameIndex);
                    if (index < 0) {
                        // A missing ':' before any entry has been counted aborts with empty
                        // results. Once at least one entry is counted, parsing simply stops.
                        if (found <= 0) {
                            Debug.debug0(2, "LMv1: Could not find username");
                            this.listManager.observer.searchResults(0, 0, null);
                            return;
                        }
                        break;
                    }
                    // The entry is stored before its tab is checked. A final entry with no tab
                    // therefore stays in the array but is not counted in found.
                    entries[found] = new ListManagementResponse.LmEntry();
                    entries[found].id = 0;
                    entries[found].name = data.substring(nameIndex, index);
                    Debug.debug3(32, "LMv1: Name ", Integer.toString(found), ": ", entries[found].name);
                    if ((index = data.indexOf('\t', index + 1)) < 0) {
                        if (found <= 0) {
                            Debug.debug0(2, "LMv1: Could not find description");
                            this.listManager.observer.searchResults(0, 0, null);
                            return;
                        }
                        break;
                    }
                    Debug.debug5(8, "LMv1: loc: ", Integer.toString(index), ", ", Integer.toString(found), ", ", Integer.toString(count));
                    found++;
                }
                Debug.debug7(8, "LMv1: SearchResults: Page ", Integer.toString(this.listManager.page), "/", Integer.toString(numPages), ", Count ", Integer.toString(found), "/", Integer.toString(count));
                // The server's total count and the requested page are passed on, not found. The
                // observer learns how many entries parsed only from the non-null slots.
                this.listManager.observer.searchResults(count, this.listManager.page, entries);
                return;
            }
            case 8:
                this.listManager.observer.result(13);
                return;
            case 10:
            case 12:
            case 14:
            case 16:
            case 18:
            case 20:
            case 21:
                this.listManager.observer.result(3);
                return;
            case 22:
                this.listManager.observer.result(9);
                return;
            case 23:
                this.listManager.observer.result(7);
                return;
            case 24:
                this.listManager.observer.result(11);
                return;
            case 25:
                this.listManager.observer.result(8);
                return;
            case 26:
                Debug.debug0(2, "Authentication Problem");
                this.listManager.observer.result(2);
                return;
            // Codes 26, 29, 32, 33, 38 and 47 each map to a single observer status of their own.
            case 29:
                this.listManager.observer.result(12);
                return;
            case 32:
                this.listManager.observer.result(10);
                return;
            case 33:
                this.listManager.observer.result(15);
                return;
            case 38:
                this.listManager.observer.result(16);
                return;
            case 47:
                this.listManager.observer.result(17);
                return;
            default:
                this.listManager.observer.result(4);
        }
    }

    @Override
    public void onError(TransactionProcessor.Transaction transaction, int error, String details) {
        // Error 6 returns without any callback. Errors 3, 4 and 7 report status 2, as response
        // code 26 does. Error 5 reports status 13, as response code 8 does.
        switch (error) {
            case 5:
                this.listManager.observer.result(13);
                return;
            case 6:
                return;
            case 3:
            case 4:
            case 7:
                this.listManager.observer.result(2);
                return;
            default:
                this.listManager.observer.result(14);
        }
    }
}
