// The app's side of the router's autoconf object (loaded first, as `autoconf`): the functions the
// app's autoconf handlers call to serve the bundled web interface in assets/anweb.

// Bundles served for concat?path=<key>, per firmware path, in the order they are joined.
var bundles = {admin: ["admin/js/app.js"]};

// The bundled languages join the ones the router names.
autoconf.LANGS = Object.keys(langNames).concat(String(autoconf.LANGS || "").split(","))
    .filter(function (l, i, all) { return l && all.indexOf(l) === i; }).join(",");

function getConcats(path) {
    var result = {};
    if (bundles[path]) {
        result[path] = bundles[path];
    }
    return result;
}

// The text of /apps/<path>/config.js.
function getConfig(path) {
    return "var config = " + JSON.stringify({model: autoconf.MODEL_NAME, path: path, langs: autoconf.LANGS.split(",")}) + ";";
}

// Directory rewrites: requests under dst/ are served from src/.
function getTheme() {
    return autoconf.THEME ? [{src: "general/theme", dst: "general/theme/" + autoconf.THEME}] : [];
}

var langBuilder = {
    // The language strings with the router's model name put in.
    buildLangObject: function (lang, conf) {
        var result = {};
        Object.keys(lang).forEach(function (key) {
            result[key] = String(lang[key]).split("%MODEL%").join(conf.MODEL_NAME || "");
        });
        return result;
    }
};
