// auth: the login the app knows for this router, for the page to sign in with.
window.drcuModules = window.drcuModules || {};
drcuModules.auth = function () {
    return JSON.parse(dlinkMobileApp.getCredentials());
};
