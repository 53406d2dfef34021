// notice: whether the page may show its notices (the user can put them off in the app).
window.drcuModules = window.drcuModules || {};
drcuModules.notice = function () {
    return !dlinkMobileApp.isNotificationsBlocked();
};
