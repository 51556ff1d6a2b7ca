package vng.zingme.payment.common;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

import vng.wte.common.Config;
import vng.zingme.payment.bo.thrift.AppServiceHandler;
import vng.zingme.payment.thrift.T_AppInfo;

/**
 * Stand-in for the outside payment common library: asks the app service of config.ini's
 * [appservice] for an app and keeps what it answers; null for an unknown app.
 */
public class AppInfoCache {

    private static final Logger logger_ = Logger.getLogger(AppInfoCache.class);
    private static final AppInfoCache instance = new AppInfoCache();
    private final ConcurrentHashMap<String, T_AppInfo> apps = new ConcurrentHashMap<String, T_AppInfo>();

    public static AppInfoCache getInstance() {
        return instance;
    }

    public T_AppInfo get(String appID) {
        T_AppInfo appInfo = apps.get(appID);
        if (appInfo == null) {
            try {
                appInfo = AppServiceHandler.getMainInstance(Config.getParam("appservice", "host"),
                        Integer.parseInt(Config.getParam("appservice", "port"))).getAppInfo(appID);
            } catch (TException ex) {
                logger_.warn(ex);
                return null;
            }
            if (!appInfo.isSetAppID()) {
                return null;
            }
            apps.put(appID, appInfo);
        }
        return appInfo;
    }
}
