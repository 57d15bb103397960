/*
 * Stand-in for the platform's PermissionServiceHelper: answers from permissions.json in the data
 * folder, a map of user id to the entity numbers that user may view. No file or no entry means
 * refused.
 */
package kd.bos.servicehelper.permission;

import java.io.File;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.servicehelper.QueryServiceHelper;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        File file = new File(QueryServiceHelper.dataDir(), "permissions.json");
        if (!file.isFile()) {
            return false;
        }
        try {
            Map<String, List<String>> grants = new ObjectMapper().readValue(file,
                    new TypeReference<Map<String, List<String>>>() { });
            List<String> entities = grants.get(String.valueOf(userId));
            return entities != null && entities.contains(entityNum);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read " + file + ": " + e.getMessage(), e);
        }
    }
}
