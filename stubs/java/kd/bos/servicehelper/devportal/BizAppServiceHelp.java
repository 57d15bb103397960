/*
 * Stand-in for the platform's BizAppServiceHelp: the application an entity belongs to, here the
 * entity number's prefix (mds_data gives mds).
 */
package kd.bos.servicehelper.devportal;

public final class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    public static String getAppIdByFormNum(String formNum) {
        int i = formNum.indexOf('_');
        return i > 0 ? formNum.substring(0, i) : formNum;
    }
}
