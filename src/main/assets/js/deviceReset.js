// deviceReset: the router goes back to factory settings; the app reconnects with the defaults.
window.drcuModules = window.drcuModules || {};
drcuModules.deviceReset = function () {
    dlinkMobileApp.deviceReset();
};
