// lanIpChange: the router's LAN address changed; the app follows it.
window.drcuModules = window.drcuModules || {};
drcuModules.lanIpChange = function (address) {
    dlinkMobileApp.ipAddressChanged(address);
};
