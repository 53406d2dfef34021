// The bundled interface's page: the model and firmware as the router reports them, and log out.
document.addEventListener("DOMContentLoaded", function () {
    var text = window.lang_eng || {};
    document.title = document.getElementById("title").textContent = text.title.split("%MODEL%").join(config.model);
    document.getElementById("logout").textContent = text.logout;
    document.getElementById("logout").onclick = function () {
        dlinkMobileApp.askUserToLogout();
    };
    var request = new XMLHttpRequest();
    request.onload = function () {
        document.getElementById("firmware").textContent = text.firmware + " " + JSON.parse(request.responseText).result.version;
    };
    request.open("GET", "/devinfo?area=version");
    request.send();
});
