/*
 * Stand-in for the platform's PermissionService: the permission and base-data control rules of an
 * entity as query filters.
 */
package kd.bos.permission.api;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface PermissionService {

    List<QFilter> getPermAndBdCtrlFilter(String appId, String entityNum, String permItemId);
}
