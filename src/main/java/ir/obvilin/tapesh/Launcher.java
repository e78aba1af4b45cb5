/*
 * Checks whether a package is installed and builds, from a JSON options object, an Intent that
 * opens content or an app. Both methods go through the PackageManager of the Context given at
 * construction, and nothing is started here.
 */
package ir.obvilin.tapesh;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.json.JSONObject;

public class Launcher {

    private final Context context;

    public Launcher(Context context) {
        this.context = context;
    }

    /**
     * A NameNotFoundException from the lookup means the package is absent; flags 0 requests no
     * extra package details.
     */
    public boolean IsPackageInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Intent to open from the options "uri", "dataType", "action" and "packageName";
     * a package alone opens its launcher activity where it has one. Never null.
     */
    public Intent GetLaunchIntent(JSONObject options) {
        String uri = options.optString("uri", null);
        String dataType = options.optString("dataType", null);
        String action = options.optString("action", null);
        String packageName = options.optString("packageName", null);

        // The package's launcher activity is used only when no uri, type or action is given. If
        // that package has no launcher activity, an explicit ACTION_MAIN intent aimed at the
        // package is built below.
        if (uri == null && dataType == null && action == null) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                return launchIntent;
            }
            action = Intent.ACTION_MAIN;
        }

        // The action defaults to ACTION_VIEW. setDataAndType is needed because separate setData
        // and setType calls each clear the other.
        Intent intent = new Intent(action == null ? Intent.ACTION_VIEW : action);
        intent.setDataAndType(uri == null ? null : Uri.parse(uri), dataType);
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        return intent;
    }
}
