// wizardSettingsApply: whether the phone can stay on the Wi-Fi networks the wizard set.
window.drcuModules = window.drcuModules || {};
drcuModules.wizardSettingsApply = function (wifi24Ok, wifi5Ok) {
    return dlinkMobileApp.isSettingsCorrect(wifi24Ok, wifi5Ok);
};
