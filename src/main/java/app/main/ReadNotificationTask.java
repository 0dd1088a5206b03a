/*
 * Background task that marks one notification as read for one audience by POSTing its id to the
 * API with the user's token.
 */
package app.main;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReadNotificationTask implements Function0 {
    public final String token;
    public final String audience;
    public final long notificationId;

    public ReadNotificationTask(String token, String audience, long notificationId) {
        this.token = token;
        this.audience = audience;
        this.notificationId = notificationId;
    }

    @Override
    public final Object invoke() {
        try {
            // The body has the form {"audience": audience, "ids": [notificationId]}; any network
            // or JSON failure is ignored, so the call is best effort and always returns
            // Unit.INSTANCE.
            JSONArray ids = new JSONArray().put(notificationId);
            ApiClient.request("https://api.shop.example/api/v1/me/notifications/read", "POST", token, new JSONObject().put("audience", audience).put("ids", ids).toString());
        } catch (Exception unused) {
        }
        return Unit.INSTANCE;
    }
}
