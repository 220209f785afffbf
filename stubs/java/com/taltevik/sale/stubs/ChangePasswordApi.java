// Stand-in for the sales API server, which can't be had here: the "change_password" action.
package com.taltevik.sale.stubs;

import java.time.LocalDate;

import org.json.JSONObject;

public class ChangePasswordApi {
    // a new password is valid this long
    static final int PASSWORD_VALID_DAYS = 180;

    public static void register(ApiServer server) {
        // params: old_password, new_password (plain text); a wrong old one gives INCORR_PASSWORD;
        // the reply holds the new password_expiry_date
        server.post("change_password/update_password", true, request -> {
            if (!request.user.getString("password").equals(request.param("old_password"))) {
                throw new ApiServer.Failure("INCORR_PASSWORD");
            }
            request.user.put("password", request.param("new_password"));
            request.user.put("password_expiry_date", LocalDate.now().plusDays(PASSWORD_VALID_DAYS).toString());
            return new JSONObject().put("password_expiry_date", request.user.getString("password_expiry_date"));
        });
    }
}
