// wizardResetReconnection: after the wizard's reset the phone must join the router's Wi-Fi again.
window.drcuModules = window.drcuModules || {};
drcuModules.wizardResetReconnection = function () {
    if (!dlinkMobileApp.isPhoneConnectedToRouter()) {
        dlinkMobileApp.openWifiSettings();
    }
    return dlinkMobileApp.isPhoneConnectedToRouter();
};
