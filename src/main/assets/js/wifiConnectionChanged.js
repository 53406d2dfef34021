// wifiConnectionChanged: the page changed a Wi-Fi network; the app follows it.
window.drcuModules = window.drcuModules || {};
drcuModules.wifiConnectionChanged = function (index, ssid, password, frequency, authMode) {
    dlinkMobileApp.wifiPointChanged(JSON.stringify({index: index, ssid: ssid, password: password,
        frequency: frequency, AuthMode: authMode}));
};
