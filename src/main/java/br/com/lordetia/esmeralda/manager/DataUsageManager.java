package br.com.lordetia.esmeralda.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.ComponentActivity;

import br.com.lordetia.esmeralda.data.TMBlockedAppList;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.throwable.ErrorException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base for per-app data usage tracking. The process shares one instance, created the first time it
 * is requested (ConnectivityDataUsageManager on every API level, see getInstance).
 */
public abstract class DataUsageManager
{
    //================================================================================
    // Properties
    //================================================================================

    private static DataUsageManager mInstance;

    protected Context mContext;

    //================================================================================
    // Constructors
    //================================================================================

    protected DataUsageManager(Context context)
    {
        // The context is stored exactly as given. getInstance passes the caller's context straight
        // through, so the first caller's context stays alive as long as the singleton does.
        mContext = context;
    }

    //================================================================================
    // Getters
    //================================================================================

    /**
     * Gets a singleton instance of the DataUsageManager.
     * @param context
     * @return DataUsageManager instance.
     */
    public synchronized static DataUsageManager getInstance(Context context)
    {
        if (mInstance == null)
        {
            // API 23 (M) and later had a manager of their own (NetworkStatsDataUsageManager), which
            // this tree lacks; ConnectivityDataUsageManager (TrafficStats per uid) plays its role
            // there too, so every level gets it. The choice is made once, and later calls return
            // the same instance whatever context they pass.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                mInstance = new ConnectivityDataUsageManager(context);
            }
            else
            {
                mInstance = new ConnectivityDataUsageManager(context);
            }
        }

        return mInstance;
    }

    /**
     * Gets a list with all installed applications that have the INTERNET permission.
     * @return List of ApplicationInfo.
     */
    protected List<ApplicationInfo> getInstalledDataApps()
    {
        PackageManager manager = mContext.getPackageManager();
        // GET_PERMISSIONS fills in each package's requested permissions, which the INTERNET check
        // below relies on.
        List<PackageInfo> packageList = manager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        List<ApplicationInfo> dataList = new ArrayList<>();

        for (PackageInfo info : packageList)
        {
            if (Device.hasInternetPermission(info))
            {
                ApplicationInfo appInfo = info.applicationInfo;
                // Entries are keyed by UID. Packages that share a UID merge into one entry whose
                // name joins their labels, e.g. "A / B".
                int index = indexOf(dataList, appInfo.uid);

                if (index == -1)
                {
                    // The name field of the package's ApplicationInfo is overwritten with its
                    // display label.
                    appInfo.name = appInfo.loadLabel(manager).toString();
                    dataList.add(appInfo);
                }
                else
                {
                    // Another application is using the same UID.
                    ApplicationInfo depApp = dataList.get(index);

                    depApp.name += " / " + appInfo.loadLabel(manager);
                }
            }
        }

        // Add hidden applications.
        if (ManagerUtils.arePackagesHidden(mContext))
        {
            List<ApplicationInfo> blockedPackageList =
                    TMBlockedAppList.getInternetBlockedPackages(mContext);

            for (ApplicationInfo info : blockedPackageList)
            {
                // Hidden blocked packages merge by UID the same way, but their existing name is
                // appended as is rather than a loaded label.
                int index = indexOf(dataList, info.uid);

                if (index == -1)
                {
                    dataList.add(info);
                }
                else
                {
                    ApplicationInfo depApp = dataList.get(index);

                    depApp.name += " / " + info.name;
                }
            }
        }


        return dataList;
    }

    /**
     * Finds the index of a known application within a List with the same UID.
     * @param list
     * @param uid
     * @return The index of the application with the same UID or -1.
     */
    protected int indexOf(List<ApplicationInfo> list, int uid)
    {
        return indexOf(list, uid, 0);
    }

    /**
     * Finds the index of a known application within a List with the same UID.
     * @param list
     * @param uid
     * @param startIndex
     * @return The index of the application with the same UID or -1.
     */
    protected int indexOf(List<ApplicationInfo> list, int uid, int startIndex)
    {
        int size = list.size();
        int index = -1;

        // Linear scan that returns the first match at or after startIndex. A startIndex at or past
        // the end gives -1.
        for (int i = startIndex; i < size; i++)
        {
            ApplicationInfo appInfo = list.get(i);

            if (appInfo.uid == uid)
            {
                index = i;
                break;
            }
        }

        return index;
    }

    //================================================================================
    // Abstract methods
    //================================================================================

    public abstract boolean requestPermissions(ComponentActivity activity);

    public abstract JSONArray getDataUsage(long startTime, long endTime)
            throws ErrorException, JSONException;

    public abstract void monitor();

    public abstract void update(long limit);

    public abstract void stop();

}
