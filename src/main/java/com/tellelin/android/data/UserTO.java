package com.tellelin.android.data;

import java.util.List;

/**
 * The signed-in user as the server describes it. Roles are the Csts.ROLE_* names.
 */
public class UserTO {
    private String user;
    private String email;
    private List<String> roles;
    private boolean directAccessEnabled;
    private boolean scenariosManagementEnabled;

    public String getUser() {
        return user;
    }

    public String getEmail() {
        return email;
    }

    public List<String> getRoles() {
        return roles;
    }

    public boolean isDirectAccessEnabled() {
        return directAccessEnabled;
    }

    public boolean isScenariosManagementEnabled() {
        return scenariosManagementEnabled;
    }
}
