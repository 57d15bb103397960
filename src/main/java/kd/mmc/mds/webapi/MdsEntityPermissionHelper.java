/*
 * Supplies two static permission checks for Web API query endpoints. One turns the platform's
 * permission and base-data control rules for an entity into QFilter conditions to add to a query.
 * The other checks the current request user against a fixed permission item on an entity and
 * builds a localized failure result when it is missing. Both treat any exception from the
 * permission services as a denial.
 */
package kd.mmc.mds.webapi;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 实体列表查询权限校验助手
 *
 */
public final class MdsEntityPermissionHelper {

    private static final Log logger = LogFactory.getLog(MdsEntityPermissionHelper.class);
    private static final String PERM_RES_KEY = "MdsEntityPermissionHelper_perm";

    private MdsEntityPermissionHelper() {
    }

    /**
     * 获取当前用户对指定实体的权限 + 基础资料控制策略过滤条件
     *
     * @param entityName 实体标识（如 sch_splanning）
     * @return QFilter 数组，无限制时返回空数组
     */
    public static QFilter[] getPermAndBdCtrlQFilters(String entityName) {
        try {
            PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
            // 用公开 API 获取权限 + 基础资料控制策略 过滤条件
            List<QFilter> permFilter = permissionService.getPermAndBdCtrlFilter(
                    null,
                    entityName,
                    null
            );
            // No rules means no restriction, and an empty array lets callers append the result
            // without a null check.
            if (permFilter == null || permFilter.isEmpty()) {
                return new QFilter[0];
            }
            return permFilter.toArray(new QFilter[0]);
        } catch (Exception e) {
            // 权限服务异常时返回不匹配任何数据的过滤条件
            logger.warn("getPermAndBdCtrlFilter error, entity=" + entityName + ": " + e.getMessage(), e);
            // One id = 0 condition replaces the real rules, so a query ANDed with it returns only
            // rows whose id is 0 instead of unfiltered data.
            return new QFilter[]{new QFilter("id", QCP.equals, 0L)};
        }
    }

    /**
     * 校验当前用户是否有实体的查询权限
     *
     * @param entityName 实体标识
     * @param code       失败时返回的错误码
     * @return null 表示可通行，非 null 表示需要返回该错误结果
     */
    public static CustomApiResult<String> checkViewPermission(String entityName, String code) {
        // Declared outside the try so the catch can still put it in the message; it stays 0 if
        // reading the request context throws.
        long userId = 0L;
        try {
            userId = RequestContext.get().getCurrUserId();
            String appId = BizAppServiceHelp.getAppIdByFormNum(entityName);
            boolean hasPerm = PermissionServiceHelper.checkPermission(
                    userId, appId, entityName, "47150e89000000ac");
            if (!hasPerm) {
                return denied(entityName, userId, code);
            }
            // null means allowed, so callers must test for null before returning the result.
            return null;
        } catch (Exception e) {
            logger.warn("checkViewPermission error, entity=" + entityName + ": " + e.getMessage(), e);
            // 校验异常时按无权限处理
            return denied(entityName, userId, code);
        }
    }

    /**
     * The message names the entity and user id and is loaded from the mmc-mds-webapi resources
     * under PERM_RES_KEY.
     */
    private static CustomApiResult<String> denied(String entityName, long userId, String code) {
        String msg = String.format(ResManager.loadKDString(
                        "当前用户无实体 %1$s 的查询权限，用户id：%2$s",
                        PERM_RES_KEY, "mmc-mds-webapi"),
                entityName, userId);
        return CustomApiResult.fail(code, msg);
    }
}
