package com.belsatro.sdk.service.firebase;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;
import java.util.Map;

class FirebaseUtil {

    /**
     * Get last firebase db update time.
     *
     * @param dataNode raw firebase data map
     * @return date or null
     */
    public static Date getFirebaseUpdateTimestamp(Map<String, Object> dataNode) {
        // Missing key gives null; any present value is parsed from its toString() form as server
        // time.
        Object updateNode = dataNode.get("updated_firebase");
        if (updateNode != null) {
            String value = updateNode.toString();
            return BelsatroUtil.time().parseServerTime(value);
        }
        return null;
    }
}
