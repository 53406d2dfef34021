/*
 * Keeps the device's user list, fetched through DevInfoService, and which of those users is
 * current. reset or reload must run before the lookups, which read a map that is null until then.
 */
package ru.drarano.drcu;

import java.util.ArrayList;
import java.util.HashMap;

import ru.drarano.drcu.device.DevInfoService;
import ru.drarano.drcu.model.Credentials;

public class UserRegistry {

    private final DevInfoService repository;
    private HashMap<String, Credentials> userMap;
    private Credentials currentUser;

    public UserRegistry(DevInfoService repository) {
        this.repository = repository;
    }

    private void applyUsers(HashMap<String, Credentials> users) {
        userMap = users;
        // An empty list is replaced by the default credentials under "admin", which become
        // current. Otherwise the last enabled user in HashMap order becomes current, and if none
        // is enabled the previous current user stays.
        if (userMap.size() == 0) {
            Credentials superUser = Credentials.defaultCredentials();
            userMap.put("admin", superUser);
            currentUser = superUser;
        } else {
            for (String username : userMap.keySet()) {
                Credentials user = userMap.get(username);
                if (user != null && user.isEnabled()) {
                    currentUser = userMap.get(username);
                }
            }
        }
    }

    public ArrayList<Credentials> getUsers() {
        return new ArrayList<>(userMap.values());
    }

    public Credentials getCurrentUser() {
        return currentUser;
    }

    public Credentials mergeUser(Credentials user) {
        // Keeps the username and password given, but takes the path and enabled state from the
        // stored user of that name, if there is one.
        Credentials savedUser = userMap.get(user.getUsername());
        if (savedUser != null) {
            return new Credentials(
                    user.getUsername(),
                    user.getPassword(),
                    savedUser.getPath(),
                    savedUser.isEnabled());
        } else {
            return user;
        }
    }

    public void reset() {
        Credentials defaultUser = Credentials.defaultCredentials();
        // Fetches the list with the default credentials rather than the current user's.
        applyUsers(repository.getUsers(defaultUser.getUsername(), defaultUser.getPassword()));
    }

    public void reload(Credentials currentUser) {
        applyUsers(repository.getUsers(currentUser.getUsername(), currentUser.getPassword()));
    }

    public Credentials getUser(String username) {
        return userMap.get(username);
    }
}
