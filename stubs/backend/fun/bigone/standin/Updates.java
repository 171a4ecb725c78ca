/*
 * Stand-in for the backend's update manifest: it answers for package fun.bigone.app with the
 * versionCode of the newest build it holds, which is the installed one until a test publishes one.
 */
package fun.bigone.standin;

import org.json.JSONObject;

public final class Updates {
    public volatile long versionCode = 1;

    Updates(Backend backend) {
        backend.route("GET", "/.well-known/bigone-android.json", call -> Backend.Reply.json(new JSONObject()
                .put("packageId", "fun.bigone.app")
                .put("versionCode", versionCode)));
    }
}
