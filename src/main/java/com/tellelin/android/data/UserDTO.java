/*
 * Device-side copy of the signed-in user: built from the server's UserTO, completed with the
 * server address, then saved by UserManager as JSON and read back for role and feature checks.
 */
package com.tellelin.android.data;

import java.util.List;

/**
 * The user as kept on the device: the server's description plus the server it came from.
 */
public class UserDTO {
    private String user;
    private String email;
    private String server;
    private List<String> roles;
    private boolean directAccessEnabled;
    private boolean scenariosManagementEnabled;

    /**
     * Copies everything UserTO has; server stays null until setServer. The roles list is the same
     * object as userTO's, not a copy.
     */
    public UserDTO(UserTO userTO) {
        user = userTO.getUser();
        email = userTO.getEmail();
        roles = userTO.getRoles();
        directAccessEnabled = userTO.isDirectAccessEnabled();
        scenariosManagementEnabled = userTO.isScenariosManagementEnabled();
    }

    public String getUser() {
        return user;
    }

    public String getEmail() {
        return email;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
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
