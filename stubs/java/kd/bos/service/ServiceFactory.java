/*
 * Stand-in for the platform's ServiceFactory. Its PermissionService has no data rules here, so it
 * adds no filter (an empty list).
 */
package kd.bos.service;

import java.util.Collections;

import kd.bos.permission.api.PermissionService;

public final class ServiceFactory {

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == PermissionService.class) {
            PermissionService service = (appId, entityNum, permItemId) -> Collections.emptyList();
            return (T) service;
        }
        throw new IllegalArgumentException("no service: " + type.getName());
    }
}
