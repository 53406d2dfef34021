// passwordUpdateConfigPage: the page changed the login; the app keeps the new one.
window.drcuModules = window.drcuModules || {};
drcuModules.passwordUpdated = function (username, password) {
    dlinkMobileApp.updatePassword(JSON.stringify({username: username, password: password}));
};
