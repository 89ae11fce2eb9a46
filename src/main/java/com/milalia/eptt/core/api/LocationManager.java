package com.milalia.eptt.core.api;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.NamedLocationInfo;

/**
 * Each query comes in an entry form and a raw-id form. All answers arrive through Observer.results
 * or Observer.error.
 */
public interface LocationManager {

    /** Location observer interface */
    interface Observer {

        /** Error result */
        void error(int errno, String emsg);

        /** Location results */
        void results(NamedLocationInfo[] info);
    }

    /** Add a location information observer */
    void registerObserver(Observer o);

    /** Request location information for contacts */
    void getLocationInformation(ContactList.Entry[] contacts);

    /** Request location information for contacts using user ID */
    void getLocationInformationByUserId(int[] ids);

    /** Request location information for a group */
    void getLocationInformation(GroupList.Entry group);

    /** Request location information for a group using group ID */
    void getLocationInformationByGroupId(int groupId);

    /** Request location information for groups */
    void getLocationInformation(GroupList.Entry[] group);

    /** Request location information for groups using group IDs */
    void getLocationInformationByGroupId(int[] ids);

    int getVersion();
}
