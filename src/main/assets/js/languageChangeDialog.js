// languageChangeDialog: the app asks whether to switch the interface to the phone's language.
window.drcuModules = window.drcuModules || {};
dlinkMobileApp.askUserToChangeLanguage = function (question, language) {
    if (!confirm(question)) {
        dlinkMobileApp.userRefuseToChangeLanguage();
    } else if (drcuModules.setLanguage) {
        drcuModules.setLanguage(language);
    }
};
